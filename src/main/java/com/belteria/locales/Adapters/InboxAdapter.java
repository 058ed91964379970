/*
 * Fills a vertical list of chat partners: each UsersModel becomes a card with name, picture and an
 * online or offline dot, and tapping a card opens ChatActivity for that user. The list is the
 * owner's own object, which it fills before calling notifyDataSetChanged, so the adapter only
 * reads it and never copies it. A tap may also show the interstitial ad held in MainActivity, at
 * most once while its first flag stays false.
 */
package com.belteria.locales.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belteria.locales.Activities.ChatActivity;
import com.belteria.locales.Activities.MainActivity;
import com.belteria.locales.Models.UsersModel;
import com.belteria.locales.R;

import java.util.List;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.InboxViewHolder> {
    Context context;
    List<UsersModel> list;

    public InboxAdapter(List<UsersModel> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @NonNull
    @Override
    public InboxViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.inbox_message_card, viewGroup, false);
        return new InboxViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InboxViewHolder inboxViewHolder, int i) {
        // Position i comes from RecyclerView and stays below getItemCount, which is the current
        // list size.
        final UsersModel model = list.get(i);

        inboxViewHolder.inboxUserName.setText(model.getUserName());

        Glide.with(context).load(model.getUserImage()).into(inboxViewHolder.inboxUserImage);

        inboxViewHolder.cardForTouch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The partner's fields go under fixed string keys, the same ones UsersAdapter
                // uses, plus the signed-in user's name as read from MainActivity when the card is
                // tapped.
                context.startActivity(new Intent(context, ChatActivity.class)
                        .putExtra("Receiver_Id", model.getUserId())
                        .putExtra("Friend_Name", model.getUserName())
                        .putExtra("Friend_Image", model.getUserImage())
                        .putExtra("Friend_City", model.getUserCity())
                        .putExtra("Friend_Country", model.getUserCountry())
                        .putExtra("Friend_Email", model.getUserEmail())
                        .putExtra("InterestedIn",model.getUserInterestedIn())
                        .putExtra("Name_Of_User", MainActivity.CurrentUserName));

                // The single & evaluates both sides; the ad shows only when it is loaded and first
                // is true, and clearing first makes later taps skip it until first is set true
                // again.
                if (MainActivity.mInterstitialAd.isLoaded() & MainActivity.first == true) {
                    MainActivity.mInterstitialAd.show();
                    MainActivity.first=false;
                }
            }
        });

        // Both branches set the dot because holders are recycled; skipping one would leave the
        // previous row's dot on this card.
        if(model.getOnlineOrOffline()){
            inboxViewHolder.onlineOrOfflineDot.setImageResource(R.drawable.online_dot);
        }
        else{
            inboxViewHolder.onlineOrOfflineDot.setImageResource(R.drawable.offline_dot);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class InboxViewHolder extends RecyclerView.ViewHolder {
        ImageView inboxUserImage,onlineOrOfflineDot;
        TextView inboxUserName;
        RelativeLayout cardForTouch;

        public InboxViewHolder(@NonNull View itemView) {
            super(itemView);

            inboxUserImage = itemView.findViewById(R.id.inbox_user_image);
            inboxUserName = itemView.findViewById(R.id.inbox_user_name);
            cardForTouch = itemView.findViewById(R.id.card_for_touch);
            onlineOrOfflineDot = itemView.findViewById(R.id.online_offline_dot_in_inbox_card);
        }
    }
}
