/*
 * Keeps the device's push token in app preferences, reports it to the server and turns incoming
 * data messages into local notifications. A new token is stored with the SENT_TOKEN_TO_SERVER flag
 * set to false. sendRegistrationToServer then posts it to the client's edit endpoint, and the flag
 * becomes true only if that call does not throw. needSendTokenToServer is a catch-up entry point:
 * it fetches a token when none is stored, or resends a stored one whose flag is still false.
 * onMessageReceived reads message, title and id from the data payload and posts a notification,
 * using the id as both the channel id and the notification id.
 */
package com.br.belreren.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.br.belreren.CRMApp;
import com.br.belreren.Config;
import com.br.belreren.MainActivity;
import com.br.belreren.main_app.R;
import com.br.belreren.util.PreferenceUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import static com.br.belreren.util.GlobalConstants.PUSH_TOKEN;
import static com.br.belreren.util.GlobalConstants.SENT_TOKEN_TO_SERVER;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public MyFirebaseMessagingService () {
        super();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Saving first resets the sent flag, so a send that throws or returns early for lack of a
        // client id leaves the flag false and needSendTokenToServer can retry later.
        saveToken(token);
        sendRegistrationToServer(token);
    }

    private void saveToken(String token) {
        PreferenceUtil.saveString(PUSH_TOKEN, token);
        PreferenceUtil.saveBoolean(SENT_TOKEN_TO_SERVER, false);
    }

    private String getClientId () {
        return Config.getServerUserId(CRMApp.getContext());
    }

    public void needSendTokenToServer() {
        if (TextUtils.isEmpty(PreferenceUtil.getString(PUSH_TOKEN))) {
            // The fetch path only saves the token and does not send it; the flag stays false, so
            // the next call to this method takes the resend branch.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String newToken = instanceIdResult.getToken();
                    saveToken(newToken);
                }
            });
        } else if (!TextUtils.isEmpty(PreferenceUtil.getString(PUSH_TOKEN)) && !PreferenceUtil.getBoolean(SENT_TOKEN_TO_SERVER)) {
            String gcmSavedToken = PreferenceUtil.getString(PUSH_TOKEN);
            sendRegistrationToServer(gcmSavedToken);
        }
    }

    public void sendRegistrationToServer(String token) {
        try {
            // This returns before the flag is touched, so with no client id the flag keeps
            // whatever value saveToken left (false).
            if (TextUtils.isEmpty(getClientId())) {
                return;
            }
            String[] keys = new String[] {"data[Client][gcm_token]"};
            String[] values = new String[] {token};
            String url = "/clients/edit2/" + getClientId();
            int timeout = 3000;
            int soTimeOut = 2000;
            Config.downloadUrl(url, keys, values, timeout, soTimeOut);
            // Reached only when Config.downloadUrl returns without an exception; any exception in
            // the block lands in the catch below, which forces the flag back to false.
            PreferenceUtil.saveBoolean(SENT_TOKEN_TO_SERVER, true);
        } catch (Exception e) {
            Log.w("ERRO", "..." + e.getMessage());
            PreferenceUtil.saveBoolean(SENT_TOKEN_TO_SERVER, false);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with an empty data map posts nothing. Missing keys reach showLocalNotification
        // as null.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            String message = data.get("message");
            String title = data.get("title");
            String id = data.get("id");
            this.showLocalNotification(message, title, id);
        }
    }

    private void showLocalNotification(String message, String title, String id) {
        // A missing or non-numeric id is shown under id 0.
        try {
            Integer.parseInt(id);
        } catch (NumberFormatException e) {
            id = "0";
        }
        // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing MainActivity in the task, so
        // the tap delivers the message extra to that instance rather than stacking a new one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("message", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With FLAG_ONE_SHOT the tap intent can fire only once. The request code is the message id:
        // under one shared code a later notification's tap would carry the first message. A
        // repeated id replaces its notification, so FLAG_UPDATE_CURRENT gives the tap the new
        // message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(id), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The message id doubles as the channel id, so each distinct id gets its own channel, all
        // of them labelled with the app name.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, id)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{0, 200, 200, 300})
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_notification);

        NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8+ shows nothing under a channel that was never created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling this again with an existing channel id does not create a duplicate, so
            // repeated ids reuse their channel.
            notificationManager.createNotificationChannel(new NotificationChannel(id, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The id is decimal text here. A repeated id replaces the notification already shown under
        // it.
        notificationManager.notify(Integer.parseInt(id), notificationBuilder.build());
    }

}
