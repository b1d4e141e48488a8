/*
 * Tests the Preferences plugin's set, get, keys, remove and clear calls on preferences seeded
 * before start. keys() collects the keys answer into a set, so order doesn't matter.
 */
package elrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The Preferences plugin. */
public class PreferencesPluginTest extends AppTestCase {
  @Override
  void beforeStart() {
    // The funnel rule entry never appears in any keys() result, while kept stays until clear.
    RuntimeEnvironment.getApplication().getSharedPreferences("elrevia", Context.MODE_PRIVATE).edit()
        .putString("pushNotificationFunnelRules:old", "[]").putString("kept", "yes").commit();
  }

  @Test
  public void storesReadsListsAndRemovesValues() throws Exception {
    assertTrue(call("Preferences", "set", "{\"key\":\"a\",\"value\":\"1\"}").getBoolean("success"));
    assertEquals("1", call("Preferences", "get", "{\"key\":\"a\"}").getJSONObject("data").getString("value"));
    assertEquals(Set.of("a", "kept"), keys());

    call("Preferences", "remove", "{\"key\":\"a\"}");
    assertEquals(Set.of("kept"), keys());

    call("Preferences", "clear", "{}");
    assertEquals(Set.of(), keys());
  }

  @Test
  public void missingKeysAndValues() throws Exception {
    // Leaving out the key rejects the call, while an unknown key answers with a null value.
    JSONObject noKey = call("Preferences", "get", "{}");
    assertEquals("Must provide key", error(noKey));

    assertTrue(call("Preferences", "get", "{\"key\":\"none\"}").getJSONObject("data").isNull("value"));

    call("Preferences", "set", "{\"key\":\"b\",\"value\":\"2\"}");
    // Setting a key without a value removes it: b is missing from keys() afterwards.
    call("Preferences", "set", "{\"key\":\"b\"}");
    assertEquals(Set.of("kept"), keys());
  }

  private Set<String> keys() throws Exception {
    JSONArray keys = call("Preferences", "keys", "{}").getJSONObject("data").getJSONArray("keys");
    Set<String> set = new HashSet<>();
    for (int i = 0; i < keys.length(); i++) {
      set.add(keys.getString(i));
    }
    return set;
  }
}
