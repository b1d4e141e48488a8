/*
 * Tests the AppUpdate plugin's store link and update checks, with app-update's
 * FakeAppUpdateManager playing the store. useStore puts the fake into the plugin's private
 * updateManager field by reflection, after the activity has started. Checks are observed through
 * the "AppUpdatePlugin.lastCheck" time in the "elrevia" shared preferences: tests wait for it to
 * turn positive, or set it back past three hours. A pause and resume of the activity makes the
 * plugin check again.
 */
package elrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The store link and the update checks, with app-update's FakeAppUpdateManager as the Play Store. */
public class AppUpdatePluginTest extends AppTestCase {
  /**
   * Set by the fake's completeUpdate override, so a test can see when the plugin finishes a
   * downloaded flexible update.
   */
  private boolean completed;

  /**
   * Built with the Robolectric application for each test instance. The override only records the
   * call and then lets the fake do its own work.
   */
  private final FakeAppUpdateManager store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication()) {
    @Override
    public Task<Void> completeUpdate() {
      completed = true;
      return super.completeUpdate();
    }
  };

  @Override
  void beforeStart() {
    // the start's own check asks the real manager, which finds no Play Store; the fake takes over after it
    lastCheck(0);
  }

  @Test
  public void launchStoreOpensTheMarketElseThePlayStorePage() throws Exception {
    post("AppUpdate", "launchStore", "{}");
    assertEquals(Uri.parse("market://details?id=elrevia.app"), startedActivity().getData());

    Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=elrevia.app"));
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, browser);
    shadowOf(activity.getApplication()).checkActivities(true);
    post("AppUpdate", "launchStore", "{}");
    assertEquals(page.getData(), startedActivity().getData());
  }

  @Test
  public void checkStartsAFlexibleUpdateAndCompletesItOnceDownloaded() throws Exception {
    useStore();
    store.setUpdateAvailable(2);
    post("AppUpdate", "check", "{}");
    // waitFor keeps waiting only on null, not on false, so the lambda maps "not yet" to null.
    waitFor("last check", () -> prefs().getLong("AppUpdatePlugin.lastCheck", 0) > 0 ? true : null);
    // With an update of version code 2 and no type given, the plugin starts a flexible flow.
    assertEquals(AppUpdateType.FLEXIBLE, (int) store.getTypeForUpdateInProgress());

    store.userAcceptsUpdate();
    store.downloadStarts();
    // Idling after the download starts shows that completeUpdate isn't called before the download
    // completes.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(completed);
    store.downloadCompletes();
    waitFor("completeUpdate", () -> completed ? true : null);
  }

  @Test
  public void resumeOutlivesARefusedFlowForAnUpdateInProgress() throws Exception {
    useStore();
    store.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
    // The flow is started on the fake directly, not through the plugin, to put an immediate update
    // in progress.
    store.startUpdateFlow(store.getAppUpdateInfo().getResult(), activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE));
    store.userAcceptsUpdate();
    store.downloadStarts();
    assertEquals(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, store.getAppUpdateInfo().getResult().updateAvailability());

    // The fake offers no flow to resume, so it refuses the plugin's startUpdateFlow; the check stays unmarked.
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
    // The default of 1 would show up if the key were gone. 0 is the value beforeStart wrote, so
    // the plugin never marked this check.
    assertEquals(0, prefs().getLong("AppUpdatePlugin.lastCheck", 1));
  }

  @Test
  public void checkWithoutUpdateIsRememberedForThreeHours() throws Exception {
    useStore();
    store.setUpdateNotAvailable();
    post("AppUpdate", "check", "{}");
    waitFor("last check", () -> prefs().getLong("AppUpdatePlugin.lastCheck", 0) > 0 ? true : null);

    store.setUpdateAvailable(2);
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
    // Within three hours of the recorded check, a resume doesn't check again, so no dialog appears
    // even though an update now exists.
    assertFalse(store.isConfirmationDialogVisible());

    // 3 * 60 * 60 * 1000 = 10,800,000 ms, minus one more, puts the last check just past three
    // hours ago.
    lastCheck(System.currentTimeMillis() - 3 * 60 * 60 * 1000 - 1);
    controller.pause().resume();
    waitFor("update flow", () -> store.isConfirmationDialogVisible() ? true : null);
  }

  private void useStore() throws Exception {
    // updateManager is private in AppUpdatePlugin, so reflection swaps the fake into the bridge's
    // instance of the plugin.
    Field manager = AppUpdatePlugin.class.getDeclaredField("updateManager");
    manager.setAccessible(true);
    manager.set(activity.getBridge().getPlugin("AppUpdate").getInstance(), store);
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("elrevia", Context.MODE_PRIVATE);
  }

  private static void lastCheck(long time) {
    // commit writes synchronously, so the value is in place before the activity starts.
    prefs().edit().putLong("AppUpdatePlugin.lastCheck", time).commit();
  }
}
