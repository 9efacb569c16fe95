/*
 * Drives the AT Internet wrapper module through ExampleHost.call against the tracker stub. Hits
 * are read from the ATTracker log tag and errors from ATINTERNET_ERROR. Before each test, setUp
 * clears the shared default tracker and configures it with site 7, log "logc", domain
 * example.test, path /hit and secure set. It then clears the log, so each assertion counts only
 * the lines its own test produced.
 */
package com.renbelio.android;

import static com.renbelio.android.ExampleHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.CustomVar;
import com.atinternet.tracker.Gesture;
import com.atinternet.tracker.Tracker;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RNATInternetWrapperModuleTest {
  /**
   * The prefix that setUp's configuration yields: https because secure is true, then log.domain
   * and pixelPath, then the site as s=7.
   */
  private static final String COLLECT = "https://logc.example.test/hit?s=7";

  private NativeModule at;

  @Before
  public void setUp() throws Exception {
    // The default tracker outlives a test: start each one from an empty configuration and queue.
    Tracker tracker = ATInternet.getInstance().getDefaultTracker();
    // With override true the whole configuration is cleared, and dispatch empties the queue a
    // previous test left; any hit that dispatch logs here is removed by the ShadowLog.clear below.
    tracker.setConfig(Collections.emptyMap(), () -> { }, true);
    tracker.dispatch();
    at = ExampleHost.startModules(RuntimeEnvironment.getApplication()).get("RNATInternetWrapper");
    // The site is passed as 7.0 because the bridge delivers numbers as doubles.
    call(at, "configure", JavaOnlyMap.of("site", 7.0, "log", "logc", "domain", "example.test", "pixelPath", "/hit", "secure", true));
    ShadowLog.clear();
  }

  private static List<String> logs(String tag) {
    return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
  }

  private Object userId() throws Exception {
    // getUserId answers through its Callback, so the first recorded value is the id.
    return call(at, "getUserId").get(0);
  }

  @Test
  public void loadGivesConstantsThatParseWhereTheyAreRead() {
    assertEquals("RNATInternetWrapper", at.getName());
    Map<String, Object> constants = ((BaseJavaModule) at).getConstants();
    // This is the one constant checked by value; the loop below checks every constant with a known
    // prefix by parsing it.
    assertEquals("storage", constants.get("CONFIGKEY_OFFLINE_MODE"));
    for (Map.Entry<String, Object> constant : constants.entrySet()) {
      String key = constant.getKey();
      String value = (String) constant.getValue();
      // Each value must be a constant name of the matching stub enum; valueOf throws
      // IllegalArgumentException on a mismatch, which fails the test, and keys with other prefixes
      // go unchecked.
      if (key.startsWith("USERIDENTIFIER_")) {
        Tracker.IdentifierType.valueOf(value);
      } else if (key.startsWith("STORAGE_")) {
        Tracker.OfflineMode.valueOf(value);
      } else if (key.startsWith("GESTURE_")) {
        Gesture.Action.valueOf(value);
      } else if (key.startsWith("CUSTOMVARTYPE_")) {
        CustomVar.CustomVarType.valueOf(value);
      }
    }
  }

  @Test
  public void optOutIsGivenBackByBothGetters() throws Exception {
    call(at, "optOut", true);
    assertEquals(Collections.singletonList(true), call(at, "getOptOut"));
    // The Promise variant is recorded as resolve[true].
    assertEquals(Collections.singletonList("resolve[true]"), call(at, "getOptOutAsync"));
    call(at, "optOut", false);
    assertEquals(Collections.singletonList(false), call(at, "getOptOut"));
  }

  @Test
  public void configureAppliesGoodKeysAndSkipsBadValuesAndNull() throws Exception {
    Object before = userId();
    call(at, "configure", JavaOnlyMap.of("storage", "sometimes", "identifier", "imei", "site", 8.0));
    call(at, "configure", (Object) null);
    // Two errors come from the invalid storage and identifier values and the third from the null
    // map, which gives the "found empty" message.
    assertEquals(3, logs("ATINTERNET_ERROR").size());
    assertEquals("Configuration params found empty", logs("ATINTERNET_ERROR").get(2));
    // The id is unchanged because the unknown "imei" identifier was skipped.
    assertEquals(before, userId());
    call(at, "doScreen", JavaOnlyMap.of("name", "home"));
    // s=8 shows that the valid site in the same map still took effect despite the two invalid
    // values beside it.
    assertEquals(Collections.singletonList("https://logc.example.test/hit?s=8&type=screen&name=home"), logs("ATTracker"));
  }

  @Test
  public void setUserIdSwitchesTheIdentifierAndIgnoresUnknownTypes() throws Exception {
    Object uuid = userId();
    call(at, "setUserId", "androidId");
    Object androidId = userId();
    assertNotEquals(uuid, androidId);
    call(at, "setUserId", "imei");
    assertEquals(androidId, userId());
    call(at, "configure", JavaOnlyMap.of("identifier", "UUID"));
    // The stub stores ids under the type's name, so the enum set by setUserId and the string
    // "UUID" set by configure give back the same id.
    assertEquals(uuid, userId());
  }

  @Test
  public void getUserIdGivesTheSameIdToCallbackAndPromiseAndFollowsHashUserId() throws Exception {
    Object id = userId();
    assertEquals(Collections.singletonList("resolve[" + id + "]"), call(at, "getUserIdAsync"));
    call(at, "configure", JavaOnlyMap.of("hashUserId", true));
    String hashed = (String) userId();
    // The stub formats the SHA-256 digest of the id as 64 lowercase hex digits.
    assertTrue(hashed, hashed.matches("[0-9a-f]{64}"));
  }

  @Test
  public void doScreenSendsOneHitWithEveryValue() throws Exception {
    call(at, "doScreen", JavaOnlyMap.of("name", "home", "chapter1", "a", "chapter2", "b", "chapter3", "c",
        "level2", 3.0, "isBasketScreen", false, "CustomObjects", JavaOnlyMap.of("k", "v"),
        "CustomVars", JavaOnlyArray.of(JavaOnlyMap.of("varId", 1.0, "value", "de", "customVarType", "Screen"),
            JavaOnlyMap.of("varId", 2.0, "value", "x"), JavaOnlyMap.of("value", "no id"))));
    // level2 3.0 is expected as 3, the custom object as percent-encoded JSON, the var without
    // customVarType as App, and the entry without varId is expected to add nothing.
    assertEquals(Collections.singletonList(COLLECT + "&type=screen&name=home&chapter1=a&chapter2=b&chapter3=c"
        + "&level2=3&basket=false&customObject=%7B%22k%22%3A%22v%22%7D&customVar.Screen.1=de&customVar.App.2=x"),
        logs("ATTracker"));
  }

  @Test
  public void doScreenDispatchFalseWaitsAndBadCustomVarsAddNone() throws Exception {
    call(at, "doScreen", JavaOnlyMap.of("name", "first", "dispatch", false));
    assertEquals(0, logs("ATTracker").size());
    call(at, "doScreen", JavaOnlyMap.of("name", "second", "CustomVars", JavaOnlyMap.of("varId", 1.0)));
    // The screen sent with dispatch false stays queued and goes out with the next dispatch, ahead
    // of the second; CustomVars given as a map rather than an array adds no parameter.
    assertEquals(List.of(COLLECT + "&type=screen&name=first", COLLECT + "&type=screen&name=second"), logs("ATTracker"));
  }

  @Test
  public void doGestureSendsOneHitWithItsAction() throws Exception {
    call(at, "doGesture", JavaOnlyMap.of("name", "play", "chapter1", "video", "action", "Touch", "level2", 2.0,
        "CustomObjects", JavaOnlyMap.of("n", 1.0), "CustomVars", JavaOnlyArray.of(JavaOnlyMap.of("varId", 1.0, "value", "v"))));
    // The expected hit has no customVar parameter although CustomVars was passed; the Gesture stub
    // has no CustomVars method.
    assertEquals(Collections.singletonList(COLLECT + "&type=gesture&name=play&chapter1=video&action=Touch&level2=2"
        + "&customObject=%7B%22n%22%3A1%7D"), logs("ATTracker"));
  }

  @Test
  public void doGestureWithAnUnknownActionSkipsTheDispatch() throws Exception {
    call(at, "doGesture", JavaOnlyMap.of("name", "swipe", "action", "Swipe"));
    // Nothing logged under ATTracker means no dispatch ran for a gesture whose action is not a
    // Gesture.Action name.
    assertEquals(0, logs("ATTracker").size());
    assertEquals(1, logs("ATINTERNET_ERROR").size());
  }

  @Test
  public void doMvTestingSendsOneHitWithItsVariables() throws Exception {
    call(at, "doMvTesting", JavaOnlyMap.of("test", "colour", "waveId", 4.0, "creation", "red",
        "variables", JavaOnlyMap.of("button", "big", "count", 2.0, "", "")));
    // The numeric count is expected with an empty value, which the stub's Variables.add gives for
    // null, and the entry with an empty name adds no parameter.
    assertEquals(Collections.singletonList(COLLECT + "&type=mvtesting&test=colour&waveId=4&creation=red"
        + "&variable.button=big&variable.count="), logs("ATTracker"));
  }
}
