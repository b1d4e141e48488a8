/*
 * Exposes Preferences to the Capacitor web layer as the plugin "Preferences", with get, set,
 * remove, keys and clear, each resolving or rejecting its call. load creates the store and deletes
 * every funnel-rule key left from an earlier run. Rules that FirebaseMessagingServiceImpl reads
 * must therefore be written again by the web layer after each plugin load.
 */
package elrevia.app

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import org.json.JSONException

@CapacitorPlugin(name = "Preferences")
class PreferencesPlugin : Plugin() {
    private var preferences: Preferences? = null

    override fun load() {
        preferences = Preferences(this.context)
        // filter builds a separate list, so removing keys inside the loop does not disturb the
        // iteration.
        for (key in preferences!!.keys()
            .filter { keyString -> keyString.startsWith("pushNotificationFunnelRules:") }) {
            preferences!!.remove(key)
        }
    }

    @PluginMethod()
    fun get(call: PluginCall) {
        val key = call.getString("key")
        if (key == null) {
            call.reject("Must provide key")
            return
        }

        val value = preferences!!.get(key)
        val ret = JSObject()
        // A missing key resolves with a null value instead of rejecting.
        ret.put("value", value ?: JSObject.NULL)
        call.resolve(ret)
    }

    @PluginMethod()
    fun set(call: PluginCall) {
        val key = call.getString("key")
        if (key == null) {
            call.reject("Must provide key")
            return
        }

        // An absent "value" passes null to putString, which SharedPreferences treats as removing
        // the key.
        val value = call.getString("value")
        preferences!!.set(key, value)
        call.resolve()
    }

    @PluginMethod()
    fun remove(call: PluginCall) {
        val key = call.getString("key")
        if (key == null) {
            call.reject("Must provide key")
            return
        }

        preferences!!.remove(key)
        call.resolve()
    }

    @PluginMethod()
    fun keys(call: PluginCall) {
        // Includes any funnel-rule keys written since load.
        val keys = preferences!!.keys().toTypedArray()
        val ret = JSObject()
        try {
            ret.put("keys", JSArray(keys))
        } catch (ex: JSONException) {
            call.reject("Unable to serialize response.", ex)
            return
        }
        call.resolve(ret)
    }

    @PluginMethod()
    fun clear(call: PluginCall) {
        // Also wipes the funnel rules, so notifications go unfiltered until they are stored again.
        preferences!!.clear()
        call.resolve()
    }
}
