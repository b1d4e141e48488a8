/*
 * Tests the Nfc plugin against Robolectric's NfcAdapter shadow: the supported and enabled queries,
 * starting reader mode once the NFC permission is granted, reading a tag, and stopping.
 * beforeStart applies the hardware field to both the adapter shadow and the package manager's
 * feature. A test that changes hardware calls startApp again so that a new activity sees the new
 * value. Start, read and stop events arrive as answers to listener ids.
 */
package elrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The Nfc plugin, with Robolectric's NFC adapter as the device. */
public class NfcPluginTest extends AppTestCase {
  private boolean hardware = true;

  @Override
  void beforeStart() {
    ShadowNfcAdapter.setNfcHardwareExists(hardware);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, hardware);
  }

  @Test
  public void readsTagsInReaderMode() throws Exception {
    ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
    adapter.setEnabled(true);
    assertTrue(data(call("Nfc", "supported", "{}")).getBoolean("supported"));
    assertTrue(data(call("Nfc", "enabled", "{}")).getBoolean("enabled"));
    assertFalse(data(call("Nfc", "isActive", "{}")).getBoolean("active"));
    String started = listen("Nfc", "start");
    String read = listen("Nfc", "read");
    String stopped = listen("Nfc", "stop");

    assertTrue(answerPermissionRequest(post("Nfc", "start", "{}"), Manifest.permission.NFC, true).getBoolean("success"));
    // Waits for the start event before asserting that isActive is true.
    answer(started, 0);
    assertTrue(data(call("Nfc", "isActive", "{}")).getBoolean("active"));

    // A mock tag with id bytes 0x04 and 0xA1 and one technology entry. The plugin reports the id
    // as lowercase hex, "04a1".
    Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA1}, new int[] {1}, new Bundle[] {new Bundle()}, 0L);
    adapter.dispatchTagDiscovered(tag);
    assertEquals("04a1", data(answer(read, 0)).getString("id"));

    assertTrue(call("Nfc", "setMessage", "{\"message\":\"Hold still\"}").getBoolean("success"));
    call("Nfc", "stop", "{}");
    assertEquals("stop", data(answer(stopped, 0)).getString("reason"));
    // A second stop emits no further event, so the listener still has exactly one answer.
    call("Nfc", "stop", "{}");
    assertEquals(1, answers(stopped).size());
  }

  @Test
  public void startRejectsWithoutPermission() throws Exception {
    JSONObject refused = answerPermissionRequest(post("Nfc", "start", "{}"), Manifest.permission.NFC, false);
    assertEquals("No permission", error(refused));
  }

  @Test
  public void startRejectsWithoutAdapter() throws Exception {
    hardware = false;
    // Starts the app again with hardware off; activity now refers to the new activity.
    startApp();
    assertFalse(data(call("Nfc", "supported", "{}")).getBoolean("supported"));
    JSONObject unsupported = answerPermissionRequest(post("Nfc", "start", "{}"), Manifest.permission.NFC, true);
    // Even with the permission granted, start rejects when there is no adapter.
    assertEquals("NFC not supported", error(unsupported));
  }

  private static JSONObject data(JSONObject answer) throws Exception {
    return answer.getJSONObject("data");
  }
}
