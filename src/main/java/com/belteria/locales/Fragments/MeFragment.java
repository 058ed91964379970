/*
 * Shows the signed-in user's profile from the Firebase realtime database and lets the user edit
 * it. onCreateView binds the views, then attaches a value listener to the user's node that fills
 * the text fields and loads the picture through Glide; onDestroyView removes that listener. A
 * single "Edit Profile"/"Done" button shows or hides the change buttons. Name, city and country
 * share one text dialog, which picks its database child from the heading string, while gender and
 * interest use radio-group dialogs. Every dialog writes one child of the same user node, and the
 * listener then brings the new value back onto the screen.
 */
package com.belteria.locales.Fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.belteria.locales.Activities.LoginActivity;
import com.belteria.locales.Activities.MainActivity;
import com.belteria.locales.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.wang.avi.AVLoadingIndicatorView;

public class MeFragment extends Fragment{

    TextView userName, userCity, userCountry, userGender, userInterestedIn;
    ImageView userImage;
    Button change_name, change_city,change_country, change_image, change_gender, change_interested, Edit_Profile, Log_Out_Button;
    private DatabaseReference mDatabaseForUserDetail;
    private ValueEventListener userDetailListener;
    FirebaseAuth mAuth;
    Uri resultUri;
    /**
     * Last values read by the listener. The name, city and country dialogs prefill their text from
     * these, so they stay null until the first read arrives.
     */
    String userImageString, userNameString, userCityString, userCountryString, userGenderString, userInterestedInString;
    AVLoadingIndicatorView avi;


    /**
     * A pager calls this when the page's visibility changes. Once this page is visible, the static
     * bottom navigation in MainActivity is moved to the me item so it matches the page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            MainActivity.navigation.setSelectedItemId(R.id.me_menu_main);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses MainActivity's shared rewarded ad and shows it each time this view is built, but
        // only once it has finished loading.
        if(MainActivity.mRewardedVideoAd.isLoaded()){
            MainActivity.mRewardedVideoAd.show();
        }

        View view=  inflater.inflate(R.layout.fragment_me, container, false);

        mAuth = FirebaseAuth.getInstance();

        userImage = view.findViewById(R.id.user_image_in_me);
        userName = view.findViewById(R.id.user_name_in_me);
        userCity = view.findViewById(R.id.user_city_me);
        userCountry = view.findViewById(R.id.user_country_me);
        userGender = view.findViewById(R.id.user_gender_me);
        userInterestedIn = view.findViewById(R.id.user_interested_in_me);

        avi = view.findViewById(R.id.avi_user_image_me);

        change_name = view.findViewById(R.id.change_name_btn_edit_detail);
        change_image = view.findViewById(R.id.change_image_btn_edit_detail);
        change_city = view.findViewById(R.id.change_city_me_btn);
        change_country = view.findViewById(R.id.change_country_me_btn);
        change_gender = view.findViewById(R.id.change_gender_me_btn);
        change_interested = view.findViewById(R.id.change_interested_in_me_btn);
        Edit_Profile = view.findViewById(R.id.Edit_Profile_Button);

        // The change buttons start hidden, which matches the toggle's "Edit Profile" state.
        All_Change_Gone();

        Edit_Profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle reads its state from the button label. The layout's starting text
                // must be exactly "Edit Profile", or the first tap matches neither branch and does
                // nothing.
                String text = Edit_Profile.getText().toString();
                if(text.equals("Edit Profile")){
                    All_Change_Shown();
                    Edit_Profile.setText("Done");
                } else if (text.equals("Done")){
                    All_Change_Gone();
                    Edit_Profile.setText("Edit Profile");
                }
            }
        });

        Log_Out_Button = view.findViewById(R.id.Logout_Button_Id);
        Log_Out_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAuth.signOut();
                // With FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing LoginActivity in
                // the task are cleared. Finishing the host activity afterwards means back does not
                // return to the signed-in screens.
                startActivity(new Intent(getContext(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                getActivity().finish();
            }
        });

        change_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The heading string also serves as the key that changeField uses to choose the
                // database child. It must match one of the three literals tested there exactly.
                changeField("Change Name",userNameString, "Enter new name" );
            }
        });
        change_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeField("Change City",userCityString, "Enter new city" );
            }
        });

        change_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeField("Change Country",userCountryString, "Enter new Country" );
            }
        });

        change_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 1:1 aspect ratio forces a square crop. Because the crop activity is started
                // from getActivity(), its result goes back to the host activity, not to this
                // fragment.
                CropImage.activity()
                        .setAspectRatio(1,1)
                        .start(getActivity());
            }
        });

        change_interested.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeInterested();
            }
        });

        change_gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeGender();
            }
        });

        // A signed-in user is required here, because getCurrentUser() is used without a check. The
        // same reference is shared by onDestroyView and by changeField's writes.
        mDatabaseForUserDetail = FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getCurrentUser().getUid());
        // This listener fires once with the current data and again on every later change under
        // this user's node, until the view goes. Values written from the dialogs therefore come
        // back here and refresh the text views.
        userDetailListener = mDatabaseForUserDetail.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each child is read with getValue().toString(), so the node is expected to hold
                // all six of Name, Image, City, Country, Gender and Interested_In.
                userNameString = dataSnapshot.child("Name").getValue().toString();
                userName.setText(userNameString);

                userImageString = dataSnapshot.child("Image").getValue().toString();

                userCityString = dataSnapshot.child("City").getValue().toString();
                userCity.setText(userCityString);

                userCountryString = dataSnapshot.child("Country").getValue().toString();
                userCountry.setText(userCountryString);

                userGenderString = dataSnapshot.child("Gender").getValue().toString();
                userGender.setText(userGenderString);

                userInterestedInString = dataSnapshot.child("Interested_In").getValue().toString();
                userInterestedIn.setText(userInterestedInString);

                // The listener can fire after the fragment has left its activity. The image is
                // loaded only while an activity is present, since Glide.with needs one.
                if(getActivity()!= null) {
                    Glide.with(getActivity()).load(userImageString).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            userImage.setImageResource(R.drawable.ic_person_black_24dp);
                            avi.setVisibility(View.GONE);
                            // Returning true keeps Glide from clearing the icon set above. The
                            // spinner is hidden on both success and failure, so it never stays up.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            avi.setVisibility(View.GONE);
                            // Returning false lets Glide put the loaded drawable into userImage
                            // itself.
                            return false;
                        }
                    }).into(userImage);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching here stops database updates from reaching views that are gone. The next
        // onCreateView attaches a fresh listener to the recreated views.
        mDatabaseForUserDetail.removeEventListener(userDetailListener);
    }


    /**
     * Hides all six change buttons as a group, including the image one. All_Change_Shown below
     * reverses exactly this set.
     */
    private void All_Change_Gone(){
        change_image.setVisibility(View.GONE);
        change_name.setVisibility(View.GONE);
        change_city.setVisibility(View.GONE);
        change_country.setVisibility(View.GONE);
        change_gender.setVisibility(View.GONE);
        change_interested.setVisibility(View.GONE);
    }

    private void All_Change_Shown(){
        change_image.setVisibility(View.VISIBLE);
        change_name.setVisibility(View.VISIBLE);
        change_city.setVisibility(View.VISIBLE);
        change_country.setVisibility(View.VISIBLE);
        change_gender.setVisibility(View.VISIBLE);
        change_interested.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a dialog with an EditText that is prefilled with currentValue. When "Accept" is
     * pressed, the text is written to the child named by the heading. The dialog closes only when
     * a heading matches. An empty field is stored as an empty string.
     */
    private void changeField(final String heading, String currentValue, String hint){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());
        @SuppressLint("InflateParams") final View dialogView = layoutInflaterAndroid.inflate(R.layout.editing_profile_dialog, null, false);
        builder.setView(dialogView);

        TextView headingEdittextTV  = dialogView.findViewById(R.id.heading_edit_dialog);
        headingEdittextTV.setText(heading);

        final EditText changingEditText = dialogView.findViewById(R.id.changing_edit_text);
        changingEditText.setHint(hint);
        changingEditText.setText(currentValue);


        // Passing null here and setting the listener on the button after show() replaces
        // AlertDialog's automatic dismiss. The dialog then stays open unless a branch below calls
        // dismiss().
        builder.setPositiveButton("Accept", null);
        builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog ddialog = builder.create();
        ddialog.show();

        // getButton returns the button only after show(), so this must follow the call above.
        ddialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // For example, "Change City" with the text "Paris" sets users/<uid>/City to
                    // "Paris". The value listener then sets userCity to "Paris". A heading outside
                    // the three literals leaves the dialog open and writes nothing.
                    if(heading.equals("Change City")){
                        mDatabaseForUserDetail.child("City").setValue(changingEditText.getText().toString());
                        ddialog.dismiss();
                    } else if (heading.equals("Change Country")){
                        mDatabaseForUserDetail.child("Country").setValue(changingEditText.getText().toString());
                        ddialog.dismiss();
                    } else if (heading.equals("Change Name")){
                        mDatabaseForUserDetail.child("Name").setValue(changingEditText.getText().toString());
                        ddialog.dismiss();
                    }


            }
        });
    }

    /**
     * Opens a radio-group dialog and writes the label of the checked button to Interested_In. The
     * path is built fresh, but it is the same node the value listener watches.
     */
    private void changeInterested(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());
        @SuppressLint("InflateParams") final View interested = layoutInflaterAndroid.inflate(R.layout.change_interested_in_dialog, null, false);
        builder.setView(interested);

        final RadioGroup radioInterestedIn = interested.findViewById(R.id.radioInterestedIn);

        builder.setPositiveButton("Change", null);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog ddialog = builder.create();
        ddialog.show();

        ddialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The stored value is the radio button's visible label text, so the database holds
            // whatever wording change_interested_in_dialog shows.
            int checkedId = radioInterestedIn.getCheckedRadioButtonId();
                RadioButton radioButton = interested.findViewById(checkedId);
                FirebaseDatabase.getInstance().getReference().child("users").
                        child(mAuth.getCurrentUser().getUid())
                        .child("Interested_In").setValue(radioButton.getText().toString()).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Toast.makeText(getContext(), "Interest Updated Successfully", Toast.LENGTH_SHORT).show();
                        // The dialog is dismissed only from the success callback. If the write
                        // never succeeds, the dialog stays open with no message.
                        ddialog.dismiss();
                    }
                });
                }
        });
    }

    /**
     * Follows the same pattern as changeInterested, but uses the gender layout and writes the
     * Gender child.
     */
    private void changeGender(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());
        @SuppressLint("InflateParams") final View gender = layoutInflaterAndroid.inflate(R.layout.change_gender_in_dialog, null, false);
        builder.setView(gender);

        final RadioGroup radioGender = gender.findViewById(R.id.radioGrp);

        builder.setPositiveButton("Change", null);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog ddialog = builder.create();
        ddialog.show();

        ddialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The label of the checked button becomes the stored gender. Once the write
                    // lands, the value listener refreshes userGender, and the toast and dismiss
                    // run on success.
                    int checkedId = radioGender.getCheckedRadioButtonId();
                    RadioButton radioButton = gender.findViewById(checkedId);
                    FirebaseDatabase.getInstance().getReference().child("users").
                            child(mAuth.getCurrentUser().getUid())
                            .child("Gender").setValue(radioButton.getText().toString()).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Toast.makeText(getContext(), "Gender Updated Successfully", Toast.LENGTH_SHORT).show();
                            ddialog.dismiss();
                        }
                    });
                }
        });
    }

}
