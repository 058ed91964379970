/*
 * Shows other users in a three-column grid, loaded 30 keys at a time from the users node in key
 * order. onCreateView reads the signed-in user's record once for Interested_In and Name, then
 * starts paging with getUsersData; each page keeps only complete records that are not the current
 * user, match the wanted gender and are not already in allUsersModel, and appends them to
 * UsersAdapter. Scrolling near the end asks for the next page from lastFetchedKey, with mIsLoading
 * blocking a second request until the current one answers. The search bar is only shown, hidden
 * and cleared here.
 */
package com.belteria.locales.Fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.belteria.locales.Activities.MainActivity;
import com.belteria.locales.Adapters.UsersAdapter;
import com.belteria.locales.Models.UsersModel;
import com.belteria.locales.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class AllUsersFragment extends Fragment {

    RecyclerView usersRecycler;
    /**
     * Replaced on each page; only the list given to the adapter in onCreateView is the one
     * displayed.
     */
    List<UsersModel> usersList = new ArrayList<>();
    List<UsersModel> tempList = new ArrayList<>();
    /**
     * Every user shown so far in this view. It is used to drop duplicates across pages.
     */
    List<UsersModel> allUsersModel = new ArrayList<>();
    FirebaseAuth mAuth;
    UsersAdapter usersAdapter;
    DatabaseReference mDatabaseForUsers;


    RelativeLayout searchLayout;
    EditText searchEdit;

    AVLoadingIndicatorView avi;

    /**
     * Set from the current user's Interested_In once it is read; "Male" or "Female" narrows the
     * grid, and any other value shows everyone.
     */
    String genderInterested = "";

    GridLayoutManager gridLayoutManager;

    /**
     * True from the start, so scrolling cannot request a page before the first one has answered.
     */
    boolean mIsLoading = true;
    int mTotalItemCount = 0;
    int mLastVisibleItemPosition = 0;
    /**
     * Key of the last user fetched, shown or filtered out. The next page starts there.
     */
    String lastFetchedKey;

    public AllUsersFragment() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            MainActivity.navigation.setSelectedItemId(R.id.all_users_menu_main);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_users, container, false);


        mAuth = FirebaseAuth.getInstance();

        avi = view.findViewById(R.id.avi_main);

        searchEdit = view.findViewById(R.id.searchEdit);

        searchLayout = view.findViewById(R.id.searchLayout);

        // Fresh lists each time the view is made, so a recreated view starts without the previous
        // view's users or duplicate record.
        usersList = new ArrayList<>();
        allUsersModel = new ArrayList<>();
        usersRecycler = view.findViewById(R.id.users_recycler);
        usersAdapter = new UsersAdapter(usersList, getContext());
        usersRecycler.setAdapter(usersAdapter);
        // Three columns; the scroll check below counts items, not grid rows.
        gridLayoutManager = new GridLayoutManager(getContext(), 3);
        usersRecycler.setLayoutManager(gridLayoutManager);
        usersRecycler.setItemAnimator(new DefaultItemAnimator());


        // With no signed-in user no page is requested, and the scroll listener, which is added
        // inside getUsersData, is never attached.
        if (mAuth.getCurrentUser() != null) {
            FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Interested_In and Name must exist in the user's record, because toString is
                    // called on each value directly.
                    genderInterested = dataSnapshot.child("Interested_In").getValue().toString();
                    // Stores the name in MainActivity so both adapters can pass it to ChatActivity
                    // when a card is tapped.
                    MainActivity.CurrentUserName = dataSnapshot.child("Name").getValue().toString();
                    getUsersData(genderInterested, "");
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
        }


        MainActivity.searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the bar also clears its text, so a reopened bar starts empty.
                if (searchLayout.getVisibility() == View.VISIBLE) {
                    searchEdit.setText("");
                    searchLayout.setVisibility(View.GONE);
                } else {
                    searchLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        view.findViewById(R.id.crossIconSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A first tap on the cross clears any text; a tap when the field is already empty
                // hides the bar.
                if (searchEdit.getText().toString().isEmpty()) {
                    searchLayout.setVisibility(View.GONE);
                } else {
                    searchEdit.setText("");
                }
            }
        });

        return view;
    }

    private void getUsersData(final String genderInterested, String startKey) {

        Query usersQuery;

        // Only a null startKey takes this branch; any other string, as passed from onCreateView or
        // the scroll listener, pages with startAt.
        if (startKey == null) {
            // startAt is inclusive, so each next page repeats the previous last key. With 30 keys
            // fetched, at most 29 are new, and the duplicate check drops the repeat.
            usersQuery = FirebaseDatabase.getInstance().getReference().child("users").orderByKey().limitToFirst(30);
        } else {
            // Next page starts at the last fetched user key
            usersQuery = FirebaseDatabase.getInstance().getReference().child("users").orderByKey().startAt(startKey).limitToFirst(30);
        }

        // Each page is read once.
        usersQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // New lists per page, so usersList holds just this page's new users when handed to
                // addAll; the reassignment does not affect the adapter's own list.
                usersList = new ArrayList<>();
                tempList = new ArrayList<>();

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // Set before any check, so a page made entirely of rejected records still
                    // moves the cursor and the next request does not repeat the same start key.
                    lastFetchedKey = snapshot.getKey();
                    // Any exception while reading one record is printed, and only that record is
                    // skipped.
                    try {
                        if
                        (snapshot.child("Id").getValue() != null &&
                                snapshot.child("Name").getValue() != null &&
                                snapshot.child("Gender").getValue() != null &&
                                snapshot.child("City").getValue() != null &&
                                snapshot.child("Country").getValue() != null &&
                                snapshot.child("Image").getValue() != null &&
                                snapshot.child("Interested_In").getValue() != null &&
                                snapshot.child("FirstName").getValue() != null &&
                                snapshot.child("Email").getValue() != null &&
                                snapshot.child("Online").getValue(Boolean.class) != null) {
                            String userId = snapshot.child("Id").getValue().toString();
                            String userName = snapshot.child("Name").getValue().toString();
                            String gender = snapshot.child("Gender").getValue().toString();
                            String city = snapshot.child("City").getValue().toString();
                            String country = snapshot.child("Country").getValue().toString();
                            String image = snapshot.child("Image").getValue().toString();
                            String interestedIn = snapshot.child("Interested_In").getValue().toString();
                            String fName = snapshot.child("FirstName").getValue().toString();
                            String email = snapshot.child("Email").getValue().toString();
                            Boolean onlineOrOffline = snapshot.child("Online").getValue(Boolean.class);


                            // The current user's own record is never shown.
                            if (!userId.equals(mAuth.getUid())) {

                                UsersModel model = new UsersModel(userName, fName, country, gender, city, userId, image, interestedIn, email, onlineOrOffline);

                                // Example: with genderInterested "Female", a user whose Gender is
                                // "Female" is added and a "Male" one is skipped; a value other
                                // than these two falls to the last branch and adds either.
                                if (genderInterested.equals("Male")) {
                                    if (gender.equals("Male")) {
                                        boolean isInAllUsersModel = false;
                                        // Checks every user shown so far by id, so each candidate
                                        // costs one comparison per entry in allUsersModel.
                                        for (UsersModel usersModel : allUsersModel) {
                                            if (usersModel.getUserId().equals(model.getUserId())) {
                                                isInAllUsersModel = true;
                                            }
                                        }

                                        if(!isInAllUsersModel){
                                            usersList.add(model);
                                            tempList.add(model);
                                            // Recording it here is what lets the next page's
                                            // repeated first key be dropped.
                                            allUsersModel.add(model);
                                        }
                                    }
                                }
                                else if (genderInterested.equals("Female")) {
                                    if (gender.equals("Female")) {
                                        boolean isInAllUsersModel = false;
                                        for (UsersModel usersModel : allUsersModel) {
                                            if (usersModel.getUserId().equals(model.getUserId())) {
                                                isInAllUsersModel = true;
                                            }
                                        }

                                        if(!isInAllUsersModel){
                                            usersList.add(model);
                                            tempList.add(model);
                                            allUsersModel.add(model);
                                        }
                                    }
                                }
                                else {
                                    boolean isInAllUsersModel = false;
                                    for (UsersModel usersModel : allUsersModel) {
                                        if (usersModel.getUserId().equals(model.getUserId())) {
                                            isInAllUsersModel = true;
                                        }
                                    }

                                    if(!isInAllUsersModel){
                                        usersList.add(model);
                                        tempList.add(model);
                                        allUsersModel.add(model);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Log.v("HereSearchidng__", "UsersSize : " + usersList.size());
                // Appends after the rows already shown; the spinner hides and mIsLoading clears,
                // which lets the scroll listener ask for the next page.
                usersAdapter.addAll(usersList);
                avi.setVisibility(View.GONE);
                mIsLoading = false;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Clearing the flag on a cancelled read lets the next scroll try the same page
                // again, since lastFetchedKey did not move.
                mIsLoading = false;
                avi.setVisibility(View.GONE);
            }
        });

        //Scrolling logic
        usersRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with 60 items and the last visible item at position 29, 60 <= 59 fails;
                // once position 30 is visible, 60 <= 60 holds and the next page is requested.
                mTotalItemCount = gridLayoutManager.getItemCount();
                mLastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition();
                if (!mIsLoading) {
                    if (mTotalItemCount <= (mLastVisibleItemPosition + 30)) {
                        // Setting mIsLoading makes further scroll events wait until the reply or
                        // the cancel clears it.
                        getUsersData(genderInterested, lastFetchedKey);
                        mIsLoading = true;
                        avi.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }
}
