package com.belveno.lms.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns FCM notifications and token changes into local broadcasts for the UI.
 */
public class BelveNoFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    /**
     * This function is invoked when a message is received from Google's FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // We build a json string from the remote message and send it
        // to our UI listeners so that they can do things with
        // the notification
        if (remoteMessage.getNotification() != null) {
            Intent broadcastIntent = new Intent("pushNotification");
            String jsonString = getNotificationJSON(remoteMessage.getNotification(), remoteMessage.getData()).toString();
            broadcastIntent.putExtra("notification", jsonString);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Creates a JSONObject that represents this notification.
     *
     * @param messageNotification FCM notification that comes down from FCM server.
     * @param data Data payload of the message that requires no further processing.
     * @return JSONObject that wraps attributes from messageNotification and data.
     */
    private JSONObject getNotificationJSON(RemoteMessage.Notification messageNotification, Map<String,String> data) {

        JSONObject jsonObject = new JSONObject();

        try {
            // On this JSONObject, put with a null value removes the key and putOpt skips it. Any
            // field FCM left empty is simply absent from the JSON.
            jsonObject.put("body", messageNotification.getBody());
            jsonObject.putOpt("title", messageNotification.getTitle());
            jsonObject.putOpt("icon", messageNotification.getIcon());
            jsonObject.putOpt("sound", messageNotification.getSound());
            jsonObject.putOpt("color", messageNotification.getColor());
            jsonObject.putOpt("tag", messageNotification.getTag());
            jsonObject.putOpt("clickAction", messageNotification.getClickAction());

            // Get the data out (no further processing is done by us).
            if (data.size() > 0) {
                jsonObject.put("data", new JSONObject(data));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return jsonObject;
    }


    /**
     * This function gets invoked by FCM when a new device token is generated.
     *
     * Let's save that token so that we can use it later to register with our
     * application server so we can receive push notifications via those tokens.
     *
     * @param token String identifier that represents this device; used to send
     *              push notifications down to it.
     */
    @Override
    public void onNewToken(String token) {

        // Save the device token
        saveDeviceIdTokenToSharedPreferences(token);

        // Let any listeners know that we have a new token
        notifyListenersOfChange(token);

    }

    /**
     * Save this device token in the preferences file.  Saved token can
     * be accessed via:
     *
     * SharedPreferences shared = getSharedPreferences("UFPreferenceFile", Context.MODE_PRIVATE);
     * String deviceToken = shared.getString("deviceIdToken", "No Token");
     *
     * @param token String representing device token.
     */
    private void saveDeviceIdTokenToSharedPreferences(String token) {

        SharedPreferences shared = getApplicationContext().getSharedPreferences("UFPreferenceFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("deviceIdToken", token);
        // commit writes synchronously, so the value is on disk before notifyListenersOfChange
        // runs. Its boolean result is ignored.
        editor.commit();
    }

    /**
     * Send a local intent notifying anyone who is listening that we have
     * a new FCM device token.
     *
     * @param deviceToken String representing the device token.
     */
    private void notifyListenersOfChange(String deviceToken) {

        Intent broadcastIntent = new Intent("newDeviceIdToken");
        broadcastIntent.putExtra("deviceIdToken", deviceToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
