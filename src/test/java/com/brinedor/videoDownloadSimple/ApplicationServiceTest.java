/*
 * Robolectric tests of ApplicationService's reaction to clipboard changes. With another app faked
 * into the foreground, a copied link should post a notification whose tap opens WebActivity on
 * that link. With the overlay permission granted, the link should also show a floating tip window.
 * Each test sets the foreground process through topApp, writes to the system clipboard, and then
 * inspects the shadow notification manager or window manager. Plain text, and links copied while
 * this app is in front, must post nothing.
 */
package com.brinedor.videoDownloadSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brinedor.videoplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApplicationServiceTest {

    /**
     * A magnet URI is expected to count as a link, not only http and https addresses.
     */
    private static final String MAGNET = "magnet:?xt=urn:btih:c9e15763f722f23e98a29decdfae341b98d53056";

    private Application app;
    private ClipboardManager clipboard;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // setupService creates and starts the service, so it is running before any clip is set.
        Robolectric.setupService(ApplicationService.class);
    }

    @Test
    public void linkCopiedInAnotherAppPostsANotificationThatOpensTheBrowser() {
        topApp("com.android.chrome");

        clipboard.setPrimaryClip(ClipData.newPlainText("link", MAGNET));

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(MAGNET, shadowOf(notification).getContentText());
        // The saved intent shows where a tap on the notification would go, without sending it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(MAGNET, open.getStringExtra(WebActivity.EXTRA_WEB_URL));
    }

    @Test
    public void eachNotificationOpensItsOwnLink() {
        topApp("com.android.chrome");
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://a.example/1"));
        // Idling a second between the two copies lets any work posted for the first clip run
        // before the second arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://b.example/2"));

        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            // Each notification's extra must match its own text, so the two notifications must not
            // end up opening the same link.
            assertEquals(shadowOf(notification).getContentText(), open.getStringExtra(WebActivity.EXTRA_WEB_URL));
        }
    }

    @Test
    public void linkCopiedWhileTheTipShowsTakesOverTheTipForThreeSeconds() {
        // Granting the overlay permission lets the service add its tip window through the window
        // manager.
        shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        topApp("com.android.chrome");
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://a.example/1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The second link arrives 2 s after the first. At 4 s the single tip window must show the
        // second link. By 6 s the window must be gone, three seconds after the takeover, even
        // though the first tip's own timer started earlier.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://b.example/2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
        assertEquals("https://b.example/2", ((TextView) windows.getViews().get(0).findViewById(R.id.clip_data_text)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void plainTextAndCopiesInsideTheAppAreIgnored() {
        topApp("com.android.chrome");
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "rain on the roof"));

        // Putting this app's own process in front makes the next copy count as one made inside the
        // app.
        topApp(app.getPackageName());
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "http://www.free-sounds.example/rain.html"));

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * Replaces the running-process list with the single given process at foreground importance.
     */
    private void topApp(String processName) {
        ActivityManager.RunningAppProcessInfo top = new ActivityManager.RunningAppProcessInfo();
        top.processName = processName;
        top.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(top));
    }
}
