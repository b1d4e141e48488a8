/*
 * Sets up the Capacitor bridge activity that hosts the app's web view. It registers the app's
 * plugins, maps window insets onto the web content, clears a stored server base path, and loads
 * the Spectrum image library. It also gives the web view a transparent default video poster and
 * makes sure a fallback notification channel exists. Plugins must be registered before
 * super.onCreate, because that call builds the bridge. The inset handling and the chrome client
 * need the web view that the bridge creates.
 */
package elrevia.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.facebook.spectrum.SpectrumSoLoader;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Plugin registration has to happen before super.onCreate builds the bridge, or these
        // plugins are not available to the web layer.
        registerPlugin(NativeUtilsPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(NfcPlugin.class);
        registerPlugin(PushNotificationsPlugin.class);
        registerPlugin(PreferencesPlugin.class);

        // Creates the bridge and its web view; getBridge() calls below depend on this having run.
        super.onCreate(savedInstanceState);

        // Installs the inset listener on the web view; it runs each time the system sends new
        // insets.
        edgeToEdgeHandler();

        // Reset previous "serverBasePath"
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("CapWebViewSettings", MODE_PRIVATE);
        // Writing null for a key in SharedPreferences removes it, so no base path saved under this
        // key in an earlier run carries over.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("serverBasePath", null);
        editor.apply();

        // init spectrum library (image transcoding)
        SpectrumSoLoader.init(this);

        // The replacement client extends BridgeWebChromeClient so it keeps the bridge's chrome
        // behaviour and only changes the poster.
        WebView webView = getBridge().getWebView();
        webView.setWebChromeClient(new BridgeWebChromeClient(this.bridge) {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // default video poster fix (use transparent image)
                Bitmap result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
                // Alpha 0 makes the single 1x1 pixel fully transparent, so videos without a poster
                // show nothing instead of the web view's default poster image.
                new Canvas(result).drawARGB(0x00, 0x00, 0x00, 0x00);

                return result;
            }
        });

        /* Setup fallback FCM notification channel
         * on devices below Android 13 or when the "post notifications" permission is not granted.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The channel is created only once, when its ID is not registered yet. It is named
            // after the app's label.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            String channelId = "fcm_fallback_notification_channel";
            if (notificationManager.getNotificationChannel(channelId) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, getApplicationContext().getApplicationInfo().loadLabel(getApplicationContext().getPackageManager()).toString(), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    private void edgeToEdgeHandler()
    {
        // The listener is set on the web view itself, so the margins or CSS variables apply to the
        // whole web content.
        ViewCompat.setOnApplyWindowInsetsListener(getBridge().getWebView(), (v, windowInsets) -> {
            // Combines system bars, display cutout and on-screen keyboard, so the content also
            // clears the keyboard while it is open.
            Insets insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());

            // Apply the insets paddings to the view. Here we're simply applying
            // absolute margins.
            // Alternatively, you could create a new `Insets.of()`,
            // or take the existing ones and `adjust()` / `inset()` them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // Below API 35 the web view is inset with real layout margins; this cast expects
                // the parent layout to give margin layout params.
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

                mlp.leftMargin = insets.left;
                mlp.bottomMargin = insets.bottom;
                mlp.rightMargin = insets.right;
                mlp.topMargin = insets.top;

                v.setLayoutParams(mlp);
            } else {
                // From API 35 the window is edge-to-edge, so the insets go to the page as CSS
                // variables instead of margins. Physical pixels are divided by density to give CSS
                // pixels, e.g. a top inset of 66 px at density 2.75 becomes round(24.0) = 24px.
                WebView webview = getBridge().getWebView();
                float densityFix = getApplicationContext().getResources().getDisplayMetrics().density;

                webview.evaluateJavascript(String.format("document.documentElement.style.setProperty('--env-safe-area-inset-top', '%spx')", Math.round(insets.top / densityFix)), null);
                webview.evaluateJavascript(String.format("document.documentElement.style.setProperty('--env-safe-area-inset-left', '%spx')", Math.round(insets.left / densityFix)), null);
                webview.evaluateJavascript(String.format("document.documentElement.style.setProperty('--env-safe-area-inset-right', '%spx')", Math.round(insets.right / densityFix)), null);
                webview.evaluateJavascript(String.format("document.documentElement.style.setProperty('--env-safe-area-inset-bottom', '%spx')", Math.round(insets.bottom / densityFix)), null);
            }

            // Return CONSUMED if you don't want the window insets to keep being passed down the view
            // hierarchy.
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
