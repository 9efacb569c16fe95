/*
 * Drives the INFOnline SZM wrapper module through ExampleHost.call. Each test checks a method that
 * answers through a Callback against its Async twin that answers through a Promise. Session events
 * are read from the IOLSession log tag. A session starts with startSession or startAndTrack, track
 * needs a running session, and stopSession or invalidate ends it. A failure answers false to the
 * Callback, or rejects the Promise with code SZMNG_ERROR and a message.
 */
package com.renbelio.android;

import static com.renbelio.android.ExampleHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;

import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionType;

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
public class RNSZMNGWrapperModuleTest {
  /**
   * The answer lists that call returns for a Callback given true or false, and for a Promise
   * resolved with true.
   */
  private static final List<Object> TRUE = Collections.singletonList(true);
  private static final List<Object> FALSE = Collections.singletonList(false);
  private static final List<Object> RESOLVED = Collections.singletonList("resolve[true]");

  private NativeModule szm;

  @Before
  public void setUp() throws Exception {
    szm = ExampleHost.startModules(RuntimeEnvironment.getApplication()).get("RNSZMNGWrapper");
    // The module's session flag is static: start each test from a stopped session.
    call(szm, "stopSession");
    // Clears the log after the stop, so a "Session terminated" line from a session left running
    // does not count toward events().
    ShadowLog.clear();
  }

  private static List<String> events() {
    return ShadowLog.getLogsForTag("IOLSession").stream().map(item -> item.msg).collect(Collectors.toList());
  }

  private static String rejected(String message) {
    // Matches how ExampleHost records reject(code, message).
    return "reject[SZMNG_ERROR, " + message + "]";
  }

  @Test
  public void loadGivesNameAndConstants() throws Exception {
    assertEquals("RNSZMNGWrapper", szm.getName());
    Map<String, Object> constants = ((BaseJavaModule) szm).getConstants();
    assertEquals("PIO", constants.get("PRIVACYSETTING_PIO"));
    assertEquals("Refreshed", constants.get("IOLVIEWEEVENTTYPE_REFRESHED"));
    assertEquals(IOLSession.getVersion(), constants.get("version"));
    // An empty list means create passed nothing to a Callback or Promise.
    assertEquals(Collections.emptyList(), call(szm, "create"));
  }

  @Test
  public void startSessionStartsWithTheOfferIdAndPrivacySetting() throws Exception {
    assertEquals(TRUE, call(szm, "startSession", JavaOnlyMap.of("offerId", "first", "privacySetting", "PIO")));
    call(szm, "track", JavaOnlyMap.of("category", "home"));
    call(szm, "stopSessionAsync");
    assertEquals(RESOLVED, call(szm, "startSessionAsync", JavaOnlyMap.of("offerId", "second", "privacySetting", "ACK")));
    call(szm, "track", JavaOnlyMap.of("category", "home"));
    // With no type or comment given, the event logs type Appeared and comment null; the stop
    // between the starts logs "Session terminated", so the second session carries the new offer id
    // and privacy setting.
    assertEquals(List.of(
        "offerId=first privacySetting=PIO debug=false type=Appeared category=home comment=null",
        "Session terminated",
        "offerId=second privacySetting=ACK debug=false type=Appeared category=home comment=null"), events());
  }

  @Test
  public void startSessionFailsWithoutOfferIdOrWithAnUnknownPrivacySetting() throws Exception {
    JavaOnlyMap noOfferId = JavaOnlyMap.of("privacySetting", "LIN");
    JavaOnlyMap unknownSetting = JavaOnlyMap.of("offerId", "demo", "privacySetting", "NONE");
    assertEquals(FALSE, call(szm, "startSession", noOfferId));
    assertEquals(FALSE, call(szm, "startSession", unknownSetting));
    // The messages differ: a missing offer id rejects with "initialization failed", while an
    // unknown setting rejects with the list of valid settings.
    assertEquals(Collections.singletonList(rejected("Session initialization failed!")), call(szm, "startSessionAsync", noOfferId));
    assertEquals(Collections.singletonList(rejected("Unknown offerId or privacy settings passed. (privacySettings = \"LIN\",\"ACK\" or \"PIO\")")),
        call(szm, "startSessionAsync", unknownSetting));
    // track answers false, which shows that none of the failed starts left a session running.
    assertEquals(FALSE, call(szm, "track", JavaOnlyMap.of("category", "home")));
  }

  @Test
  public void startWhileRunningKeepsTheFirstOfferId() throws Exception {
    call(szm, "startSession", JavaOnlyMap.of("offerId", "first"));
    assertEquals(TRUE, call(szm, "startSession", JavaOnlyMap.of("offerId", "second")));
    assertEquals(RESOLVED, call(szm, "startSessionAsync", JavaOnlyMap.of("offerId", "third")));
    // The second and third starts still answer true but keep the first offer id; the first start
    // gave no privacySetting, and the identifier shows LIN.
    assertEquals(Collections.singletonList("{\"offerId\":\"first\",\"privacySetting\":\"LIN\"}"), call(szm, "getMultiIdentifier"));
  }

  @Test
  public void stopSessionEndsTheSessionAndAnswersTrueWhenStopped() throws Exception {
    call(szm, "startSession", JavaOnlyMap.of("offerId", "demo"));
    assertEquals(TRUE, call(szm, "stopSession"));
    assertEquals(FALSE, call(szm, "track", JavaOnlyMap.of("category", "home")));
    // Stopping a session that is already stopped still answers true, and the Async form still
    // resolves.
    assertEquals(TRUE, call(szm, "stopSession"));
    assertEquals(RESOLVED, call(szm, "stopSessionAsync"));
  }

  @Test
  public void trackLogsTheEventInTheRunningSession() throws Exception {
    call(szm, "startSession", JavaOnlyMap.of("offerId", "demo", "privacySetting", "ACK"));
    assertEquals(TRUE, call(szm, "track", JavaOnlyMap.of("type", "Refreshed", "category", "news", "comment", "top")));
    assertEquals(RESOLVED, call(szm, "trackAsync", JavaOnlyMap.of("type", "Disappeared", "category", "news")));
    assertEquals(List.of(
        "offerId=demo privacySetting=ACK debug=false type=Refreshed category=news comment=top",
        "offerId=demo privacySetting=ACK debug=false type=Disappeared category=news comment=null"), events());
  }

  @Test
  public void trackFailsWithoutSessionOrCategory() throws Exception {
    JavaOnlyMap home = JavaOnlyMap.of("category", "home");
    assertEquals(FALSE, call(szm, "track", home));
    assertEquals(Collections.singletonList(rejected(
        "Session is not initialized or active! Start session first or call startAndTrack instead!")), call(szm, "trackAsync", home));
    call(szm, "startSession", JavaOnlyMap.of("offerId", "demo"));
    JavaOnlyMap emptyCategory = JavaOnlyMap.of("category", "");
    assertEquals(FALSE, call(szm, "track", emptyCategory));
    assertEquals(Collections.singletonList(rejected("Expected two non-empty string argument.")), call(szm, "trackAsync", emptyCategory));
    // No event is logged, either without a session or with an empty category.
    assertEquals(Collections.emptyList(), events());
  }

  @Test
  public void startAndTrackStartsTheSessionWithPrivacyTypeAndLogsTheEvent() throws Exception {
    // startAndTrack takes the setting under the key privacyType, yet the logged event still shows
    // it as privacySetting.
    assertEquals(TRUE, call(szm, "startAndTrack", JavaOnlyMap.of("offerId", "demo", "privacyType", "PIO", "category", "home")));
    call(szm, "stopSession");
    assertEquals(RESOLVED, call(szm, "startAndTrackAsync", JavaOnlyMap.of("offerId", "other", "privacyType", "ACK", "category", "news")));
    assertEquals(List.of(
        "offerId=demo privacySetting=PIO debug=false type=Appeared category=home comment=null",
        "Session terminated",
        "offerId=other privacySetting=ACK debug=false type=Appeared category=news comment=null"), events());
  }

  @Test
  public void startAndTrackFailsWithoutOfferIdOrWithAnUnknownPrivacyType() throws Exception {
    JavaOnlyMap noOfferId = JavaOnlyMap.of("category", "home");
    JavaOnlyMap unknownType = JavaOnlyMap.of("offerId", "demo", "privacyType", "NONE", "category", "home");
    assertEquals(FALSE, call(szm, "startAndTrack", noOfferId));
    assertEquals(FALSE, call(szm, "startAndTrack", unknownType));
    // A missing offer id rejects with a different message from the one startSessionAsync gives.
    assertEquals(Collections.singletonList(rejected("Session not initialised and/or offer ID is missing")),
        call(szm, "startAndTrackAsync", noOfferId));
    assertEquals(Collections.singletonList(rejected("Unknown offerId or privacy settings passed. (privacySettings = \"LIN\",\"ACK\" or \"PIO\")")),
        call(szm, "startAndTrackAsync", unknownType));
  }

  @Test
  public void getMultiIdentifierCarriesTheOfferIdOnceStarted() throws Exception {
    // Before any session, the Callback receives null and the Async form rejects.
    assertEquals(Collections.singletonList(null), call(szm, "getMultiIdentifier"));
    assertEquals(Collections.singletonList(rejected("MultiIdentifier not ready yet")), call(szm, "getMultiIdentifierAsync"));
    call(szm, "startSession", JavaOnlyMap.of("offerId", "demo", "privacySetting", "ACK"));
    String multiIdentifier = "{\"offerId\":\"demo\",\"privacySetting\":\"ACK\"}";
    // Once started, the multi-identifier is JSON carrying the offer id and privacy setting.
    assertEquals(Collections.singletonList("resolve[" + multiIdentifier + "]"), call(szm, "getMultiIdentifierAsync"));
  }

  @Test
  public void invalidateTerminatesTheActiveSession() throws Exception {
    call(szm, "startSession", JavaOnlyMap.of("offerId", "demo"));
    szm.invalidate();
    // invalidate is called directly, as the bridge does, and the library's SZM session must be
    // inactive afterwards.
    assertFalse(IOLSession.getSessionForType(IOLSessionType.SZM).isActive());
    assertEquals(FALSE, call(szm, "track", JavaOnlyMap.of("category", "home")));
  }
}
