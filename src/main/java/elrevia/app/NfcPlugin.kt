/*
 * Gives the Capacitor web layer NFC tag reading as the plugin "Nfc". start checks the "nfc"
 * permission alias, requests it if needed and continues in nfcPermission, then startImpl puts the
 * current activity into reader mode for NFC-A, -B, -F and -V tags and emits "start". Each
 * discovered tag emits "read" with its id in hex, and stop leaves reader mode and emits "stop".
 * The adapter is looked up lazily, once, through initAdapter, and active records whether this
 * plugin turned reader mode on.
 */
package elrevia.app

import android.Manifest
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.util.Log

import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.util.ArrayList

@CapacitorPlugin(name = "Nfc", permissions = [Permission(strings = [Manifest.permission.NFC], alias = "nfc")])
class NfcPlugin : Plugin() {
    private var nfcAdapter: NfcAdapter? = null

    /**
     * Separates "not looked up yet" from "looked up and null", so a device without NFC is not
     * queried again.
     */
    private var initialized = false

    private val intentFilters: ArrayList<IntentFilter> = ArrayList<IntentFilter>()

    private var active = false

    private fun initAdapter(): Boolean {
        if (!initialized) {
            initialized = true
            nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        }

        return nfcAdapter != null
    }

    @PluginMethod
    fun supported(call: PluginCall) {
        val response = JSObject()
        response.put("supported", initAdapter())
        // The second initAdapter call returns the cached result without another adapter lookup.
        Log.d(logTag, "supported: " + initAdapter())
        call.resolve(response)
    }

    @PluginMethod
    fun enabled(call: PluginCall) {
        initAdapter()
        val response = JSObject()
        // A device without an adapter reports false instead of rejecting the call.
        response.put("enabled", nfcAdapter != null && nfcAdapter!!.isEnabled())
        call.resolve(response)
    }

    @PluginMethod
    fun isActive(call: PluginCall) {
        initAdapter()
        val response = JSObject()
        // True only between a successful start and a stop, and only while NFC is still enabled in
        // settings.
        response.put("active", nfcAdapter != null && nfcAdapter!!.isEnabled() && active)
        call.resolve(response)
    }

    @PluginMethod
    fun setMessage(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun start(call: PluginCall) {
        if (getPermissionState("nfc") == PermissionState.GRANTED) {
            startImpl(call)
        } else {
            // The pending call is handed to nfcPermission, which finishes it once the user
            // answers.
            requestPermissionForAlias("nfc", call, "nfcPermission")
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // The call resolves even when reader mode was not active, but the "stop" event fires only
        // when it was.
        if (initAdapter() && active) {
            active = false
            nfcAdapter!!.disableReaderMode(getActivity())
            val data = JSObject()
            data.put("reason", "stop")
            notifyListeners("stop", data)
        }
        call.resolve()
    }

    @PermissionCallback
    private fun nfcPermission(call: PluginCall) {
        if (getPermissionState("nfc") == PermissionState.GRANTED) {
            startImpl(call)
        } else {
            call.reject("No permission")
        }
    }

    private fun startImpl(call: PluginCall) {
        if (!initAdapter()) {
            call.reject("NFC not supported")
        } else {
            // Reader mode is tied to the plugin's current activity, and disableReaderMode in stop
            // must be given that same activity.
            nfcAdapter!!.enableReaderMode(this.activity,
                    { tag -> this.handleTag(tag!!) },
                    NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                            NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V,
                    Bundle.EMPTY)
            active = true
            notifyListeners("start", JSObject())
            call.resolve()
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun handleTag(tag: Tag) {
        val event = JSObject()
        // Kotlin's toHexString writes two lowercase digits per byte, e.g. id bytes 0x04 0xA1
        // become "04a1".
        event.put("id", tag.getId().toHexString())
        notifyListeners("read", event)
    }
}
