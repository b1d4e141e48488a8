/*
 * Tests NativeUtils methods through the bridge as the web app calls them, checking answers,
 * started activities and permission requests. Analytics events land in RecordingAnalytics, a
 * shadow of FirebaseAnalytics. instrumentedPackages lets Robolectric shadow that class, which lies
 * outside the Android framework.
 */
package elrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** NativeUtils as the web app calls it. */
@Config(shadows = NativeUtilsPluginTest.RecordingAnalytics.class, instrumentedPackages = "com.google.firebase.analytics")
public class NativeUtilsPluginTest extends AppTestCase {
  @Test
  public void screenSize() throws Exception {
    Point size = new Point();
    activity.getWindowManager().getDefaultDisplay().getSize(size);
    // The plugin must report the same size that the default display gives.
    JSONObject data = call("NativeUtils", "screenSize", "{}").getJSONObject("data");
    assertEquals(size.x, data.getInt("width"));
    assertEquals(size.y, data.getInt("height"));
  }

  @Test
  public void openAppSettings() throws Exception {
    assertTrue(call("NativeUtils", "openAppSettings", "{}").getBoolean("success"));
    Intent settings = startedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals(Uri.parse("package:elrevia.app"), settings.getData());
  }

  @Test
  public void configurableStatusBar() throws Exception {
    assertTrue(call("NativeUtils", "configurableStatusBar", "{}").getJSONObject("data").getBoolean("configurable"));
  }

  @Test
  public void openUrl() throws Exception {
    // post rather than call, because the test waits for the started activity, not for the answer.
    post("NativeUtils", "openUrl", "{\"url\":\"https://example.com/page\"}");
    Intent view = startedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.com/page"), view.getData());
  }

  @Test
  public void requestPermissionGranted() throws Exception {
    String id = post("NativeUtils", "requestPermission", "{}");
    // With empty options, the plugin asks for the CAMERA permission.
    assertTrue(answerPermissionRequest(id, Manifest.permission.CAMERA, true).getBoolean("success"));
  }

  @Test
  public void requestPermissionRefused() throws Exception {
    String id = post("NativeUtils", "requestPermission", "{}");
    JSONObject refused = answerPermissionRequest(id, Manifest.permission.CAMERA, false);
    // A denied request rejects the call with this message.
    assertEquals("No permission", error(refused));
  }

  @Test
  public void logAnalyticsEvent() throws Exception {
    // The params cover integer, double, boolean and string values, and each must keep its type in
    // the Bundle.
    String options = "{\"name\":\"opened\",\"params\":{\"count\":2,\"ratio\":0.5,\"new\":true,\"screen\":\"home\"}}";
    assertTrue(call("NativeUtils", "logAnalyticsEvent", options).getBoolean("success"));
    Bundle params = RecordingAnalytics.events.get("opened");
    // The expected 2 is boxed to an Integer, so a Long or Double stored in the Bundle would fail.
    assertEquals(2, params.get("count"));
    assertEquals(0.5, params.get("ratio"));
    assertEquals(true, params.get("new"));
    assertEquals("home", params.get("screen"));
  }

  /** Keeps the events that the app logs: the Analytics service that they go to is not here. */
  @Implements(FirebaseAnalytics.class)
  public static class RecordingAnalytics {
    /**
     * Static and never cleared, so a later event with the same name replaces an earlier one.
     */
    static final Map<String, Bundle> events = new HashMap<>();

    @Implementation
    protected void logEvent(String name, Bundle params) {
      events.put(name, params);
    }
  }
}
