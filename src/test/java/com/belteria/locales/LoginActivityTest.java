/*
 * Tests LoginActivity end to end. Sign-up must write the user record and open MainActivity, a
 * signed-in launch must skip the form, and sign-in must restore the same uid. Four bad inputs must
 * each leave the user on the form with a toast. login fills both fields, presses one button and
 * idles, and opensMain checks that the activity finished and that its next started intent names
 * MainActivity.
 */
package com.belteria.locales;

import static com.belteria.locales.Helpers.idle;
import static com.belteria.locales.Helpers.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.belteria.locales.Activities.LoginActivity;
import com.belteria.locales.Activities.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign up and sign in from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Each call builds a fresh LoginActivity, so the result reflects whoever is signed in at that
     * moment.
     */
    private LoginActivity login(String email, String password, int button) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(button).performClick();
        idle();
        return login;
    }

    private static boolean opensMain(LoginActivity login) {
        Intent next = shadowOf(login).getNextStartedActivity();
        // All three checks are needed: finishing alone does not say which screen came next, and a
        // started intent without finishing would leave the launcher behind.
        return login.isFinishing() && next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    @Test
    public void signUpWritesTheUserAndOpensMain() {
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = login("maria.j1@mail.test", "secret", R.id.sign_up_btn);
        assertTrue(opensMain(login));
        String uid = FirebaseAuth.getInstance().getUid();
        DataSnapshot user = read("users/" + uid);
        assertEquals(uid, user.child("Id").getValue());
        // The name is the part of the email before the @.
        assertEquals("maria.j1", user.child("Name").getValue());
        assertEquals("maria.j1", user.child("FirstName").getValue());
        assertEquals("maria.j1@mail.test", user.child("Email").getValue());
        for (String empty : new String[]{"Image", "Gender", "City", "Country", "Interested_In"}) {
            // The field name is passed as the assertion message, so a failure says which field was
            // not empty.
            assertEquals(empty, "", user.child(empty).getValue());
        }
        assertEquals(true, user.child("Online").getValue());

        // Signed in, the launcher goes straight on.
        assertTrue(opensMain(Robolectric.setupActivity(LoginActivity.class)));

        // After signing out, signing in again with the same credentials must give back the uid
        // created above.
        FirebaseAuth.getInstance().signOut();
        assertTrue(opensMain(login("maria.j1@mail.test", "secret", R.id.sign_in_btn)));
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
    }

    @Test
    public void failuresShowTheAuthErrorAndStay() {
        FirebaseAuth.getInstance().signOut();
        // Creates the account that the last two cases depend on, then signs out so each case
        // starts with no user.
        login("taken.j1@mail.test", "secret", R.id.sign_up_btn);
        FirebaseAuth.getInstance().signOut();
        // Each case is email, password and "in" or "up" for the button: an empty email on sign-in,
        // an empty password on sign-up, a wrong password on sign-in and a taken email on sign-up.
        String[][] cases = {{"", "secret", "in"}, {"someone.j1@mail.test", "", "up"},
                {"taken.j1@mail.test", "wrong", "in"}, {"taken.j1@mail.test", "secret", "up"}};
        for (String[] c : cases) {
            ShadowToast.reset();
            LoginActivity login = login(c[0], c[1], c[2].equals("in") ? R.id.sign_in_btn : R.id.sign_up_btn);
            assertFalse(login.isFinishing());
            assertTrue(ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().isEmpty());
            // No failing case may leave anyone signed in.
            assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        }
    }
}
