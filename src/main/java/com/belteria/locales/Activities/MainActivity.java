/*
 * Hosts the signed-in app: a four-page ViewPager driven by a bottom navigation bar, the ad
 * objects, the user's Online flag and the profile-picture upload. onCreate resolves users/<uid>
 * for the current user and keeps that reference for every later write, so a signed-in user is
 * required. onStart and onStop set Online to true and false, so the flag follows whether this
 * screen is visible. A cropped picture comes back through onActivityResult and goes through two
 * asynchronous steps, upload and then the download-URL lookup, before Image is written.
 */
package com.belteria.locales.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.belteria.locales.Fragments.AllChatsFragment;
import com.belteria.locales.Fragments.AllUsersFragment;
import com.belteria.locales.Fragments.LiveFragment;
import com.belteria.locales.Fragments.MeFragment;
import com.belteria.locales.R;
import com.theartofdev.edmodo.cropper.CropImage;

/**
 * Holds the four tabs. The statics are read by the fragments and adapters, so they are set
 * before the pager gets its adapter.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * These are static, so they outlive the activity and always point at the objects of the
     * MainActivity created most recently.
     */
    public static BottomNavigationView navigation;
    public static ImageView searchIcon;
    public static String CurrentUserName;
    public static boolean first = true;
    public static InterstitialAd mInterstitialAd;
    public static RewardedVideoAd mRewardedVideoAd;
    private ViewPager viewPager;
    /**
     * The current user's node; its key is the uid, and both the Online flag and the Image link are
     * written through it.
     */
    private DatabaseReference mDatabaseForSelf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // getCurrentUser() must not be null here; LoginActivity opens this screen only after a
        // sign-in, a sign-up or when a user already exists.
        mDatabaseForSelf = FirebaseDatabase.getInstance().getReference().child("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        navigation = findViewById(R.id.navigation_main);
        searchIcon = findViewById(R.id.search_icon_main);
        // Loading starts at creation, and each reader checks for itself whether an ad has finished
        // loading.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.loadAd("", new AdRequest.Builder().build());
        viewPager = findViewById(R.id.view_pager_main);
        // FragmentPagerAdapter calls getItem only for a position that has no fragment yet, so each
        // page's fragment is created once and then kept by the fragment manager.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new AllUsersFragment();
                    case 1: return new AllChatsFragment();
                    case 2: return new LiveFragment();
                    // default covers position 3, the Me tab; getCount keeps positions within 0 to
                    // 3.
                    default: return new MeFragment();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        });
        // Maps each menu item to its page index; any item not listed falls through to page 3.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.all_users_menu_main: viewPager.setCurrentItem(0); break;
                    case R.id.chats_menu_main: viewPager.setCurrentItem(1); break;
                    case R.id.live_menu_main: viewPager.setCurrentItem(2); break;
                    default: viewPager.setCurrentItem(3);
                }
                // Returning true lets the bar mark the pressed item as selected.
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back from the background or from a covering screen marks
        // the user online again.
        mDatabaseForSelf.child("Online").setValue(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, including when another screen fully covers this one, such as a chat.
        mDatabaseForSelf.child("Online").setValue(false);
    }

    /**
     * MeFragment starts the crop screen from this activity, so the new profile picture arrives
     * here. It is uploaded like a chat image and its download URL written to users/<uid>/Image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code or a cancelled crop goes to super, so results meant for the
        // hosted fragments still reach them.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            // The file is named by the uid alone, so each new picture is stored over the previous
            // one.
            final StorageReference ref = FirebaseStorage.getInstance().getReference().child("UserImages/" + mDatabaseForSelf.getKey());
            ref.putFile(CropImage.getActivityResult(data).getUri()).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // The URL can only be requested after the upload succeeds; a failure at either
                    // step leaves Image unchanged, because no failure listener is attached.
                    ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            mDatabaseForSelf.child("Image").setValue(String.valueOf(uri));
                        }
                    });
                }
            });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
