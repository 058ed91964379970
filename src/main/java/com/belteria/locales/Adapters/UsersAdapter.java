/*
 * Binds pages of UsersModel rows to user cards in a grid, each showing a name, a picture with a
 * loading spinner and an online dot; a tap opens ChatActivity for that user and may show
 * MainActivity's interstitial ad once. The owner passes a list once at construction, and later
 * pages arrive through addAll, which appends to that same list and notifies just the inserted
 * range. getLastItemId returns the user id of the last row.
 */
package com.belteria.locales.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belteria.locales.Activities.ChatActivity;
import com.belteria.locales.Activities.MainActivity;
import com.belteria.locales.Models.UsersModel;
import com.belteria.locales.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UsersViewHolder> {
    Context context;
    List<UsersModel> list;
    private boolean isLoadingAdded = false;

    public UsersAdapter(List<UsersModel> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @NonNull
    @Override
    public UsersViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.user_card, viewGroup, false);
        return new UsersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final UsersViewHolder usersViewHolder, int i) {
        // model and usersViewHolder are final because the anonymous Glide and click listeners
        // below capture them.
        final UsersModel model = list.get(i);
        usersViewHolder.userName.setText(model.getUserName());

        // The loading spinner is hidden on both success and failure. On success, returning false
        // lets Glide set the picture; on failure, true keeps Glide from clearing the icon set here.
        Glide.with(context).load(model.getUserImage()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                usersViewHolder.userImage.setImageResource(R.drawable.ic_person_black_24dp);
                usersViewHolder.avi.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                usersViewHolder.avi.setVisibility(View.GONE);
                return false;
            }
        }).into(usersViewHolder.userImage);

        // Both branches set an image so a recycled holder never keeps the previous row's dot.
        if(model.getOnlineOrOffline()){
            usersViewHolder.onlineOrOfflineUser.setImageResource(R.drawable.online_dot);
        }
        else{
            usersViewHolder.onlineOrOfflineUser.setImageResource(R.drawable.offline_dot);
        }

        usersViewHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Extras use the same keys as the inbox card, with the signed-in user's name taken
                // from MainActivity when the card is tapped.
                context.startActivity(new Intent(context, ChatActivity.class)
                        .putExtra("Receiver_Id", model.getUserId())
                        .putExtra("Friend_Name", model.getUserName())
                        .putExtra("Friend_Image", model.getUserImage())
                        .putExtra("Friend_City", model.getUserCity())
                        .putExtra("Friend_Country", model.getUserCountry())
                        .putExtra("Friend_Email", model.getUserEmail())
                        .putExtra("InterestedIn",model.getUserInterestedIn())
                        .putExtra("Name_Of_User", MainActivity.CurrentUserName));

                // Both operands of & are evaluated; the ad shows only if it is loaded and first is
                // true, and first is then cleared so later taps skip it.
                if (MainActivity.mInterstitialAd.isLoaded() & MainActivity.first == true) {
                    MainActivity.mInterstitialAd.show();
                    MainActivity.first=false;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (list == null) ? 0 : list.size();
    }

    public void addAll(List<UsersModel> usersModel) {
        // The old size is the first new position: with 30 rows and 29 added, positions 30 to 58
        // are announced as inserted, so existing rows are not rebound.
        int scrollPosition = list.size();
        list.addAll(usersModel);
        notifyItemRangeInserted(scrollPosition, usersModel.size());
    }

    /**
     * The list must not be empty, or get(-1) throws.
     */
    public String getLastItemId() {
        return list.get(list.size() - 1).getUserId();
    }

    /**
     * Looks up the card's views once per holder so binding only sets their content.
     */
    public class UsersViewHolder extends RecyclerView.ViewHolder {
        ImageView userImage,onlineOrOfflineUser;
        TextView userName;
        LinearLayout parentLayout;
        AVLoadingIndicatorView avi;

        public UsersViewHolder(@NonNull View itemView) {
            super(itemView);

            // avi is the spinner that the Glide listener hides once the picture loads or fails.
            avi = itemView.findViewById(R.id.avi_user_card);
            userImage = itemView.findViewById(R.id.user_image_card);
            userName = itemView.findViewById(R.id.user_name_card);
            onlineOrOfflineUser = itemView.findViewById(R.id.online_or_offline_in_fb_friendcard);
            parentLayout = itemView.findViewById(R.id.parent_id_user_card);
        }
    }
}
