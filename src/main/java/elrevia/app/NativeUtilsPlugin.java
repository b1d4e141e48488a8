/*
 * Exposes small native helpers to the web layer as the "NativeUtils" plugin. They cover screen
 * size, the app settings page, a status-bar capability flag, opening local files and URLs, and a
 * camera permission request. Events are logged to Firebase Analytics. The three offline-file
 * methods pass the plugin and call straight to OfflineFilesHelper, which resolves or rejects the
 * call itself.
 */
package elrevia.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.net.URLConnection;
import java.util.Iterator;

import org.json.JSONException;

@CapacitorPlugin(
    name = "NativeUtils",
    permissions = {
        // scope "camera" rely in manifest "CAMERA" permission
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
    }
)
public class NativeUtilsPlugin extends Plugin
{
    /**
     * Returns device screen size
     */
    @PluginMethod
    public void screenSize(PluginCall call)
    {
        Point point = new Point();
        // Fills the point with the display size in pixels for the current rotation.
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);

        JSObject out = new JSObject();
        out.put("width", point.x);
        out.put("height", point.y);

        call.resolve(out);
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        // NEW_TASK is needed because the activity is started from the plugin context rather than
        // from an activity result flow.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));

        getContext().startActivity(intent);

        call.resolve();
    }

    /**
     * Reports whether the status bar is configurable (Android 15, SDK 35 and above)
     */
    @PluginMethod
    public void configurableStatusBar(PluginCall call)
    {
        JSObject out = new JSObject();

        // True from API 35, the same level at which MainActivity switches from margins to CSS
        // inset variables.
        out.put("configurable", Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM);

        call.resolve(out);
    }

    @PluginMethod
    public void openLocalFile(PluginCall call)
    {
        String url = call.getString("uri");
        if (url.startsWith("file:///")) {
            url = url.substring(7);
        }

        Context context = getContext();
        // The authority must match a FileProvider declared as package name plus ".fileprovider";
        // getUriForFile throws for a file outside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(
            context,
            context.getApplicationContext().getPackageName() + ".fileprovider",
            new File(url)
        );

        Intent startIntent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is guessed from the file name's extension only, and is null when the
        // extension is unknown.
        startIntent.setDataAndType(uri, URLConnection.guessContentTypeFromName(url));
        // Lets the viewer app read the content URI without needing any storage permission of its
        // own.
        startIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(startIntent);
    }

    @PluginMethod
    public void openUrl(PluginCall call)
    {
        Intent appStartIntent = new Intent(Intent.ACTION_VIEW);

        appStartIntent.setData(Uri.parse(call.getString("url")));

        getContext().startActivity(appStartIntent);
    }

    @PluginMethod
    public void downloadOfflineFilesInBackground(PluginCall call)
    {
        OfflineFilesHelper.downloadFiles(this, call);
    }

    @PluginMethod
    public void offlineImage(PluginCall call)
    {
        OfflineFilesHelper.offlineImage(this, call);
    }

    @PluginMethod
    public void offlineFile(PluginCall call)
    {
        OfflineFilesHelper.offlineFile(this, call);
    }

    // Runs after the system permission dialog, with the same call that was passed to
    // requestPermissionForAlias.
    @PermissionCallback
    protected void cameraPermissionCallback(PluginCall call)
    {
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            call.resolve();
        } else {
            call.reject("No permission");
        }
    }

    @PluginMethod
    public void requestPermission(PluginCall call)
    {
        // The last argument must match the name of the @PermissionCallback method above.
        requestPermissionForAlias("camera", call, "cameraPermissionCallback");
    }

    @PluginMethod
    public void logAnalyticsEvent(PluginCall call)
    {
        Bundle params = new Bundle();
        JSObject paramsJs = call.getObject("params");

        Iterator<String> iter = paramsJs.keys();
        while (iter.hasNext()) {
            String key = iter.next();

            try {
                Object value = paramsJs.get(key);

                // Integer, double and boolean JSON values keep their types. Anything else, such as
                // a long or a nested object, goes through getString. For example, {count: 3,
                // price: 2.5, ok: true} gives putInt, putDouble and putBoolean.
                if (value instanceof Integer) {
                    params.putInt(key, (Integer) value);
                } else if (value instanceof Double) {
                    params.putDouble(key, (Double) value);
                } else if (value instanceof Boolean) {
                    params.putBoolean(key, (Boolean) value);
                } else {
                    // A key whose value cannot be read throws JSONException and is dropped; the
                    // other keys are still logged.
                    params.putString(key, paramsJs.getString(key));
                }
            } catch (JSONException e) {
                // Something went wrong!
            }
        }

        // The event name comes straight from the call's "name" string, with the bundle built
        // above.
        FirebaseAnalytics.getInstance(getContext()).logEvent(call.getString("name"), params);

        call.resolve();
    }
}
