/*
 * Drives ChatActivity under Robolectric against Firebase. Before each test a peer account and then
 * "me" are signed up, which leaves me signed in. Each test then opens the chat with the peer's
 * extras, acts through the views, and checks both the screen and the database. A sent message is
 * expected under both Chats/<me>/<peer> and Chats/<peer>/<me>. Every action is followed by idle()
 * so that listeners and callbacks have run before the assertions.
 */
package com.belteria.locales;

import static com.belteria.locales.Helpers.*;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.view.*;
import android.widget.*;

import com.belteria.locales.Activities.*;
import com.belteria.locales.Models.Message;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.*;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.io.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * A storage-style link, used both as the peer's picture and wherever a message row has to show
     * an image.
     */
    static final String PIC = "https://firebasestorage.test/p.jpg";
    String me, peer, mine, theirs;
    ChatActivity chat;
    ActivityController<ChatActivity> screen;

    /**
     * The order matters: the last signUp leaves its account signed in, so me is the current user
     * and peer exists only as a record.
     */
    @Before
    public void accounts() {
        peer = signUp("peer", null);
        me = signUp("me", null);
        mine = "Chats/" + me + "/" + peer;
        theirs = "Chats/" + peer + "/" + me;
    }

    /**
     * setup() takes the activity through create, start and resume; calling open() again builds a
     * second screen over the same database.
     */
    void open() {
        screen = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("Receiver_Id", peer).putExtra("Friend_Name", "Peer").putExtra("Friend_Image", PIC)
                .putExtra("Friend_City", "Oslo").putExtra("Friend_Country", "Norway").putExtra("Friend_Email", "p@mail.test")
                .putExtra("InterestedIn", "Female").putExtra("Name_Of_User", "Me")).setup();
        chat = screen.get();
    }

    View v(int id) {
        return chat.findViewById(id);
    }

    String t(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    void click(int id) {
        v(id).performClick();
        idle();
    }

    void send(String text) {
        ((EditText) v(R.id.Massage_here)).setText(text);
        click(R.id.Send_Data);
    }

    /**
     * Writes only to my copy and never passes through ChatActivity, so theirs stays unchanged and
     * no notification is written.
     */
    void peerSends(String text) {
        FirebaseDatabase.getInstance().getReference(mine).push().setValue(new Message(text, peer, "Peer"));
        idle();
    }

    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /**
     * Each entry reads "<sender uid>: <text>", in the order of the push keys, e.g. "<me>: hello".
     */
    static List<String> messages(String path) {
        List<String> out = new ArrayList<>();
        for (DataSnapshot m : read(path).getChildren()) out.add(m.child("sender_id").getValue() + ": " + m.child("message").getValue());
        return out;
    }

    /**
     * Asks the list's adapter for row i directly and can hand in an old view, the way ListView
     * reuses rows.
     */
    View row(int i, View recycled) {
        ListView list = (ListView) v(R.id.List_View_Id);
        return list.getAdapter().getView(i, recycled, list);
    }

    /**
     * The mask keeps only the horizontal part of the gravity, so START or END can be compared
     * exactly; the card colour is read as its default colour.
     */
    static void assertSide(View row, int side, int colour) {
        assertEquals(side, ((LinearLayout) row.findViewById(R.id.Message_Layout_Control)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals(colour, ((CardView) row.findViewById(R.id.message_row_message_bg_card)).getCardBackgroundColor().getDefaultColor());
    }

    /**
     * Counts Notifications entries that have a child keyed by my uid; the count covers the whole
     * node, so the tests compare it against a count taken beforehand.
     */
    int notified() {
        int n = 0;
        for (DataSnapshot e : read("Notifications").getChildren()) if (e.hasChild(me)) n++;
        return n;
    }

    @Test
    public void sendText() {
        open();
        send("hello");
        // One send must produce the same message in both copies.
        assertEquals(List.of(me + ": hello"), messages(mine));
        assertEquals(List.of(me + ": hello"), messages(theirs));
        peerSends("hi");
        assertEquals("hello", text(row(0, null), R.id.Message_View_Id));
        // My own row sits at the end with the purple card, and the peer's row sits at the start
        // with a white card.
        assertSide(row(0, null), Gravity.END, Color.parseColor("#9932CC"));
        assertEquals("hi", text(row(1, null), R.id.Message_View_Id));
        assertSide(row(1, null), Gravity.START, Color.WHITE);
    }

    @Test
    public void sendImage() throws Exception {
        open();
        click(R.id.thumbnail_chat_activity);
        // Tapping the picture button must start the crop screen for a result, rather than with a
        // plain start.
        var toCrop = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), toCrop.intent.getComponent().getClassName());
        assertEquals(203, toCrop.requestCode);
        var crop = Robolectric.buildActivity(CropImageActivity.class, toCrop.intent).setup().get();
        Intent cropped = cropped(crop, 8, 8);
        // Hands the crop screen's result code and intent back to the chat, just as finishing the
        // crop would.
        shadowOf(chat).receiveResult(toCrop.intent, shadowOf(crop).getResultCode(), cropped);
        idle();
        String m = messages(mine).get(0);
        assertEquals(List.of(m), messages(theirs));
        // The stored message is the download URL, which carries UserMessages/<me>/Images/ in
        // encoded form; that is why the expected path goes through Uri.encode.
        assertTrue(m, m.startsWith(me + ": https://firebasestorage") && m.contains(Uri.encode("UserMessages/" + me + "/Images/")));
        assertEquals(VISIBLE, row(0, null).findViewById(R.id.image_id_message_row).getVisibility());
        assertEquals(GONE, row(0, null).findViewById(R.id.Message_View_Id).getVisibility());
    }

    @Test
    public void viewImage() {
        open();
        String link = "https://firebasestorage.test/sent.jpg";
        peerSends(link);
        // Tapping the row's image must start Image_View with the link as its extra; building that
        // activity checks that it starts from this intent.
        row(0, null).findViewById(R.id.image_id_message_row).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Image_View.class.getName(), view.getComponent().getClassName());
        assertEquals(link, view.getStringExtra("Image_Link"));
        Robolectric.buildActivity(Image_View.class, view).setup();
    }

    @Test
    public void blockAndUnblock() {
        open();
        // Blocking writes two flags, one under each user's node, so each side has its own record
        // of the block.
        String blocked = "users/" + me + "/BlockedUsers/" + peer, by = "users/" + peer + "/BlockedBy/" + me;
        click(R.id.block_user_btn);
        assertEquals(true, read(blocked).getValue());
        assertEquals(true, read(by).getValue());
        assertEquals("Unblock", t(R.id.block_user_btn));
        assertFalse(v(R.id.Massage_here).isEnabled());
        click(R.id.block_user_btn);
        assertFalse(read(blocked).exists() || read(by).exists());
        assertEquals("Block", t(R.id.block_user_btn));
        assertTrue(v(R.id.Massage_here).isEnabled());
        // A block that comes from the peer shows the blocked overlay and hides my own block
        // button.
        write("users/" + peer + "/BlockedUsers/" + me, true);
        assertEquals(VISIBLE, v(R.id.blocked_layout).getVisibility());
        assertEquals(GONE, v(R.id.block_user_btn).getVisibility());
    }

    @Test
    public void peerDetails() {
        open();
        assertEquals(GONE, v(R.id.user_detail_layout).getVisibility());
        click(R.id.info_user_btn);
        assertEquals(VISIBLE, v(R.id.user_detail_layout).getVisibility());
        assertEquals("Oslo Norway p@mail.test Interested In : Female",
                t(R.id.city_user) + " " + t(R.id.country_user) + " " + t(R.id.email_user) + " " + t(R.id.interested_in_user));
        click(R.id.info_user_btn);
        assertEquals(GONE, v(R.id.user_detail_layout).getVisibility());
    }

    /**
     * Empty text sends nothing, and one screen notifies the peer only once however many messages
     * it sends; a reopened screen notifies once again.
     */
    @Test
    public void emptyTextAndOneNotificationPerScreen() {
        int before = notified();
        open();
        send("");
        assertFalse(read(mine).exists());
        send("a");
        send("b");
        assertEquals(2, messages(theirs).size());
        assertEquals(before + 1, notified());
        open();
        send("c");
        assertEquals(before + 2, notified());
    }

    /** A reopened chat keeps my block (no typing, no pictures); the peer's unblock lifts its overlay; a closed chat stops listening. */
    @Test
    public void blockFollowsTheDatabase() {
        open();
        click(R.id.block_user_btn);
        // Destroying the first screen and opening a new one checks that the block state is read
        // back from the database and not kept in the old activity.
        screen.destroy();
        open();
        assertEquals("Unblock", t(R.id.block_user_btn));
        assertFalse(v(R.id.Massage_here).isEnabled());
        assertFalse(v(R.id.thumbnail_chat_activity).isEnabled());
        String peerBlocks = "users/" + peer + "/BlockedUsers/" + me;
        write(peerBlocks, true);
        write(peerBlocks, null);
        assertEquals(GONE, v(R.id.blocked_layout).getVisibility());
        assertEquals(VISIBLE, v(R.id.block_user_btn).getVisibility());
        screen.destroy();
        // Signs out and then changes the peer's block after the screen is destroyed; the test
        // passes only if nothing still listening reacts and throws.
        FirebaseAuth.getInstance().signOut();
        write(peerBlocks, true);
    }

    /** ListView reuses row views: each row keeps its sender's side and colour. */
    @Test
    public void recycledRowsKeepTheirSide() {
        open();
        send("mine");
        peerSends("text");
        peerSends(PIC);
        // Binding a peer row into a view first bound to my own message checks that END and purple
        // are reset, and the last line checks the reverse.
        assertSide(row(1, row(0, null)), Gravity.START, Color.WHITE);
        assertSide(row(2, row(0, null)), Gravity.START, Color.WHITE);
        assertSide(row(0, row(2, null)), Gravity.END, Color.parseColor("#9932CC"));
    }
}
