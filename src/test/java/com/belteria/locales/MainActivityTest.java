/*
 * Tests MainActivity and the fragments it hosts. The pager and the bottom bar must follow each
 * other in both directions, and the search icon and cross must open, clear and close the search
 * bar. The Me tab must show the profile and edit it through dialogs, and a new picture must come
 * out square and be uploaded. Logout must return to the launcher, and the Online flag must follow
 * start and stop. Each test signs up a fresh account first, because onCreate reads the current
 * user's uid.
 */
package com.belteria.locales;

import static com.belteria.locales.Helpers.idle;
import static com.belteria.locales.Helpers.read;
import static com.belteria.locales.Helpers.signUp;
import static com.belteria.locales.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.belteria.locales.Activities.LoginActivity;
import com.belteria.locales.Activities.MainActivity;
import com.belteria.locales.Fragments.AllChatsFragment;
import com.belteria.locales.Fragments.AllUsersFragment;
import com.belteria.locales.Fragments.LiveFragment;
import com.belteria.locales.Fragments.MeFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The tabs, the search bar, the Me tab and the online flag. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Idling after setup lets the fragments' database listeners deliver before any assertion runs.
     */
    private static MainActivity main() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();
        return main;
    }

    /**
     * Signs up with a full profile, opens MainActivity and moves to page 3, the Me tab, so its
     * views are created and bound.
     */
    private static MainActivity meTab(String name) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("Name", name);
        fields.put("City", "Porto");
        fields.put("Country", "Portugal");
        fields.put("Gender", "Female");
        fields.put("Interested_In", "Male");
        signUp(name, fields);
        MainActivity main = main();
        ((ViewPager) main.findViewById(R.id.view_pager_main)).setCurrentItem(3);
        idle();
        return main;
    }

    @Test
    public void tabsAndNavigationFollowEachOther() {
        signUp("tabs", null);
        MainActivity main = main();
        ViewPager pager = main.findViewById(R.id.view_pager_main);
        BottomNavigationView navigation = main.findViewById(R.id.navigation_main);
        Class<?>[] pages = {AllUsersFragment.class, AllChatsFragment.class, LiveFragment.class, MeFragment.class};
        int[] items = {R.id.all_users_menu_main, R.id.chats_menu_main, R.id.live_menu_main, R.id.me_menu_main};
        // Each page must hold the expected fragment class, and selecting its menu item must move
        // the pager to that page.
        for (int i = 0; i < 4; i++) {
            assertEquals(pages[i], ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getClass());
            navigation.setSelectedItemId(items[i]);
            idle();
            assertEquals(i, pager.getCurrentItem());
        }
        // The reverse direction, where setting the page selects the item; the order 1, 3, 0 makes
        // every step an actual change.
        for (int page : new int[]{1, 3, 0}) {
            pager.setCurrentItem(page);
            idle();
            assertEquals(items[page], navigation.getSelectedItemId());
        }
    }

    @Test
    public void searchIconAndCrossToggleTheBar() {
        signUp("search", null);
        MainActivity main = main();
        View bar = main.findViewById(R.id.searchLayout);
        EditText search = main.findViewById(R.id.searchEdit);
        assertEquals(View.GONE, bar.getVisibility());
        // searchIcon is the static set in onCreate, so here it belongs to this main.
        MainActivity.searchIcon.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        search.setText("ann");
        // A second tap on the icon closes the bar and also clears the typed text.
        MainActivity.searchIcon.performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("", search.getText().toString());

        MainActivity.searchIcon.performClick();
        search.setText("ann");
        // The cross first clears the text and keeps the bar open; pressed again with the text
        // empty, it closes the bar.
        main.findViewById(R.id.crossIconSearch).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());
        main.findViewById(R.id.crossIconSearch).performClick();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void meTabShowsTheProfileAndTogglesEditing() {
        MainActivity main = meTab("Ana");
        // The rewarded ad is not loaded in this environment, so the Me tab has to work without it.
        assertFalse(MainActivity.mRewardedVideoAd.isLoaded());
        assertEquals("Ana", text(main.findViewById(R.id.user_name_in_me), R.id.user_name_in_me));
        assertEquals("Porto", text(main.findViewById(R.id.user_city_me), R.id.user_city_me));
        assertEquals("Portugal", text(main.findViewById(R.id.user_country_me), R.id.user_country_me));
        assertEquals("Female", text(main.findViewById(R.id.user_gender_me), R.id.user_gender_me));
        assertEquals("Male", text(main.findViewById(R.id.user_interested_in_me), R.id.user_interested_in_me));
        View edit = main.findViewById(R.id.Edit_Profile_Button);
        View changeCity = main.findViewById(R.id.change_city_me_btn);
        assertEquals(View.GONE, changeCity.getVisibility());
        // Edit shows the change buttons and relabels itself Done; a second press hides them and
        // restores the label.
        edit.performClick();
        assertEquals(View.VISIBLE, changeCity.getVisibility());
        assertEquals("Done", text(edit, R.id.Edit_Profile_Button));
        edit.performClick();
        assertEquals(View.GONE, changeCity.getVisibility());
        assertEquals("Edit Profile", text(edit, R.id.Edit_Profile_Button));
    }

    @Test
    public void eachTextDialogWritesItsOwnField() {
        MainActivity main = meTab("Bea");
        String me = FirebaseAuth.getInstance().getUid();
        main.findViewById(R.id.Edit_Profile_Button).performClick();
        // Each case is the button, the stored field key, the new value, the view that shows it,
        // and the value the dialog should open with.
        Object[][] cases = {{R.id.change_name_btn_edit_detail, "Name", "Bia", R.id.user_name_in_me, "Bea"},
                {R.id.change_city_me_btn, "City", "Braga", R.id.user_city_me, "Porto"},
                {R.id.change_country_me_btn, "Country", "Spain", R.id.user_country_me, "Portugal"}};
        for (Object[] c : cases) {
            main.findViewById((Integer) c[0]).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Change " + c[1], text(dialog.findViewById(R.id.heading_edit_dialog), R.id.heading_edit_dialog));
            EditText field = dialog.findViewById(R.id.changing_edit_text);
            // The dialog must open prefilled with the current value, e.g. "Porto" for City.
            assertEquals(c[4], field.getText().toString());
            field.setText((String) c[2]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertFalse(dialog.isShowing());
            assertEquals(c[2], read("users/" + me + "/" + c[1]).getValue());
            assertEquals(c[2], text(main.findViewById((Integer) c[3]), (Integer) c[3]));
        }
        // Interested_In keeps the value set at sign-up, so each dialog writes only its own field.
        assertEquals("Male", read("users/" + me + "/Interested_In").getValue());
    }

    @Test
    public void radioDialogsWriteTheCheckedLabel() {
        MainActivity main = meTab("Cleo");
        String me = FirebaseAuth.getInstance().getUid();
        // Each case is the button, the radio to check, the stored field key, the label expected in
        // the database and the toast expected afterwards.
        Object[][] cases = {{R.id.change_gender_me_btn, R.id.gender_male, "Gender", "Male", "Gender Updated Successfully"},
                {R.id.change_interested_in_me_btn, R.id.interested_in_both, "Interested_In", "Both", "Interest Updated Successfully"}};
        for (Object[] c : cases) {
            main.findViewById((Integer) c[0]).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((RadioButton) dialog.findViewById((Integer) c[1])).setChecked(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(c[3], read("users/" + me + "/" + c[2]).getValue());
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void newPictureIsCroppedSquareUploadedAndWritten() throws Exception {
        MainActivity main = meTab("Dina");
        String me = FirebaseAuth.getInstance().getUid();
        main.findViewById(R.id.change_image_btn_edit_detail).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, request.requestCode);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
        // A 40 by 20 source is not square, so equal sides in the output show that the crop shaped
        // it.
        Intent result = Helpers.cropped(crop, 40, 20);
        Bitmap square = BitmapFactory.decodeFile(CropImage.getActivityResult(result).getUri().getPath());
        assertEquals(square.getWidth(), square.getHeight());

        // Delivers the result to MainActivity.onActivityResult, which uploads the file and then
        // writes its download URL.
        shadowOf(main).receiveResult(request.intent, shadowOf(crop).getResultCode(), result);
        idle();
        String image = (String) read("users/" + me + "/Image").getValue();
        // The stored link must be a storage URL that contains the encoded path UserImages/<uid>.
        assertTrue(image, image.startsWith("https://firebasestorage") && image.contains(Uri.encode("UserImages/" + me)));
    }

    @Test
    public void logOutOpensLoginForGood() {
        MainActivity main = meTab("Eva");
        main.findViewById(R.id.Logout_Button_Id).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP together with finishing keeps Back from returning to MainActivity after
        // logout.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void onlineIsTrueWhileShownAndFalseWhenStopped() {
        // Starting with Online set to false means a true value can only come from
        // MainActivity.onStart.
        Map<String, Object> offline = new HashMap<>();
        offline.put("Online", false);
        String me = signUp("online", offline);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(true, read("users/" + me + "/Online").getValue());
        // Pausing and then stopping reaches onStop, which writes false.
        main.pause().stop();
        idle();
        assertEquals(false, read("users/" + me + "/Online").getValue());
    }
}
