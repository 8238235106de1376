/*
 * Handles incoming push messages and token refreshes. processMessage first checks the user's
 * notifications preference. It then stores the message fields with a local receipt time in
 * NotificationDatabase and shows a system notification that opens the inbox when tapped. A new
 * token is posted to the server, and a preference flag records how that call ended.
 */
package com.calsara.wiu.pushNotifications;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.calsara.wiu.R;
import com.calsara.wiu.RedApplication;

import api.NotificationTokenClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushNotificationMessagingService extends MessagingServiceBase {

    private void showNotification(String messageTitle, String messageBody, long id) {
        Log.d("FirebaseMessaging", "sendMyNotification");

        Intent intent = new Intent(this, InboxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Masking to the low 28 bits keeps the request code a non-negative int. Because it changes
        // over time, each notification usually gets its own PendingIntent, and FLAG_UPDATE_CURRENT
        // does not overwrite an earlier one.
        int pendingId = (int)(System.currentTimeMillis() & 0x0fffffff);

        PendingIntent pendingIntent = null;

        // FLAG_IMMUTABLE exists from API 23, so older versions build the same PendingIntent
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this,
                    pendingId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this,
                    pendingId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, RedApplication.pushChannelId)

                .setSmallIcon(R.drawable.ic_stat_icon_app_blanco)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.transantiago_primary)) // small icon background color
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // The database row id, narrowed to int, is the notification id, so each stored message
        // gets its own system notification instead of replacing the last one.
        notificationManager.notify((int)id, notificationBuilder.build());
    }

    private void sendTokenToServer(String newToken) {
        Log.d("FirebaseMessaging", "sendRegistrationToServer");

        // Looper.prepare attaches a looper to the current thread, and it throws if that thread
        // already has one.
        Looper.prepare();

        NotificationTokenClient provider = new NotificationTokenClient();
        provider.registerToken(newToken, new Callback<ResponseBody>() {

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                RedApplication.getDefaultPreferences().edit()
                        .putBoolean("Firebase token saved 2", false)
                        .apply();
            }

            // Retrofit calls onResponse for any HTTP reply, error statuses included, so the flag
            // becomes true whenever the server answered. onFailure covers calls that got no usable
            // response.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                RedApplication.getDefaultPreferences().edit()
                        .putBoolean("Firebase token saved 2", true)
                        .apply();
            }
        });
    }

    @Override
    public void onNewTokenReceived(String token) {
        super.onNewTokenReceived(token);
        Log.d("FirebaseMessaging", "onNewTokenReceived");
        sendTokenToServer(token);
    }

    @Override
    protected void processMessage(Map<String, String> data, String id) {
        Log.d("FirebaseMessaging", "processMessage");
        // The notifications preference defaults to on. When it is off, the message is dropped
        // without being stored or shown.
        if(!RedApplication.getDefaultPreferences().getBoolean(getString(R.string.user_preference_notifications), true)){
            return;
        }
        
        try {
            Log.d("FirebaseMessaging", data.toString());
            // A missing or non-numeric type throws here. The catch below handles it, so nothing is
            // stored or shown.
            int type = Integer.parseInt(data.get("type"));
            String sender = data.get("sender");
            String title = data.get("title");
            String subtitle = data.get("subtitle");
            String body = data.get("body");
            Date originalDate = Calendar.getInstance().getTime();
            // The stored time is when the device handled the message, not a time sent in the
            // payload. It is formatted with a numeric zone offset.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            String receivedTime = sdf.format(originalDate);
            
            if(data.containsKey("public_id")) {
                String publicId = data.get("public_id");

                if(publicId != null)
                    PublicIdTracker.TrackerRecorder.record(publicId);
            }

            long insertId = NotificationDatabase.Instance.getInstance().insert(type, title, sender, subtitle, body, id, receivedTime);
            // The subtitle, not the body, becomes the notification text. The body is only written
            // to the database.
            showNotification(title, subtitle, insertId);
        }
        catch(Exception e){
            // Any failure is reported with the raw message data and otherwise swallowed, so a bad
            // message does not escape this method.
            RedApplication.reportError(new Exception("onMessageReceived: " + data.toString()));
        }
    }
}
