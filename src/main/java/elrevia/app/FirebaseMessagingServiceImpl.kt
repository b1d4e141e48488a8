/*
 * Takes over FirebaseMessagingService's handling of incoming message intents so that data values
 * can be templated, notifications can be filtered by locally stored funnel rules, and foreground
 * messages reach the Capacitor push plugin. handleIntent drops duplicate message ids and expands
 * "*"-prefixed keys. For notification messages it checks rules stored in Preferences under
 * "pushNotificationFunnelRules:<id>" and, unless one fails, posts through
 * FirebaseMessagingNotification on a single-thread executor created for that message. Other
 * actions and message types fall through to the superclass. The duplicate-id queue lives in the
 * companion object, so it is shared by every instance in the process.
 */
package elrevia.app

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin
import com.google.android.gms.common.util.concurrent.NamedThreadFactory
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.MessagingAnalytics
import com.google.firebase.messaging.NotificationParams
import com.google.firebase.messaging.RemoteMessage

import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Queue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray

class FirebaseMessagingServiceImpl : FirebaseMessagingService() {
    private var preferences: Preferences? = null

    override fun onNewToken(newToken: String) {
        PushNotificationsPlugin.onNewToken(newToken)
    }

    /**
     * Only RECEIVE and RECEIVE_DIRECT_BOOT intents of type "gcm" are handled here; anything else
     * reaches super.handleIntent at the end.
     */
    override fun handleIntent(intent: Intent?) {
        val action = intent!!.action
        if (action == "com.google.android.c2dm.intent.RECEIVE"
            || action == "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT") {
            // A missing message type is handled like a regular "gcm" message.
            val messageType = intent.getStringExtra("message_type") ?: "gcm"
            if (messageType == "gcm") {
                val messageId: String? = intent.getStringExtra("google.message_id")
                // A message with no "google.message_id" is dropped without display or forwarding,
                // because the return below is reached either way.
                if (messageId != null && !alreadyReceivedMessage(messageId)) {
                    MessagingAnalytics.logNotificationReceived(intent)

                    var extras: Bundle? = intent.extras

                    if (extras == null) {
                        extras = Bundle()
                    }

                    // Remove WakefulBroadcastReceiver's wakelock extra.
                    extras.remove("androidx.content.wakelockid")

                    val remoteMessage = RemoteMessage(extras)
                    val data = remoteMessage.data

                    // Keep track of the keys for those keys prepended with a '*'.
                    val variableKeys: MutableList<String> = ArrayList()
                    // Keys are collected first because the loop below writes to and removes from
                    // data, which would break iteration over its live key set.
                    for (key in data.keys) {
                        // Skip keys that are not prepended with a "*" symbol.
                        if (!key.startsWith("*")) continue
                        variableKeys.add(key)
                    }
                    for (variableKey in variableKeys) {
                        val variableValue = data[variableKey] ?: continue
                        // Example: data {"*title": "Order {{id}} ready", "id": "42"} yields title
                        // = "Order 42 ready"; a placeholder with no matching key, such as "{{x}}",
                        // is left as written, and an existing "title" key is overwritten.
                        data[variableKey.substring(1)] = variableValue.replace(
                            VARIABLE_REGEX
                        ) { matchResult -> data[matchResult.groupValues[1]] ?: matchResult.groupValues[0] }
                        data.remove(variableKey)
                    }

                    // Only messages whose extras mark them as notifications are displayed here;
                    // data-only messages go straight to the plugin forwarding below.
                    if (NotificationParams.isNotification(extras)) {
                        val funnelId = data[FUNNEL_ID_KEY]
                        // Rules apply only when the message has a funnel id and the app is in the
                        // foreground; otherwise the notification is always shown.
                        if (funnelId != null && isInForeground) {
                            // The notification should be evaluated against client-side set funnel rules and
                            // blocked appropriately.

                            // Lazily initialize preferences.
                            if (preferences == null) {
                                preferences = Preferences(applicationContext);
                            }
                            // The stored value is a JSON array of [operator, dataKey, value]
                            // triples, and a missing entry means "[]", so there are no rules;
                            // malformed JSON throws JSONException out of handleIntent.
                            val funnelRules = JSONArray(preferences!!.get("pushNotificationFunnelRules:$funnelId") ?: "[]")
                            for (i in 0..<funnelRules.length()) {
                                val rule = funnelRules.getJSONArray(i)
                                val requiresEquality = rule.getString(0) == "=="
                                val dataKey = rule.getString(1)
                                val comparisonValue = rule.getString(2)

                                val valueMatches = comparisonValue == data[dataKey]
                                // Example: ["==", "screen", "chat"] passes only when
                                // data["screen"] is "chat", and any other operator string demands
                                // inequality, so ["!=", "screen", "chat"] blocks that message; a
                                // missing data key compares as null and never equals. Returning
                                // here also skips forwarding to the plugin.
                                if (valueMatches != requiresEquality) {
                                    Log.d(TAG, "Notification blocked, failed funnel rule $funnelId");
                                    return
                                }
                            }
                        }

                        // A fresh executor is used for each notification and shut down in finally
                        // even if handleNotification throws; by then the image has already been
                        // awaited or closed.
                        val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory("Firebase-Messaging-Network-Io"))
                        try {
                            FirebaseMessagingNotification(this, NotificationParams(extras), data, executor).handleNotification()
                        } finally {
                            executor.shutdown()
                        }
                        // Foreground analytics are logged only after the notification was posted.
                        if (isInForeground && MessagingAnalytics.shouldUploadScionMetrics(intent)) {
                            MessagingAnalytics.logNotificationForeground(intent)
                        }
                    }

                    // Forward the message to the plugin while the app is in the foreground.
                    if (isInForeground) {
                        // Forwarded whether or not the message was a notification, but never after
                        // a funnel rule blocked it.
                        PushNotificationsPlugin.sendRemoteMessage(remoteMessage)
                    }
                }
                return
            }
        }
        super.handleIntent(intent)
    }

    /**
     * Recomputed on every access, so handleIntent may evaluate it up to three times for one
     * message, each time paying the 10 ms sleep.
     */
    private val isInForeground: Boolean
        /**
         * The app is considered "in foreground" when the keyguard is not locked and the
         * application's process has foreground importance.
         */
        get() {
            val keyguardManager = (applicationContext.getSystemService(Context.KEYGUARD_SERVICE)) as KeyguardManager
            if (keyguardManager.isKeyguardLocked) {
                return false
            }

            // Short pause before querying the running processes.
            SystemClock.sleep(10)
            val pid = Process.myPid()
            val activityManager = (applicationContext.getSystemService(Context.ACTIVITY_SERVICE)) as ActivityManager
            val runningAppProcessInfo: MutableList<RunningAppProcessInfo>? = activityManager.runningAppProcesses

            // Check the importance of this application's process.
            if (runningAppProcessInfo != null) {
                for (appProcess in runningAppProcessInfo) {
                    if (appProcess.pid == pid) {
                        // The first process entry with this pid decides; any importance other than
                        // IMPORTANCE_FOREGROUND, such as a merely visible process, counts as
                        // background.
                        return appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    }
                }
            }
            // Also reached when the system returns no process list or this pid is not in it.
            return false
        }

    /**
     * Returns true only for an id among the last MESSAGE_IDS_MAX_SIZE recorded; otherwise it
     * records the id and returns false, and an empty id is never recorded.
     */
    private fun alreadyReceivedMessage(messageId: String?): Boolean {
        if (TextUtils.isEmpty(messageId)) {
            return false
        }
        if (recentlyReceivedMessageIds.contains(messageId)) {
            if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                Log.d("FirebaseMessaging", "Received duplicate message: $messageId")
            }
            return true
        }
        // Example: with 10 ids stored, an 11th evicts the oldest, so a repeat arriving after ten
        // other messages is accepted again.
        if (recentlyReceivedMessageIds.size >= MESSAGE_IDS_MAX_SIZE) {
            recentlyReceivedMessageIds.remove()
        }
        recentlyReceivedMessageIds.add(messageId!!)
        return false
    }

    companion object {
        // Matches `{{name}}` placeholders in message data values.
        private val VARIABLE_REGEX = "\\{\\{(\\w+)\\}\\}".toRegex()

        /**
         * Held in the companion object, so it persists across service instances for the life of
         * the process and is empty after a restart.
         */
        private val recentlyReceivedMessageIds: Queue<String?> = ArrayDeque<String?>(
            MESSAGE_IDS_MAX_SIZE
        )

        private const val TAG = "MessagingService"

        // Constants for handling duplicate message ids.
        private const val MESSAGE_IDS_MAX_SIZE = 10

        private const val FUNNEL_ID_KEY = "notificationFunnelId";
    }
}
