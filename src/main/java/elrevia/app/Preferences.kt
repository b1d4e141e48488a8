/*
 * Thin wrapper over the app-private "elrevia" SharedPreferences file holding string values. Reads
 * are synchronous, while set, remove and clear each go through executeOperation, whose apply makes
 * the change visible to later reads at once and writes it to disk in the background.
 */
package elrevia.app

import android.content.Context
import android.content.SharedPreferences

class Preferences(context: Context) {
    /**
     * The same "elrevia" file holds the funnel rules read by FirebaseMessagingServiceImpl.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "elrevia",
        Context.MODE_PRIVATE
    );

    fun get(key: String): String? {
        return preferences.getString(key, null);
    }

    fun set(key: String, value: String?) {
        executeOperation { it.putString(key, value) }
    }

    fun remove(key: String) {
        executeOperation { it.remove(key) }
    }

    fun keys(): MutableSet<String> {
        // Returns every stored key, including the "pushNotificationFunnelRules:" entries.
        return preferences.getAll().keys;
    }

    fun clear() {
        executeOperation { it.clear() }
    }

    /**
     * Each operation uses its own editor and is applied immediately, so two calls are never
     * batched into one commit.
     */
    private fun executeOperation(op: (SharedPreferences.Editor) -> SharedPreferences.Editor) {
        val editor = preferences.edit()
        op(editor)
        editor.apply()
    }
}
