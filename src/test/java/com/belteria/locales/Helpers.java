/*
 * Test helpers that drive the app the way a user would and read the database back. signUp creates
 * accounts through the real LoginActivity form. idle drains the main looper so that Firebase
 * callbacks and posted work run. read turns a one-shot asynchronous listener into a return value.
 * rows and text pull bound views, and cropped answers the crop library's image pick. Most helpers
 * call idle themselves, so callers always see settled state.
 */
package com.belteria.locales;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belteria.locales.Activities.LoginActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Drives the app as a person would and reads the database back, for the tests. */
public final class Helpers {
    private static int accounts;

    /** Signs up a new account through LoginActivity (which writes users/<uid>) and sets the given fields. */
    public static String signUp(String name, Map<String, Object> fields) {
        // Signing out comes first; otherwise LoginActivity would go straight on to MainActivity
        // and the buttons would have no listeners.
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_email)).setText(name + "." + (++accounts) + "@mail.test");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.sign_up_btn).performClick();
        idle();
        // After sign-up the new account is the current user, so this is its uid.
        String uid = FirebaseAuth.getInstance().getUid();
        // updateChildren merges, so the fields LoginActivity wrote stay unless the map names them.
        if (fields != null) FirebaseDatabase.getInstance().getReference("users/" + uid).updateChildren(fields);
        idle();
        return uid;
    }

    public static void idle() {
        // Runs everything queued on the main looper, including the Firebase callbacks posted
        // there.
        shadowOf(getMainLooper()).idle();
    }

    /** The value at path, read as the app reads it. */
    public static DataSnapshot read(String path) {
        // An array so the anonymous listener can set it; it stays null if the read is cancelled or
        // has not answered when idle returns.
        final DataSnapshot[] out = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                out[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return out[0];
    }

    /** Each row of a list, as its adapter binds it. */
    @SuppressWarnings("unchecked")
    public static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every row gets view type 0 and a fresh holder, so no binding from one row carries
            // over into the next.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Answers the crop screen's image request with a width x height picture; gives its result. */
    public static Intent cropped(Activity crop, int width, int height) throws Exception {
        // Writes a real width by height PNG into the crop activity's cache so the crop screen has
        // a file to load.
        File picture = new File(crop.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop screen starts its picker for a result when it is created; answering with the
        // file's URI acts as the user's pick.
        ShadowActivity.IntentForResult pick = shadowOf(crop).getNextStartedActivityForResult();
        shadowOf(crop).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Returns the intent the crop screen set as its result, ready to hand to whichever
        // activity asked for the crop.
        return shadowOf(crop).getResultIntent();
    }
}
