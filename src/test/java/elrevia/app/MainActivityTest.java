/*
 * Starts MainActivity with a stale Capacitor serverBasePath stored, then checks what startup
 * leaves behind: each listed plugin registered, the stored path removed, a 1x1 transparent default
 * video poster, the named notification channel, and scripts that set all four safe-area inset
 * variables.
 */
package elrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Starting MainActivity. */
public class MainActivityTest extends AppTestCase {
  @Override
  void beforeStart() {
    // commit writes the preference before setup runs, so startup sees it.
    RuntimeEnvironment.getApplication()
        .getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).edit().putString("serverBasePath", "/old").commit();
  }

  @Test
  public void startsTheBridgeWithItsPlugins() {
    List<String> plugins = List.of("NativeUtils", "AppUpdate", "Nfc", "PushNotifications", "Preferences");
    for (String plugin : plugins) {
      assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    }
    assertFalse(activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).contains("serverBasePath"));

    Bitmap poster = shadowOf(activity.getBridge().getWebView()).getWebChromeClient().getDefaultVideoPoster();
    assertEquals(1, poster.getWidth());
    assertEquals(1, poster.getHeight());
    // An ARGB pixel of 0 is fully transparent.
    assertEquals(0, poster.getPixel(0, 0));

    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    assertEquals("Elrevia", notifications.getNotificationChannel("fcm_fallback_notification_channel").getName());

    for (String side : new String[] {"top", "left", "right", "bottom"}) {
      // Every side must appear, as a quoted CSS variable name, in some script the WebView
      // evaluated.
      assertTrue(side, scripts.stream().anyMatch(s -> s.contains("'--env-safe-area-inset-" + side + "'")));
    }
    System.out.println("Plugins: " + plugins + "; page: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
  }
}
