/*
 * Tests FirebaseMessagingServiceImpl by handing it a new token and message intents shaped like
 * FCM's; Robolectric creates the service alongside the started activity. receive runs handleIntent
 * on a separate thread and joins it. Results are read from two places: notifications posted to the
 * shadow NotificationManager, and answers to PushNotifications listeners. setImportance sets the
 * process importance so a test picks foreground or background handling.
 */
package elrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Process;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A new push token and a push message, handed to the service as FCM would. */
public class FirebaseMessagingServiceImplTest extends AppTestCase {
  /**
   * Static and only incremented, so each built message gets a fresh google.message_id; only the
   * duplicate test repeats one, by reusing the same intent.
   */
  private static int messageId;

  private final FirebaseMessagingServiceImpl service = Robolectric.setupService(FirebaseMessagingServiceImpl.class);

  @Test
  public void newTokenReachesTheWebApp() throws Exception {
    // Confirms that the package resolves the FCM messaging event to this service.
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
    assertEquals(FirebaseMessagingServiceImpl.class.getName(),
        activity.getPackageManager().resolveService(event, 0).serviceInfo.name);

    String registration = listen("PushNotifications", "registration");
    service.onNewToken("token-1");
    assertEquals("token-1", answer(registration, 0).getJSONObject("data").getString("value"));
  }

  @Test
  public void foregroundMessageIsShownAndForwarded() throws Exception {
    setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    String received = listen("PushNotifications", "pushNotificationReceived");
    // "*title" is a template. {{n}} is filled from the n data pair, and {{x}} has no pair, so it
    // stays as written.
    receive(message("n", "3", "*title", "You have {{n}} new {{x}}"));

    Notification notification = shownNotifications().get(0);
    assertEquals("fcm_fallback_notification_channel", notification.getChannelId());
    assertEquals("You have 3 new {{x}}", notification.extras.getBundle("data").getString("title"));
    JSONObject data = answer(received, 0).getJSONObject("data").getJSONObject("data");
    assertEquals("You have 3 new {{x}}", data.getString("title"));
    // The forwarded data carries the rendered plain title and no longer has the starred key.
    assertFalse(data.has("*title"));
  }

  @Test
  public void duplicateMessageIsDropped() throws Exception {
    Intent intent = message();
    receive(intent);
    // Sending the same intent twice repeats its message id, and only one notification results.
    receive(intent);
    assertEquals(1, shownNotifications().size());
  }

  @Test
  public void backgroundMessageIsShownButNotForwarded() throws Exception {
    setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
    String received = listen("PushNotifications", "pushNotificationReceived");
    receive(message());
    assertEquals(1, shownNotifications().size());
    // At cached importance the notification is still shown, but the listener gets nothing.
    assertTrue(answers(received).isEmpty());
  }

  @Test
  public void funnelRulesBlockInTheForeground() throws Exception {
    setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    // Stores funnel f1's rules through the Preferences plugin as a JSON list with one rule: step
    // == cart.
    call("Preferences", "set", "{\"key\":\"pushNotificationFunnelRules:f1\",\"value\":\"[[\\\"==\\\",\\\"step\\\",\\\"cart\\\"]]\"}");
    receive(message("notificationFunnelId", "f1", "step", "home"));
    assertEquals(0, shownNotifications().size());
    receive(message("notificationFunnelId", "f1", "step", "cart"));
    assertEquals(1, shownNotifications().size());
  }

  private void setImportance(int importance) {
    // Makes this pid, under the app's package name, the only running process.
    RunningAppProcessInfo process = new RunningAppProcessInfo("elrevia.app", Process.myPid(), null);
    process.importance = importance;
    shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
  }

  /** A notification message with the given data pairs. */
  private static Intent message(String... data) {
    // The gcm.n. extras make this a notification message with the body "Body".
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("google.message_id", "m" + ++messageId).putExtra("gcm.n.e", "1").putExtra("gcm.n.body", "Body");
    // Extras come as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException at the
    // last key.
    for (int i = 0; i < data.length; i += 2) {
      intent.putExtra(data[i], data[i + 1]);
    }
    return intent;
  }

  /** FCM hands the intent over on a worker thread. */
  private void receive(Intent intent) throws Exception {
    // join makes sure handling has finished before the test inspects the results.
    Thread worker = new Thread(() -> service.handleIntent(intent));
    worker.start();
    worker.join();
  }

  private List<Notification> shownNotifications() {
    return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
  }
}
