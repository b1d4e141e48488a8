/*
 * Adds in-app update support through the Play Core update manager, plus a link that opens the
 * app's store page. The update check can be run on demand from the web layer or automatically on
 * every resume. The automatic run is throttled to one check per three hours, using a timestamp
 * kept in the "elrevia" shared preferences. When an update is found, the plugin starts the
 * flexible flow, or resumes a developer-triggered update as an immediate one. Once the user
 * accepts, a listener waits for the download to finish and then completes the install.
 */
package elrevia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.Date;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin
{
    /**
     * Holds the epoch-millisecond time of the last finished check. lastCheckTime and markAsChecked
     * must both use the same "elrevia" preferences file for this key to line up.
     */
    final static String LAST_CHECK_TIME_PREFS_KEY = "AppUpdatePlugin.lastCheck";
    private AppUpdateManager updateManager;

    @Override
    public void load()
    {
        // checkImpl uses this manager on every call, so it has to be created here before any check
        // runs.
        updateManager = AppUpdateManagerFactory.create(getContext());
    }

    private long lastCheckTime()
    {
        SharedPreferences prefs = getContext()
            .getSharedPreferences("elrevia", Context.MODE_PRIVATE);

        // Defaults to 0 when nothing is stored, so the very first automatic check always passes
        // the three-hour throttle.
        return prefs.getLong(LAST_CHECK_TIME_PREFS_KEY, 0);
    }

    /**
     * Stores the time of the last update check
     */
    private void markAsChecked()
    {
        // Called when no update is available, when the user accepts the update, or when the user
        // cancels it, so each of these outcomes starts a new three-hour quiet period.
        Log.d(getLogTag(), "Setting last check time");

        SharedPreferences prefs = getContext()
            .getSharedPreferences("elrevia", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Uses wall-clock time, so changing the device clock moves the throttle window with it.
        editor.putLong(LAST_CHECK_TIME_PREFS_KEY, new Date().getTime());
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so a
        // lastCheckTime call straight after already sees the new value.
        editor.apply();
    }

    /**
     * The market: scheme opens the store app; if no activity handles it, the same package page is
     * opened as a web URL instead.
     */
    @PluginMethod
    public void launchStore(PluginCall call)
    {
        final String appPackageName = getContext().getPackageName();

        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Passes auto=false, so a manual check ignores the three-hour throttle.
     */
    @PluginMethod
    public void check(PluginCall call)
    {
        checkImpl(false);
    }

    private void checkImpl(boolean auto)
    {
        final long lastCheck = lastCheckTime();
        boolean check = true;

        // The window is 3 * 60 * 60 * 1000 = 10,800,000 ms, which fits in an int. With the last
        // check at T, a resume at T+2h is skipped and a resume at T+3h+1ms runs; exactly T+3h is
        // still skipped because of the <=.
        if (auto && new Date().getTime() <= lastCheck + 3 * 60 * 60 * 1000) { // check from time to time
            check = false;
        }

        // The success listener below is a lambda and can only capture an effectively final copy of
        // the flag.
        final boolean finalCheck = check;

        if (check) {
            Log.d(getLogTag(), "Checking for app update. Last checked on " + new Date(lastCheck).toString());

            // Request update info
            Task<AppUpdateInfo> appUpdateInfoTask = updateManager.getAppUpdateInfo();

            // ask for update
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                // -1 means no flow to start; a real update type replaces it only in the two
                // branches below.
                int updateType = -1;
                // An update already started by the developer is resumed as IMMEDIATE, and the time
                // is not marked, so it is picked up again on the next check.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    updateType = AppUpdateType.IMMEDIATE;
                } else {
                    if (finalCheck) {
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            updateType = AppUpdateType.FLEXIBLE;
                        } else {
                            // no updates (neither developer triggered process in progress)
                            // so set update check
                            markAsChecked();
                        }
                    }
                }

                if (updateType > -1) {
                    updateManager
                        .startUpdateFlow(appUpdateInfo, getActivity(), AppUpdateOptions.newBuilder(updateType).build())
                        .addOnSuccessListener(activityResult -> {
                            // For the flexible flow, RESULT_OK means the user accepted and the
                            // download goes on in the background. Any result other than OK or
                            // CANCELED leaves the timestamp unchanged, so the next resume tries
                            // again.
                            if (activityResult.intValue() == Activity.RESULT_OK) {
                                // accepted, complete the update once it is downloaded
                                markAsChecked();
                                // A new listener is registered on each accepted update. It acts
                                // only on the DOWNLOADED status.
                                updateManager.registerListener(new InstallStateUpdatedListener() {
                                    @Override
                                    public void onStateUpdate(InstallState state)
                                    {
                                        if (state.installStatus() == InstallStatus.DOWNLOADED) {
                                            // Unregistering first makes the listener fire once.
                                            // completeUpdate then restarts the app to install the
                                            // download.
                                            updateManager.unregisterListener(this);
                                            updateManager.completeUpdate();
                                        }
                                    }
                                });
                            } else if (activityResult.intValue() == Activity.RESULT_CANCELED) {
                                // update canceled
                                Log.d(getLogTag(), "App update canceled");
                                markAsChecked();
                            }
                        });
                }
            });
        } else {
            Log.d(getLogTag(), "Skipping app update check");
        }
    }

    @Override
    protected void handleOnResume()
    {
        // Every resume runs the throttled automatic check.
        checkImpl(true);
    }
}
