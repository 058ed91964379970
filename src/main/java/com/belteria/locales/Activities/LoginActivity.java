/*
 * Picks the start screen and runs email and password auth through FirebaseAuth. onCreate first
 * checks for a current user and, if there is one, hands over to MainActivity before any view is
 * wired. Otherwise the two buttons send the fields' text to sign-in or to account creation. Both
 * completions run on this activity and either open MainActivity or show the auth error in a toast.
 * Sign-up also writes the new user's record under users/<uid> before leaving, and Open_Main
 * finishes this activity so Back does not return to the form.
 */
package com.belteria.locales.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.belteria.locales.R;

import java.util.HashMap;

/**
 * The launcher. A signed-in user goes straight on to MainActivity; anyone else signs in or up
 * with email and password.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Bound only when no one is signed in; the click listeners read them at the moment a button is
     * pressed.
     */
    private EditText Email_Edit, Password_Edit;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mAuth = FirebaseAuth.getInstance();
        // The return skips wiring the form, since Open_Main has already finished this activity.
        if (mAuth.getCurrentUser() != null) {
            Open_Main();
            return;
        }
        Email_Edit = findViewById(R.id.login_email);
        Password_Edit = findViewById(R.id.login_password);
        findViewById(R.id.sign_in_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text goes to FirebaseAuth exactly as typed, with no trimming; an empty email
                // or password fails there and ends in the toast branch.
                mAuth.signInWithEmailAndPassword(Email_Edit.getText().toString(), Password_Edit.getText().toString())
                        .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Open_Main();
                        } else {
                            Toast.makeText(LoginActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        findViewById(R.id.sign_up_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read once here so the completion builds the record from the exact address that
                // was submitted, even if the field is edited meanwhile.
                final String email = Email_Edit.getText().toString();
                mAuth.createUserWithEmailAndPassword(email, Password_Edit.getText().toString())
                        .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // The ten fields every other screen reads from users/<uid>.
                            String uid = mAuth.getCurrentUser().getUid();
                            String name = email.split("@")[0];
                            HashMap<String, Object> user = new HashMap<>();
                            user.put("Id", uid);
                            user.put("Name", name);
                            user.put("FirstName", name);
                            user.put("Email", email);
                            user.put("Image", "");
                            user.put("Gender", "");
                            user.put("City", "");
                            user.put("Country", "");
                            user.put("Interested_In", "");
                            // Starts true because MainActivity opens right after, and its onStart
                            // writes the same flag.
                            user.put("Online", true);
                            // The write is not awaited; MainActivity opens at once and picks up
                            // the record whenever it arrives.
                            FirebaseDatabase.getInstance().getReference().child("users").child(uid).setValue(user);
                            Open_Main();
                        } else {
                            Toast.makeText(LoginActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts MainActivity and then finishes this one, so the launcher is not left underneath on
     * the back stack.
     */
    private void Open_Main() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
