/*
 * Runs a one-to-one chat screen between the signed-in user and a peer whose uid and profile fields
 * arrive as intent extras. Each text message, or the download URL of an uploaded image, is pushed
 * twice: under Chats/self/peer and under Chats/peer/self. The list shows the first copy through a
 * live FirebaseListAdapter. Two database listeners on the users' BlockedUsers nodes switch the
 * block button, the blocked overlay and the inputs, and the button writes to both BlockedUsers and
 * BlockedBy. The first send in an activity's lifetime also writes one record under Notifications,
 * and onDestroy detaches the listeners and the adapter.
 */
package com.belteria.locales.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.database.FirebaseListAdapter;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.belteria.locales.Models.Message;
import com.belteria.locales.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.wang.avi.AVLoadingIndicatorView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

public class ChatActivity extends AppCompatActivity {
    private Button Send_Message;
    private EditText Edit_Message;
    /**
     * Receiver_Id is the peer's uid and is used as a path segment for both chat branches and both
     * block nodes, so the launching intent must carry it. Self_Id is set only when extras are
     * present.
     */
    String Receiver_Id, Friend_Name, Self_Id, Name_Of_User, FriendImage, FriendCity, FriendCountry, FriendEmail, FriendInterest;
    DatabaseReference Notification_Reference;
    /**
     * Database_Reference is the sender's own copy (Chats/self/peer) and is also the adapter's data
     * source. Database_For_Other_Person_Message is the mirrored copy under the peer's uid, which
     * the peer's own screen reads.
     */
    private DatabaseReference Database_Reference, Database_For_Other_Person_Message;
    RelativeLayout rootView;
    private ListView Message_List;
    private FirebaseAuth mAuth;
    private ImageView thumbnailImage;
    FirebaseStorage storage;
    StorageReference storageReference;
    TextView UserCity, UserCountry, UserEmail, UserInterest, UserInfo;
    private CardView userDetailsLayout;
    /**
     * Holds the cropped image URI from onActivityResult until uploadImage reads it.
     */
    Uri resultUri;
    /**
     * Limits notification records to one per activity instance. It is set true after the first
     * text or image send and is only reset in onCreate.
     */
    private boolean Notif_Message_Sent = false;
    Button blockBtn;
    RelativeLayout blockedLayout;
    /**
     * Kept so onDestroy can detach exactly these listeners from the same paths.
     */
    ValueEventListener peerBlockListener, ownBlockListener;
    FirebaseListAdapter firebaseListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Notif_Message_Sent = false;
        mAuth = FirebaseAuth.getInstance();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();
        rootView = findViewById(R.id.root_chat);
        Send_Message = findViewById(R.id.Send_Data);
        Edit_Message = findViewById(R.id.Massage_here);
        Message_List = findViewById(R.id.List_View_Id);
        userDetailsLayout = findViewById(R.id.user_detail_layout);
        UserCity = findViewById(R.id.city_user);
        UserCountry = findViewById(R.id.country_user);
        UserEmail = findViewById(R.id.email_user);
        UserInterest = findViewById(R.id.interested_in_user);
        UserInfo = findViewById(R.id.info_user_btn);
        thumbnailImage = findViewById(R.id.thumbnail_chat_activity);
        blockBtn = findViewById(R.id.block_user_btn);
        blockedLayout = findViewById(R.id.blocked_layout);
        Bundle bundle = getIntent().getExtras();
        TextView FriendName = findViewById(R.id.Friend_Name_View_ID);
        CircleImageView circleImageView = findViewById(R.id.friend_image_in_chat);
        if (bundle != null) {
            Receiver_Id = bundle.getString("Receiver_Id");
            Friend_Name = bundle.getString("Friend_Name");
            Name_Of_User = bundle.getString("Name_Of_User");
            FriendImage = bundle.getString("Friend_Image");
            FriendCity = bundle.getString("Friend_City");
            FriendCountry = bundle.getString("Friend_Country");
            FriendEmail = bundle.getString("Friend_Email");
            FriendInterest = bundle.getString("InterestedIn");
            // Requires a signed-in user, because getCurrentUser() returns null when nobody is
            // signed in.
            Self_Id = mAuth.getCurrentUser().getUid();
            UserCity.setText(FriendCity);
            UserCountry.setText(FriendCountry);
            UserEmail.setText(FriendEmail);
            UserInterest.setText("Interested In : "+FriendInterest);
            Glide.with(this).load(FriendImage).into(circleImageView);
            // Tapping the peer's avatar opens the full image, passing the same URL Glide loaded.
            circleImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(ChatActivity.this,Image_View.class).putExtra("Image_Link",FriendImage));
                }
            });
            FriendName.setText(Friend_Name);
        }
        // This listener stays attached until onDestroy and fires again on every change. If the
        // peer's BlockedUsers holds our uid, the peer has blocked us: hide the block button and
        // show the blocked overlay. A missing node means nobody is blocked.
        peerBlockListener = FirebaseDatabase.getInstance().getReference().child("users").child(Receiver_Id).child("BlockedUsers")
        .addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    if (dataSnapshot.hasChild(mAuth.getCurrentUser().getUid())){
                        Toast.makeText(ChatActivity.this,"Blocked by other person",Toast.LENGTH_SHORT).show();
                        blockBtn.setVisibility(View.GONE);
                        blockedLayout.setVisibility(View.VISIBLE);
                    }else {
                        blockedLayout.setVisibility(View.GONE);
                        blockBtn.setVisibility(View.VISIBLE);
                    }
                }else {
                    blockedLayout.setVisibility(View.GONE);
                    blockBtn.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
        // Our own BlockedUsers node drives the button label and whether typing and pictures are
        // allowed. When the node does not exist, nothing here changes, so the label keeps its
        // layout text.
        ownBlockListener = FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getCurrentUser().getUid()).child("BlockedUsers").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                 if (dataSnapshot.hasChild(Receiver_Id)){
                     Toast.makeText(ChatActivity.this,"Blocked Other Person",Toast.LENGTH_SHORT).show();
                     blockBtn.setText("Unblock");
                     Edit_Message.setEnabled(false);
                     thumbnailImage.setEnabled(false);
                 }else {
                     blockBtn.setText("Block");
                     Edit_Message.setEnabled(true);
                     thumbnailImage.setEnabled(true);
                 }
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
        blockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button text doubles as the block state, so this check and the own-block
                // listener must use the same "Block"/"Unblock" strings. Any text other than
                // exactly "Block", such as a different layout default, takes the unblock branch.
                if (blockBtn.getText().toString().equals("Block")){
                    // Implement Blocking
                    FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getCurrentUser().getUid()).child("BlockedUsers").child(Receiver_Id).setValue(true);
                    // Implement Blocked By;
                    FirebaseDatabase.getInstance().getReference().child("users").child(Receiver_Id).child("BlockedBy").child(mAuth.getCurrentUser().getUid()).setValue(true);
                    // The UI switches right away instead of waiting for the write. The own-block
                    // listener then fires on the new node and sets the same state again.
                    Edit_Message.setEnabled(false);
                    thumbnailImage.setEnabled(false);
                    blockBtn.setText("Unblock");
                }else {
                    // Implement unblocking
                    FirebaseDatabase.getInstance().getReference().child("users").child(mAuth.getCurrentUser().getUid()).child("BlockedUsers").child(Receiver_Id).removeValue();
                    // Implement UnBlocked By;
                    FirebaseDatabase.getInstance().getReference().child("users").child(Receiver_Id).child("BlockedBy").child(mAuth.getCurrentUser().getUid()).removeValue();
                    // Unblocking the last entry deletes the whole BlockedUsers node, and the
                    // own-block listener changes nothing when the node is missing. These local
                    // resets are therefore what restore the label and inputs.
                    Edit_Message.setEnabled(true);
                    thumbnailImage.setEnabled(true);
                    blockBtn.setText("Block");
                }
            }
        });
        // The details card starts hidden, and UserInfo toggles it between hidden and visible.
        userDetailsLayout.setVisibility(View.GONE);
        UserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userDetailsLayout.getVisibility() == View.VISIBLE){
                    userDetailsLayout.setVisibility(View.GONE);
                }else {
                    userDetailsLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Each user's list is read from the branch under their own uid. Writing both branches is
        // what makes a message appear on both screens.
        Database_Reference = FirebaseDatabase.getInstance().getReference("Chats").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Receiver_Id);
        Database_For_Other_Person_Message = FirebaseDatabase.getInstance().getReference().child("Chats")
                .child(Receiver_Id).child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        thumbnailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the crop screen; its result comes back through onActivityResult.
                CropImage.activity().start(ChatActivity.this);
            }
        });
        Send_Message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the empty string is rejected, so text made only of spaces passes and is
                // sent.
                if (!Edit_Message.getText().toString().equals("")) {
                    // The text is captured before the field is cleared, so the notification still
                    // gets it.
                    final String Message_Text = Edit_Message.getText().toString();
                    userDetailsLayout.setVisibility(View.GONE);
                    // The two pushes are separate writes, each with its own generated key, so one
                    // message has different keys in the two branches.
                    Database_Reference.push().setValue(new Message(Edit_Message.getText().toString(), Self_Id, Name_Of_User));
                    Database_For_Other_Person_Message.push().setValue(new Message(Edit_Message.getText().toString(), Self_Id, Name_Of_User));
                    Edit_Message.setText("");
                    if (Notif_Message_Sent == false) {
                        Send_Notification(Message_Text);
                        Notif_Message_Sent = true;
                    }
                }
            }
        });
        // Binds each child of Database_Reference to a message_row view. Rows are recycled, so
        // anything a branch below hides or shows has to be set again on every bind; that is why
        // the spinner and image container are hidden first.
        firebaseListAdapter = new FirebaseListAdapter<Message>(this, Message.class, R.layout.message_row, Database_Reference) {
            @Override
            protected void populateView(View v, Message model, int position) {
                TextView Message_View = v.findViewById(R.id.Message_View_Id);
                LinearLayout messageLayout = v.findViewById(R.id.Message_Layout_Control);
                CardView cardView = v.findViewById(R.id.message_row_message_bg_card);
                ImageView message_image = v.findViewById(R.id.image_id_message_row);
                final AVLoadingIndicatorView avi = v.findViewById(R.id.avi_message_row);
                avi.setVisibility(View.GONE);
                RelativeLayout rlLayout = v.findViewById(R.id.rlchat_message_row);
                rlLayout.setVisibility(View.GONE);
                // There are three cases: sent by us, sent by the peer, or sent by anyone else. A
                // message from any other sender gets no branch, so only the two resets above apply
                // to its row.
                if (model.getSender_id().equals(Self_Id)) {
                    // An image is recognised only by this substring. Any message containing it,
                    // typed text included, is handed to Glide as an image URL.
                    if (model.getMessage().contains("https://firebasestorage")) {
                        rlLayout.setVisibility(View.VISIBLE);
                        avi.setVisibility(View.VISIBLE);
                        message_image.setVisibility(View.VISIBLE);
                        Message_View.setVisibility(View.GONE);
                        // The spinner stays visible until Glide reports either failure or success.
                        Glide.with(ChatActivity.this).load(model.getMessage()).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                avi.setVisibility(View.GONE);
                                message_image.setImageResource(R.drawable.addpic);
                                // Returning true keeps Glide from clearing the placeholder set
                                // here.
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                avi.setVisibility(View.GONE);
                                // Returning false lets Glide put the loaded drawable into
                                // message_image itself.
                                return false;
                            }
                        }).into(message_image);
                        // Copied into a final local so the click listener can capture it.
                        final String Image_Link = model.getMessage();
                        message_image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(ChatActivity.this, Image_View.class).putExtra("Image_Link", Image_Link));
                            }
                        });
                    } else {
                        message_image.setVisibility(View.GONE);
                        Message_View.setVisibility(View.VISIBLE);
                        Message_View.setText(model.getMessage());
                        // Own text is white on a purple card and aligned to the end. The peer's
                        // text colour is set after its branch instead.
                        Message_View.setTextColor(Color.parseColor("#ffffff"));
                    }
                    messageLayout.setGravity(Gravity.END);
                    cardView.setCardBackgroundColor(Color.parseColor("#9932CC"));
                } else if (model.getSender_id().equals(Receiver_Id)) {
                    if (model.getMessage().contains("https://firebasestorage")) {
                        rlLayout.setVisibility(View.VISIBLE);
                        avi.setVisibility(View.VISIBLE);
                        message_image.setVisibility(View.VISIBLE);
                        Message_View.setVisibility(View.GONE);
                        Glide.with(ChatActivity.this).load(model.getMessage()).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                avi.setVisibility(View.GONE);
                                message_image.setImageResource(R.drawable.addpic);
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                avi.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(message_image);
                        final String Image_Link = model.getMessage();
                        message_image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(ChatActivity.this, Image_View.class).putExtra("Image_Link", Image_Link));
                            }
                        });
                    } else {
                        message_image.setVisibility(View.GONE);
                        Message_View.setVisibility(View.VISIBLE);
                        Message_View.setText(model.getMessage());
                        Message_View.setGravity(Gravity.START);
                    }
                    messageLayout.setGravity(Gravity.START);
                    cardView.setCardBackgroundColor(Color.parseColor("#ffffff"));
                    // This runs for peer image rows too, where the text view is hidden.
                    Message_View.setTextColor(Color.parseColor("#000000"));
                }
            }
        };
        // The adapter keeps listening to Database_Reference until cleanup() is called in
        // onDestroy.
        Message_List.setAdapter(firebaseListAdapter);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The references are rebuilt from the same ids used in onCreate, so removeEventListener
        // targets the paths the listeners were added on.
        FirebaseDatabase.getInstance().getReference().child("users").child(Receiver_Id).child("BlockedUsers").removeEventListener(peerBlockListener);
        FirebaseDatabase.getInstance().getReference().child("users").child(Self_Id).child("BlockedUsers").removeEventListener(ownBlockListener);
        // Stops the adapter's database listener so it no longer updates this destroyed activity's
        // list.
        firebaseListAdapter.cleanup();
    }
    /**
     * Writes one record at Notifications/<pushKey>/<self>/<peer> with To, From and Type. Type
     * carries the message text, or "Image" for uploads.
     */
    private void Send_Notification(String Message) {
        Notification_Reference = FirebaseDatabase.getInstance().getReference("Notifications");
        // push().getKey() generates a unique key on the client without writing anything.
        String Request_Push_Id = Notification_Reference.push().getKey();
        HashMap<String, Object> Notification_Data = new HashMap<>();
        Notification_Data.put("To", Receiver_Id);
        Notification_Data.put("From", Self_Id);
        Notification_Data.put("Type", Message);
        // updateChildren merges the three fields under the nested path in one write.
        Notification_Reference.child(Request_Push_Id).child(Self_Id).child(Receiver_Id).updateChildren(Notification_Data);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the crop screen's result. A crop error is shown, and nothing is uploaded.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Unpacks the crop library's result, which holds either the cropped URI or an error.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                resultUri = result.getUri();
                // The upload starts right after a successful crop, with no extra confirmation
                // step.
                uploadImage();
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(this, "Failed " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void uploadImage() {
        // The millisecond count names the stored object, giving a path such as
        // UserMessages/<uid>/Images/ followed by that number.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // For displaying a progressDialog.
        if (resultUri != null) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Uploading...");
            progressDialog.show();
            final StorageReference ref = storageReference.child("UserMessages/" + mAuth.getCurrentUser().getUid() + "/Images/" + timeStamp);
            // Send Image to FireBase.
            ref.putFile(resultUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // The upload result does not include a URL, so a second asynchronous call
                    // fetches it. Only then is the message pushed, as the https link the adapter
                    // recognises as an image.
                    ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            String downLoadLink = String.valueOf(uri);
                            Database_Reference.push().setValue(new Message(downLoadLink, Self_Id, Name_Of_User));
                            Database_For_Other_Person_Message.push().setValue(new Message(downLoadLink, Self_Id, Name_Of_User));
                            // Clears the text field as well, discarding anything typed while the
                            // upload ran.
                            Edit_Message.setText("");
                            if (Notif_Message_Sent == false) {
                                Send_Notification("Image");
                                Notif_Message_Sent = true;
                            }
                        }
                    });
                    // The dialog closes and "Uploaded" shows when the file upload finishes, which
                    // can be before the download URL returns and the message appears.
                    progressDialog.dismiss();
                    Toast.makeText(ChatActivity.this, "Uploaded", Toast.LENGTH_SHORT).show();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(ChatActivity.this, "Failed " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // Percentage of bytes sent. For example, 256000 of 1024000 bytes gives 25.0,
                    // shown as "Uploaded 25%".
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    progressDialog.setMessage("Uploaded " + (int) progress + "%");
                }
            });
        }
    }
}
