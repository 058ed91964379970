/*
 * Drives MainActivity under Robolectric against the in-memory Firebase stubs. Users are written
 * through signUp or straight into the database, an activity is launched, and the RecyclerView rows
 * are read back by the name they show. grid() scrolls the users list in small idle-and-scroll
 * steps so that paged loading can run, and rebuild() forces a tab's view to be recreated so that
 * behaviour after recreation is also checked. Each test relies on the most recent sign-up being
 * the viewer whose preferences filter what is shown. dot() tells which drawable resource an
 * ImageView was built from, both for the online dots and for the fallback picture.
 */
package com.belteria.locales;

import static android.os.Looper.getMainLooper;
import static com.belteria.locales.Helpers.idle;
import static com.belteria.locales.Helpers.rows;
import static com.belteria.locales.Helpers.signUp;
import static com.belteria.locales.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.belteria.locales.Activities.ChatActivity;
import com.belteria.locales.Activities.MainActivity;
import com.belteria.locales.Models.Message;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The users grid, opening a chat from it, and the inbox. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    /**
     * Returns signUp's result, which a later test compares with the Receiver_Id extra. City is
     * derived from the name, so person("Fiona", ...) gets "Fiona City".
     */
    private static String person(String name, String gender, String interest, boolean online) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("Name", name);
        fields.put("Gender", gender);
        fields.put("Interested_In", interest);
        fields.put("City", name + " City");
        fields.put("Online", online);
        return signUp(name, fields);
    }

    /** The grid's rows by name, after letting its pages load as it scrolls. */
    private static Map<String, View> grid(MainActivity main) {
        Map<String, View> cards = new HashMap<>();
        List<String> names = new ArrayList<>();
        // Forty rounds of a 50 ms idle and a 300 px scroll, about 12000 px in all, give the list
        // time to fetch each next page as its end comes into view.
        for (int i = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            ((RecyclerView) main.findViewById(R.id.users_recycler)).scrollBy(0, 300);
        }
        for (View card : rows((RecyclerView) main.findViewById(R.id.users_recycler))) {
            names.add(text(card, R.id.user_name_card));
            cards.put(text(card, R.id.user_name_card), card);
        }
        // This is checked on the list because the map keyed by name would silently merge a row
        // that was loaded twice.
        assertEquals("no duplicates", new HashSet<>(names).size(), names.size());
        return cards;
    }

    /** Leaves the tab for the Me tab, whose neighbours don't keep it, and comes back: its view is built anew. */
    private static void rebuild(MainActivity main, int tab) {
        ViewPager pager = main.findViewById(R.id.view_pager_main);
        // Passing false turns off smooth scrolling, so each switch happens at once, before idle()
        // lets the rebuilt page load.
        pager.setCurrentItem(3, false);
        pager.setCurrentItem(tab, false);
        idle();
    }

    private static int dot(View row, int id) {
        // Robolectric records the resource id a drawable was created from, so online_dot can be
        // told from offline_dot without comparing bitmaps.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void gridKeepsOtherCompleteUsersOfTheWantedGender() throws InterruptedException {
        person("Fatima", "Female", "", true);
        person("Mario", "Male", "", false);
        // Ghost has only Id, Name and Gender, with no City, Interested_In or Online, so it stands
        // for an incomplete record that no viewer should see.
        Map<String, Object> ghost = new HashMap<>();
        ghost.put("Id", "ghost");
        ghost.put("Name", "Ghost");
        ghost.put("Gender", "Female");
        FirebaseDatabase.getInstance().getReference("users/ghost").setValue(ghost);
        // Each row is {viewer's Interested_In, a name that must show, a name that must not}. For
        // "Both", Mario shows and Ghost stays out even though its gender would match.
        String[][] cases = {{"Female", "Fatima", "Mario"}, {"Male", "Mario", "Fatima"}, {"Both", "Mario", "Ghost"}};
        for (String[] c : cases) {
            // A fresh viewer is created for each case, all Female, so only Interested_In differs.
            // The last one, SelfBoth, is still the viewer for the checks after the loop.
            person("Self" + c[0], "Female", c[0], true);
            Map<String, View> cards = grid(Robolectric.setupActivity(MainActivity.class));
            assertTrue(cards.containsKey(c[1]));
            assertFalse(cards.containsKey(c[2]));
            assertFalse(cards.containsKey("Ghost"));
            assertFalse(cards.containsKey("Self" + c[0]));
        }
        // With SelfBoth as viewer, both Fatima and Mario appear, so their online and offline dots
        // can be compared.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Map<String, View> all = grid(main);
        assertTrue(all.containsKey("Fatima"));
        assertEquals(R.drawable.online_dot, dot(all.get("Fatima"), R.id.online_or_offline_in_fb_friendcard));
        assertEquals(R.drawable.offline_dot, dot(all.get("Mario"), R.id.online_or_offline_in_fb_friendcard));

        // Fatima has no picture: once Glide gives up, her card on screen shows the person icon.
        RecyclerView shown = main.findViewById(R.id.users_recycler);
        int at = 0;
        while (!text(rows(shown).get(at), R.id.user_name_card).equals("Fatima")) at++;
        shown.scrollToPosition(at);
        // One idle lets the RecyclerView lay out the scrolled-to position, so
        // findViewHolderForAdapterPosition has a holder to return.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        View card = shown.findViewHolderForAdapterPosition(at).itemView;
        // Polls up to 100 times with a 20 ms sleep each, about 2 s, while avi_user_card stays
        // visible. The image load runs off the main looper, so real time must pass before idle()
        // can deliver its result.
        for (int i = 0; i < 100 && card.findViewById(R.id.avi_user_card).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(((ImageView) card.findViewById(R.id.user_image_card)).getDrawable());
        assertEquals(R.drawable.ic_person_black_24dp, dot(card, R.id.user_image_card));
    }

    /** 35 men, then 30 women that fill a page a reader of men shows nothing of, then 5 more men. */
    @Test
    public void gridLoadsPagesOfThirtyOnScroll() {
        for (int i = 0; i < 70; i++) {
            // The keys sort as zzpage… < zzpagf… < zzpagg… whatever number follows the prefix, so
            // in key order come 35 men, then 30 women, then 5 men. For example, zzpage9 and
            // zzpage34 both sort before zzpagf35.
            String key = (i < 35 ? "zzpage" : i < 65 ? "zzpagf" : "zzpagg") + i;
            Map<String, Object> user = new HashMap<>();
            // Every field is present, though empty, so gender alone decides which of these users
            // the reader sees.
            for (String field : new String[]{"FirstName", "Email", "Image", "City", "Country", "Interested_In"}) {
                user.put(field, "");
            }
            user.put("Id", key);
            user.put("Name", "Page" + i);
            user.put("Gender", i < 35 || i >= 65 ? "Male" : "Female");
            user.put("Online", true);
            FirebaseDatabase.getInstance().getReference("users/" + key).setValue(user);
        }
        // The reader is Female and interested in Male. With pages of thirty, the all-women page
        // yields no card, and the grid must still fetch past it to reach men 65 to 69.
        person("Reader", "Female", "Male", true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Map<String, View> cards = grid(main);
        rebuild(main, 0);
        // The same check runs on the first grid and on the grid rebuilt from scratch, so paging
        // must start over without skipping or repeating pages.
        for (Map<String, View> shown : List.of(cards, grid(main))) {
            for (int i = 0; i < 70; i++) {
                // Page i must be shown exactly when it is a man, that is when i is below 35 or at
                // least 65.
                assertEquals("Page" + i, i < 35 || i >= 65, shown.containsKey("Page" + i));
            }
        }
    }

    @Test
    public void cardOpensTheChatAndTheInterstitialShowsOnce() {
        String fiona = person("Fiona", "Female", "", true);
        person("Chooser", "Male", "Female", true);
        // first is a static field, so it is set before setupActivity creates the activity.
        MainActivity.first = true;
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View card = grid(main).get("Fiona");
        // The stub InterstitialAd loads at once, so isLoaded() is true as soon as an ad has been
        // requested.
        assertTrue(MainActivity.mInterstitialAd.isLoaded());
        card.findViewById(R.id.parent_id_user_card).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(fiona, chat.getStringExtra("Receiver_Id"));
        assertEquals("Fiona", chat.getStringExtra("Friend_Name"));
        assertEquals("Fiona City", chat.getStringExtra("Friend_City"));
        // Fiona signed up with an empty Interested_In, so the extra is the empty string and not
        // null.
        assertEquals("", chat.getStringExtra("InterestedIn"));
        assertEquals("Chooser", chat.getStringExtra("Name_Of_User"));
        // With the stub, show() clears isLoaded(), so false here proves the click showed the ad.
        assertFalse(MainActivity.mInterstitialAd.isLoaded());

        // The ad is reloaded by hand before the second click; isLoaded() staying true shows that
        // this click did not call show().
        MainActivity.mInterstitialAd.loadAd(new AdRequest.Builder().build());
        card.findViewById(R.id.parent_id_user_card).performClick();
        assertTrue(MainActivity.mInterstitialAd.isLoaded());
    }

    @Test
    public void inboxHasARowPerChatPartner() {
        String pia = person("Pia", "Female", "", true);
        String quinn = person("Quinn", "Male", "", false);
        String me = person("Inboxer", "Male", "", true);
        // "deleted" has chats but no user record any more: no row.
        for (String peer : new String[]{pia, quinn, "deleted"}) {
            // push() makes a fresh time-ordered key under Chats/<viewer>/<peer>, so each peer gets
            // its own chat node with one message.
            FirebaseDatabase.getInstance().getReference("Chats/" + me + "/" + peer).push().setValue(new Message("hi", me, "Inboxer"));
        }
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // idle() lets the inbox listeners run after the activity is set up, before the rows are
        // read.
        idle();
        Map<String, View> rows = new HashMap<>();
        for (View row : rows((RecyclerView) main.findViewById(R.id.inbox_recycler))) {
            rows.put(text(row, R.id.inbox_user_name), row);
        }
        // The count is taken after keying by name, so it proves two distinct partners. Duplicate
        // rows would merge here, which is why the end of the test counts raw rows.
        assertEquals(2, rows.size());
        assertEquals(R.drawable.online_dot, dot(rows.get("Pia"), R.id.online_offline_dot_in_inbox_card));
        assertEquals(R.drawable.offline_dot, dot(rows.get("Quinn"), R.id.online_offline_dot_in_inbox_card));
        // The click goes to card_for_touch and must start an activity whose Receiver_Id is
        // Quinn's.
        rows.get("Quinn").findViewById(R.id.card_for_touch).performClick();
        assertEquals(quinn, shadowOf(main).getNextStartedActivity().getStringExtra("Receiver_Id"));

        // A new message after the tab was rebuilt still gives one row per partner.
        rebuild(main, 1);
        // Pia now writes into the chat node the inbox already lists, and the rebuilt tab must not
        // add a second row for her.
        FirebaseDatabase.getInstance().getReference("Chats/" + me + "/" + pia).push().setValue(new Message("again", pia, "Pia"));
        idle();
        // Raw rows are counted this time, so a duplicate Pia row would make three.
        assertEquals(2, rows((RecyclerView) main.findViewById(R.id.inbox_recycler)).size());
    }
}
