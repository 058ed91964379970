/*
 * Checks that a push message handed to Fire_Base_Notification is posted as a single notification
 * whose tap opens ChatActivity over MainActivity, with every sender extra copied across. Before
 * each test a loopback HTTP server starts and serves a small PNG as the sender's picture; it is
 * stopped after the test. receive() builds the message, runs the service and returns what
 * Robolectric recorded on the NotificationManager.
 */
package com.belteria.locales;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.belteria.locales.Activities.*;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * These are the keys the service must copy into the chat Intent. receive() fills each one with
     * "<key> value", so the title check expects "Name_Of_User value".
     */
    static final String[] EXTRAS = {"Receiver_Id", "Friend_Name", "Name_Of_User", "Friend_City", "Friend_Country",
            "Friend_Email", "InterestedIn", "Friend_Image"};
    HttpServer server;
    String base;

    @Before
    public void serve() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 bitmap compressed as PNG gives real image bytes, so the service has something it
        // can decode into the large icon.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, and that port is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /p.png is registered, so any other path, such as /missing.png, gets the server's
        // 404.
        server.createContext("/p.png", x -> {
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    static List<Notification> receive(Bundle data, String image) {
        for (String key : EXTRAS) data.putString(key, key + " value");
        // Friend_Image is overwritten after the loop, so each caller chooses the picture URL.
        data.putString("Friend_Image", image);
        data.putString("Message", "hi");
        Robolectric.setupService(Fire_Base_Notification.class).onMessageReceived(new RemoteMessage(data));
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messageOpensTheChat() {
        Bundle data = new Bundle();
        List<Notification> posted = receive(data, base + "/p.png");
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Name_Of_User value", n.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("hi", n.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertNotNull(n.getLargeIcon());
        // The content PendingIntent holds a back stack with MainActivity first and ChatActivity on
        // top, so leaving the chat lands on the main screen.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(2, stack.length);
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(ChatActivity.class.getName(), stack[1].getComponent().getClassName());
        // data also holds the image URL under Friend_Image, so the picture link must reach the
        // chat as well.
        for (String key : EXTRAS) assertEquals(key, data.getString(key), stack[1].getStringExtra(key));
    }

    /** Not a URL, or a 404: the message still shows, without the picture. */
    @Test
    public void unfetchableImageStillPostsTheMessage() {
        for (String image : new String[]{"not a url", base + "/missing.png"}) {
            // receive() runs twice in this test, yet one notification is expected each time, so
            // the second message must take the place of the first rather than sit beside it.
            List<Notification> posted = receive(new Bundle(), image);
            assertEquals(1, posted.size());
            assertEquals("hi", posted.get(0).extras.getString(NotificationCompat.EXTRA_TEXT));
            assertNull(posted.get(0).getLargeIcon());
        }
    }
}
