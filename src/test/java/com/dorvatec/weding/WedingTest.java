/*
 * Runs the activity and both Firebase services inside Robolectric and checks what they leave
 * behind: the URL the WebView loaded, the topics kept by the FirebaseMessaging stub and the posted
 * notifications. The static preferences field and the stub's topic set outlive each test, so tests
 * that read them reset them first.
 */
package com.dorvatec.weding;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WedingTest {

    /**
     * Paired with the app's own package name, this hash is expected to authorize a push; other
     * values must not.
     */
    private static final String HASH = "b9c518f60d"; // md5 of "com.dorvatec.weding0000"

    /**
     * Drives the activity through create, start and resume with the given intent, then reads the
     * last URL its WebView content view was asked to load, or null if none.
     */
    private static String loadedUrl(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl();
    }

    private static void refreshToken() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    /**
     * Notifications accumulate in the application's manager within one test, so each call also
     * returns those posted by earlier calls.
     */
    private static List<Notification> push(String packageName, String apiHash, String... dropped) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("pushTitle", "Hi")
                .putExtra("pushMessage", "Text").putExtra("baseUrl", "http://a/news").putExtra("ringType", "RING")
                .putExtra("packageName", packageName).putExtra("apiHash", apiHash).putExtra("bigImgUri", "");
        for (String key : dropped) intent.removeExtra(key);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void startLoadsRedirectUrlAndSetsPreferences() {
        // Nulling the field first proves that onCreate assigns it, rather than a value left over
        // from an earlier test.
        MainActivity.sharedPreferences = null;
        assertNull(loadedUrl(new Intent(Intent.ACTION_MAIN)));
        assertNotNull(MainActivity.sharedPreferences);
        assertEquals("http://a/page", loadedUrl(new Intent().putExtra("redirectUrl", "http://a/page")));
    }

    @Test
    public void tokenRefreshSubscribesPushAdminUnlessBroadcastDisabled() {
        loadedUrl(new Intent(Intent.ACTION_MAIN));
        Set<String> topics = FirebaseMessaging.getInstance().topics;
        topics.clear();
        MainActivity.sharedPreferences.edit().putBoolean("isBroadcastEnabled", false).commit();
        refreshToken();
        assertTrue(topics.isEmpty());
        // Once the flag is gone the refresh is expected to subscribe, so a missing flag counts as
        // enabled.
        MainActivity.sharedPreferences.edit().clear().commit();
        refreshToken();
        assertTrue(topics.contains("PushAdmin"));
    }

    @Test
    public void authorizedPushPostsNotificationThatOpensPage() {
        List<Notification> posted = push("com.dorvatec.weding", HASH);
        assertEquals(1, posted.size());
        assertEquals("Hi", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The PendingIntent's saved intent is replayed into a fresh activity, as a tap would open
        // it.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://a/news", loadedUrl(tap));
    }

    @Test
    public void pushWithoutRingTypeOrImageStillPostsNotification() {
        assertEquals(1, push("com.dorvatec.weding", HASH, "ringType", "bigImgUri").size());
    }

    @Test
    public void pushWithWrongHashOrPackagePostsNothing() {
        assertTrue(push("com.dorvatec.weding", "0000000000").isEmpty());
        assertTrue(push("com.other.app", HASH).isEmpty());
        // A null hash is still put as an extra, so the stub's data map holds the key with a null
        // value instead of lacking it.
        assertTrue(push("com.dorvatec.weding", null).isEmpty());
    }
}
