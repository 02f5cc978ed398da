/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived pulls the
 * payload fields and drops the message unless isAuthorized matches the app's package and a
 * truncated md5 value, then hands the rest to showNotification. That method builds a notification
 * opening MainActivity with the redirect URL, adds a downloaded big picture and ring or vibrate
 * defaults when given, and posts it, creating a channel on Android 8.0 and later.
 */
package com.dorvatec.weding;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The message's package name must equal this app's, and apiHash must equal md5 of the app
     * package plus a fixed suffix; a missing field makes equals fail, so the message is rejected.
     */
    private boolean isAuthorized(String packageName, String config_package, String apiHash) {
        return  packageName.equals(config_package) && md5(packageName + "0000").equals(apiHash);
    }

	private void showNotification(String title, String message, String baseUrl,
									String ringType, String bigImgUri) {

		Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("redirectUrl", baseUrl);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With id 0 every notification replaces the previous one; the time-based id keeps them
        // separate, and the cast to int truncates it so it can be negative.
        int msgId = 0;

        boolean doNotOverlap = getResources().getBoolean(R.bool.askDoNotOverlapNotify);
        if(doNotOverlap){
            msgId = (int)System.currentTimeMillis();
        }
		PendingIntent pendingIntent = PendingIntent.getActivity
				(
                        this, msgId, intent, PendingIntent.FLAG_ONE_SHOT
				);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notify)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);


        // The picture is only used when the URI is non-empty and decoding produced a bitmap; a
        // failed download yields null and the plain text style stays.
        Bitmap bigImgBitmap = downloadBitmap(bigImgUri);
        if(!"".equals(bigImgUri) && bigImgBitmap != null) {
            NotificationCompat.BigPictureStyle style=
                    new NotificationCompat.BigPictureStyle().bigPicture(bigImgBitmap)
                            .setSummaryText(message);

            notificationBuilder.setStyle(style);
        }

		// Any other or missing ringType leaves the builder's defaults unset.
		if("VIBE".equals(ringType)){
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		} else if("RING".equals(ringType)) {
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        } else if("RINGVIBE".equals(ringType)) {
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8.0 and later require a channel id on every notification; the id comes from the
        // csum string resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.csum) ;
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(channelId);
        }
		notificationManager.notify(msgId, notificationBuilder.build());
	}


    static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops sign extension: byte -1 would otherwise print as
                // ffffffff, and a single digit such as a is padded to 0a.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            // Keeps at most 10 hex characters, and fewer only when the input string is shorter
            // than 10 characters.
            return hexString.toString().substring(0,Math.min(s.length(),10));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
		String title = remoteMessage.getData().get("pushTitle");
		String message = remoteMessage.getData().get("pushMessage");
		String baseUrl = remoteMessage.getData().get("baseUrl");
		String ringType = remoteMessage.getData().get("ringType");
        String packageName = remoteMessage.getData().get("packageName");
        String apiHash = remoteMessage.getData().get("apiHash");
        String bigImgUri = remoteMessage.getData().get("bigImgUri");
        if(!isAuthorized(getPackageName(), packageName, apiHash)) {
            return;
        }
		showNotification(title, message, baseUrl, ringType, bigImgUri);
	}
	

	public Bitmap downloadBitmap(String src) {
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream inputStream = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(inputStream);
			// The stream is closed and the connection dropped only on success; decodeStream
			// returns null for data it cannot decode.
			inputStream.close();
			connection.disconnect();
			return myBitmap;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
