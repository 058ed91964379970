/*
 * Builds the chat inbox: a persistent listener on Chats/<current uid> collects the child keys as
 * partner ids into people, and each change triggers getInboxContent. That method clears the shared
 * list, reads users/<id> once for each partner, and appends a UsersModel row as each reply
 * arrives, notifying InboxAdapter, which displays the same list object. inboxRound tags each
 * rebuild so replies from an earlier rebuild are dropped, and the chats listener is removed in
 * onDestroyView.
 */
package com.belteria.locales.Fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.belteria.locales.Activities.MainActivity;
import com.belteria.locales.Adapters.InboxAdapter;
import com.belteria.locales.Models.UsersModel;
import com.belteria.locales.R;

import java.util.ArrayList;
import java.util.List;

public class AllChatsFragment extends Fragment {
    RecyclerView inboxRecycler;

    FirebaseAuth mAuth;
    DatabaseReference mDatabaseForInbox,mDatabaseForChatHeads;
    List<UsersModel> list;
    InboxAdapter adapter;
    String IDS="";
    ArrayList<String> people = new ArrayList<>();
    ValueEventListener chatHeadsListener;
    /**
     * Counts the calls to getInboxContent, so replies to an earlier call are dropped.
     */
    int inboxRound = 0;

    public AllChatsFragment() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Selecting the bottom-navigation item keeps it in step when this tab becomes visible;
        // MainActivity.navigation must already exist.
        if (isVisibleToUser) {
            MainActivity.navigation.setSelectedItemId(R.id.chats_menu_main);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_all_chats, container, false);

        // A new list each time the view is made; the adapter holds this same object, so
        // getInboxContent's clear and add reach the screen through notifyDataSetChanged.
        list=new ArrayList<>();
        mAuth=FirebaseAuth.getInstance();

        inboxRecycler=view.findViewById(R.id.inbox_recycler);
        adapter=new InboxAdapter(list,getContext());
        inboxRecycler.setAdapter(adapter);
        inboxRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Requires a signed-in user, since getCurrentUser returns null otherwise.
        mDatabaseForChatHeads= FirebaseDatabase.getInstance().getReference().child("Chats").child(mAuth.getCurrentUser().getUid());
        // This is a persistent listener, removed with the view. It fires again on every change
        // under this user's chats, so people is rebuilt from scratch each time.
        chatHeadsListener = mDatabaseForChatHeads.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                people.clear();
                // Only the child keys are used, each taken as a partner user id; the chat contents
                // are not read here.
                for(DataSnapshot chat: dataSnapshot.getChildren()){
                    people.add(chat.getKey());
                }

                getInboxContent();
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
        // Without this the listener would keep calling getInboxContent after the view and its
        // adapter are gone.
        mDatabaseForChatHeads.removeEventListener(chatHeadsListener);
    }

    public void getInboxContent(){
        // Clearing before the reads start means rows appear one by one as replies come, in arrival
        // order rather than the order of people.
        list.clear();
        // Example: a chats change while three reads are pending bumps inboxRound from 1 to 2; the
        // three late replies carry round 1 and are ignored, so rows are not doubled.
        final int round = ++inboxRound;
        Log.d("Called:","Called--------- "+people.size());
        for(final String personId : people){
            // mDatabaseForInbox ends up holding only the last partner's reference; each read is
            // registered before the next overwrite.
            mDatabaseForInbox= FirebaseDatabase.getInstance().getReference().child("users").child(personId);
            mDatabaseForInbox.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A reply to an earlier round, or a user record missing any field, adds no row.
                    if (round != inboxRound) {
                        return;
                    }
                    // Every field is checked before any toString, so one missing field skips that
                    // whole partner instead of throwing.
                    for (String field : new String[]{"Id", "Name", "Gender", "City", "Country", "Image", "Interested_In", "FirstName", "Email", "Online"}) {
                        if (dataSnapshot.child(field).getValue() == null) {
                            return;
                        }
                    }
                    final String userId = dataSnapshot.child("Id").getValue().toString();
                    final String userName = dataSnapshot.child("Name").getValue().toString();
                    final String gender = dataSnapshot.child("Gender").getValue().toString();
                    final String city = dataSnapshot.child("City").getValue().toString();
                    final String country = dataSnapshot.child("Country").getValue().toString();
                    final String image = dataSnapshot.child("Image").getValue().toString();
                    final String interestedIn = dataSnapshot.child("Interested_In").getValue().toString();
                    String fName= dataSnapshot.child("FirstName").getValue().toString();
                    String email = dataSnapshot.child("Email").getValue().toString();
                    Boolean onlineOrOffline=dataSnapshot.child("Online").getValue(Boolean.class);
                    final UsersModel model = new UsersModel(userName,fName,country, gender, city, userId, image, interestedIn,email,onlineOrOffline);
                    list.add(model);
                    // notifyDataSetChanged rebinds all rows once for each partner added.
                    adapter.notifyDataSetChanged();
                    Log.v("inboxnumber", "" + list.size());
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }

    }
}
