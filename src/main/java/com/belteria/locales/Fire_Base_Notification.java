/*
 * Turns an incoming Firebase Cloud Messaging data message into a system notification that reopens
 * ChatActivity with the sender's details. Data keys are copied into intent extras under the names
 * ChatActivity reads. The sender's image is then fetched synchronously to use as the large icon,
 * and the notification is posted on channel "1" with id 0.
 */
package com.belteria.locales;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belteria.locales.Activities.ChatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Fire_Base_Notification extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.v("Here__","Here 1");
        // A key missing from the data map gives null, and that null is passed on as the extra.
        String Friend_Id = remoteMessage.getData().get("Receiver_Id");
        String Friend_Name = remoteMessage.getData().get("Friend_Name");
        String Self_Name = remoteMessage.getData().get("Name_Of_User");
        String Message = remoteMessage.getData().get("Message");
        String Friend_Image = remoteMessage.getData().get("Friend_Image");
        String Friend_City = remoteMessage.getData().get("Friend_City");
        String Friend_Country = remoteMessage.getData().get("Friend_Country");
        String Friend_Email = remoteMessage.getData().get("Friend_Email");
        String Friend_Interest = remoteMessage.getData().get("InterestedIn");
        Log.v("Noti__", "ReceiverId : " + Friend_Id);
        Log.v("Noti__", "Friend Name : " + Friend_Name);
        Log.v("Noti__", "Friend City : " + Friend_City);
        Log.v("Noti__", "Friend Country : " + Friend_Country);
        // The extra names match those ChatActivity reads in onCreate; Receiver_Id here is the uid
        // the reopened chat will talk to.
        Intent intent = new Intent(this,ChatActivity.class);
        intent.putExtra("Receiver_Id", Friend_Id);
        intent.putExtra("Friend_Name", Friend_Name);
        intent.putExtra("Name_Of_User", Self_Name);
        intent.putExtra("Friend_Image",Friend_Image);
        intent.putExtra("Friend_City",Friend_City);
        intent.putExtra("Friend_Country",Friend_Country);
        intent.putExtra("Friend_Email",Friend_Email);
        intent.putExtra("InterestedIn",Friend_Interest);
        // The sender image is downloaded before the notification is built. If the URL is missing
        // or malformed, or the fetch throws an IOException, the notification has no picture.
        Bitmap myBitmap = null;
        try {
            URL url = new URL(Friend_Image);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null for data it cannot decode, and the notification then has
            // no large icon.
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the activity's declared parent stack, so Back from the reopened chat goes to its
        // parent.
        stackBuilder.addNextIntentWithParentStack(intent);
        // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so the newest extras
        // replace those held by the earlier pending intent.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1")
                .setSmallIcon(R.drawable.app_logo)
                .setContentTitle(Self_Name)
                .setContentText(Message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setLargeIcon(myBitmap)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later need a channel whose id matches the builder's "1". Creating one that
        // already exists changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("1", " ", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // With the fixed id 0, each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
