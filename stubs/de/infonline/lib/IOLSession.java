/* Stand-in for the INFOnline measurement library, which no registry here serves: one session per type, which
 * logs view events while it runs. Nothing is sent over the network. */
package de.infonline.lib;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps one session per type in a static map, writes each view event to Logcat while the session
 * is active, and answers multi-identifier requests at once with JSON built from local fields.
 */
public class IOLSession {
  private static final String TAG = "IOLSession";
  private static final Map<IOLSessionType, IOLSession> SESSIONS = new EnumMap<>(IOLSessionType.class);
  private static Application application;
  private static boolean deviceIDsEnabled = false;

  private boolean initialized;
  private boolean active;
  private String offerId;
  private boolean debugMode;
  private IOLSessionPrivacySetting privacySetting;

  public interface MultiIdentifierCallback {
    void onMultiIdentifier(String multiIdentifier);
  }

  public static void init(Application app) {
    application = app;
  }

  public static synchronized IOLSession getSessionForType(IOLSessionType type) {
    return SESSIONS.computeIfAbsent(type, t -> new IOLSession());
  }

  public static void setDeviceIDsEnabled(boolean enabled) {
    deviceIDsEnabled = enabled;
  }

  public static String getVersion() {
    // Gives a fixed string, unlike the INFOnline library, which reports its own SDK version.
    return "stand-in-1.0";
  }

  public boolean isActive() {
    return active;
  }

  public void initIOLSession(String offerId, boolean debugMode, IOLSessionPrivacySetting privacySetting) {
    if (application == null) {
      throw new IllegalStateException("IOLSession.init(Application) was not called");
    }
    this.offerId = offerId;
    this.debugMode = debugMode;
    this.privacySetting = privacySetting;
    initialized = true;
  }

  /** Starts only a session that was initialised. */
  public void startSession() {
    active = initialized;
  }

  /** Ends the session; it has to be initialised again before the next start. */
  public void terminateSession() {
    active = false;
    initialized = false;
    Log.i(TAG, "Session terminated");
  }

  public void logEvent(IOLViewEvent event) {
    if (active) {
      Log.i(TAG, "offerId=" + offerId + " privacySetting=" + privacySetting + " debug=" + debugMode + " " + event);
    } else {
      Log.w(TAG, "Session not active, event dropped: " + event);
    }
  }

  public void requestMultiIdentifier(MultiIdentifierCallback callback) {
    Map<String, Object> identifier = new LinkedHashMap<>();
    identifier.put("offerId", offerId);
    identifier.put("privacySetting", String.valueOf(privacySetting));
    if (deviceIDsEnabled) {
      identifier.put("deviceId", deviceId());
    }
    callback.onMultiIdentifier(new JSONObject(identifier).toString());
  }

  private static String deviceId() {
    SharedPreferences preferences = application.getSharedPreferences(TAG, Application.MODE_PRIVATE);
    String id = preferences.getString("deviceId", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString("deviceId", id).apply();
    }
    return id;
  }
}
