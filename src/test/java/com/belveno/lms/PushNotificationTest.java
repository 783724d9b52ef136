/*
 * Checks the two paths of the Firebase messaging service. A new device token is stored in the
 * app's preference file and announced through a local broadcast. An incoming message becomes a
 * system notification whose tap opens MainActivity on the message's redirect URL. Messages are
 * built from the bundle keys Firebase uses, and the main looper is idled after each call so that
 * posted work is delivered before the assertions. Resuming MainActivity is expected to clear the
 * notifications.
 */
package com.belveno.lms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belveno.lms.service.BelveNoFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void newTokenIsSavedAndBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> broadcastTokens = new ArrayList<>();
        // Collects the deviceIdToken extra of every broadcast sent with the new-token action.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                broadcastTokens.add(intent.getStringExtra("deviceIdToken"));
            }
        }, new IntentFilter(Config.NEW_DEVICE_ID_TOKEN_BROADCAST_ACTION));

        // setupService creates and starts the service, as the system would, before onNewToken is
        // called on it.
        Robolectric.setupService(BelveNoFirebaseMessagingService.class).onNewToken("token-2");
        // LocalBroadcastManager delivers sendBroadcast asynchronously on the main thread, so the
        // receiver runs only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("token-2", context.getSharedPreferences(Config.PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)
                .getString(Config.DEVICE_ID_TOKEN_PREFERENCE_KEY, null));
        assertEquals(List.of("token-2"), broadcastTokens);
    }

    private static void receive(String redirectHref) {
        Bundle fcm = new Bundle();
        // gcm.n.e set to 1 marks the bundle as a notification message for RemoteMessage, so the
        // title and body below are read as its notification part.
        fcm.putString("gcm.n.e", "1");
        fcm.putString("gcm.n.title", "New course");
        fcm.putString("gcm.n.body", "Safety training is open");
        // The redirect travels as an ordinary data entry under the app's own key.
        fcm.putString(Config.PUSH_NOTIFICATION_REDIRECT_HREF, redirectHref);

        Robolectric.setupService(BelveNoFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(fcm));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagePostsANotificationThatOpensItsRedirectAndResumingClearsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        receive("https://learn.vendor.example/course/7");

        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("New course", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Safety training is open", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Robolectric keeps the intent wrapped in the PendingIntent, so the tap target and its
        // extra can be read without tapping.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://learn.vendor.example/course/7", tap.getStringExtra(Config.PUSH_NOTIFICATION_REDIRECT_HREF));

        // A second message before the first is tapped: its notification opens its own page.
        receive("https://learn.vendor.example/course/8");
        // The notification at index 0 is expected to carry the second message's redirect.
        tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("https://learn.vendor.example/course/8", tap.getStringExtra(Config.PUSH_NOTIFICATION_REDIRECT_HREF));

        // Resuming the activity should cancel every notification posted so far.
        controller.pause().resume();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
