package elrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Android would and talks to its plugins the way the web app does: JSON messages to the
 * bridge's "androidBridge" interface, answers read from the JavaScript that the bridge evaluates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestCase.RecordingWebView.class, AppTestCase.NoServiceWorkerController.class})
public abstract class AppTestCase {
  /** Every script that a WebView evaluated, in order. */
  static final List<String> scripts = new ArrayList<>();

  ActivityController<MainActivity> controller;
  MainActivity activity;
  private int callbackId;

  @Before
  public void startApp() {
    scripts.clear();
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    beforeStart();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /** Sets up the device before the activity starts. */
  void beforeStart() {
  }

  /** Calls a plugin method and returns its answer: {success, data} or {success, error}. */
  JSONObject call(String pluginId, String methodName, String options) throws Exception {
    return answer(post(pluginId, methodName, options), 0);
  }

  /** Registers a listener for a plugin's event; returns the callback id that its events answer. */
  String listen(String pluginId, String eventName) throws Exception {
    return post(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
  }

  /** Waits for the n-th answer (from 0) to a callback id; a listener's events are its answers. */
  JSONObject answer(String id, int n) throws Exception {
    return waitFor("answer " + n + " to " + id, () -> {
      List<JSONObject> answers = answers(id);
      return answers.size() > n ? answers.get(n) : null;
    });
  }

  /** Runs the main looper until the value is there (not null), for at most five seconds. */
  static <T> T waitFor(String what, Callable<T> value) throws Exception {
    for (int waited = 0; waited < 5000; waited += 10) {
      shadowOf(Looper.getMainLooper()).idle();
      T result = value.call();
      if (result != null) {
        return result;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("No " + what);
  }

  /** The answers to a callback id so far. */
  List<JSONObject> answers(String id) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    List<JSONObject> answers = new ArrayList<>();
    for (String script : new ArrayList<>(scripts)) {
      if (script.startsWith("window.Capacitor.fromNative(")) {
        JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
        if (answer.getString("callbackId").equals(id)) {
          answers.add(answer);
        }
      }
    }
    return answers;
  }

  /** The message of a rejected call. */
  static String error(JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  /** Waits for the activity that the app starts next. */
  Intent startedActivity() throws Exception {
    return waitFor("activity started", () -> shadowOf(activity).getNextStartedActivity());
  }

  /** Waits for the permission request of a call, answers it as the user would, and returns the call's answer. */
  JSONObject answerPermissionRequest(String id, String permission, boolean granted) throws Exception {
    ShadowActivity.PermissionsRequest request = waitFor("permission request", () -> shadowOf(activity).getLastRequestedPermission());
    assertEquals(permission, request.requestedPermissions[0]);
    if (granted) {
      shadowOf(activity.getApplication()).grantPermissions(permission);
    } else {
      shadowOf(activity.getApplication()).denyPermissions(permission);
    }
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    return answer(id, 0);
  }

  /** Sends a plugin call without waiting; returns its callback id. */
  String post(String pluginId, String methodName, String options) throws Exception {
    String id = String.valueOf(++callbackId);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
        .put("methodName", methodName).put("options", new JSONObject(options));
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  /** Keeps every evaluated script, where Robolectric keeps only the last. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** The host has no service worker support; the bridge only registers a client with it. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
      };
    }
  }
}
