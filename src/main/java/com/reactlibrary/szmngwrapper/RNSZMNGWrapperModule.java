/*
 * Bridges JavaScript calls to the SZM session of the IOLSession library, which is looked up afresh
 * on each call via getSessionForType. Every call is posted to the UI queue thread, where it checks
 * the session's active state and the static mWasSessionInitialized flag. It then initializes,
 * starts, stops or logs view events on that session. The flag records that initIOLSession has run,
 * so initializeSession runs it at most once until a stop or teardown clears it. Tracking needs a
 * started session, so callers use startSession before track or call startAndTrack, which does
 * both.
 */
package com.reactlibrary.szmngwrapper;

import android.app.Application;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.annotations.VisibleForTesting;

import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionPrivacySetting;
import de.infonline.lib.IOLSessionType;
import de.infonline.lib.IOLViewEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Each session operation exists twice: the Async form settles a Promise and rejects on failure,
 * while the plain form invokes a Callback with true or false and only logs the reason.
 */
public class RNSZMNGWrapperModule extends ReactContextBaseJavaModule {

  private static final String LOGGER_TAG = "SZMNG";
  private static final String EXCEPTION_ERROR_TAG = "SZMNG_ERROR";
  /**
   * Static, so it is shared by every module instance in the process and survives a recreated
   * module. It is set by initializeSession and by a start call that finds the session already
   * active. Stop calls clear it, and so does teardown when it terminates an active session. Track
   * calls and getMultiIdentifier read it as the gate for "initIOLSession has already run".
   */
  private static boolean mWasSessionInitialized = false;

  @VisibleForTesting
  public static final String REACT_CLASS = "RNSZMNGWrapper";

  /**
   * IOLSession.init needs the host Application rather than the React context, so the package that
   * builds this module must pass one in. It runs on every construction of the module.
   */
  public RNSZMNGWrapperModule(ReactApplicationContext reactContext, Application originalApplication) {
    super(reactContext);
    IOLSession.init(originalApplication);
    Log.i(LOGGER_TAG, "SZMnG initialization");
  }

  @Override
  public void onCatalystInstanceDestroy() {
    // Only an active session is terminated. If it is already inactive, the flag is left as it
    // stands, so a later start may skip initIOLSession.
    IOLSession s = IOLSession.getSessionForType(IOLSessionType.SZM);
    if(s.isActive()) {
      s.terminateSession();
      mWasSessionInitialized = false;
    }
  }

  @Nullable
  @Override
  public Map<String, Object> getConstants() {
    // Exposes the privacy-setting and view-event-type strings plus the library version to
    // JavaScript as constants under fixed keys.
    final Map<String, Object> constants = new HashMap<>();
    constants.put("PRIVACYSETTING_LIN", IOLSessionPrivacySetting.LIN.toString());
    constants.put("PRIVACYSETTING_PIO", IOLSessionPrivacySetting.PIO.toString());
    constants.put("PRIVACYSETTING_ACK", IOLSessionPrivacySetting.ACK.toString());
    constants.put("IOLVIEWEEVENTTYPE_APPEARED", IOLViewEvent.IOLViewEventType.Appeared.toString());
    constants.put("IOLVIEWEEVENTTYPE_DISAPPEARED", IOLViewEvent.IOLViewEventType.Disappeared.toString());
    constants.put("IOLVIEWEEVENTTYPE_REFRESHED", IOLViewEvent.IOLViewEventType.Refreshed.toString());
    constants.put("version", IOLSession.getVersion());

    return constants;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @ReactMethod
  public void create() {}

  @ReactMethod
  public void startSessionAsync(@Nullable final ReadableMap params, final Promise promise) {
    // The whole body runs on the UI queue thread. The promise is settled from there, not from the
    // bridge thread that made the call.
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        IOLSession s = IOLSession.getSessionForType(IOLSessionType.SZM);
        if(!s.isActive()) {
          try {
            // A missing offerId stays null. initializeSession then returns false and the promise
            // is rejected rather than starting a session.
            final String offerId = params.hasKey("offerId") ? params.getString("offerId") : null;
            // Enum valueOf matches constant names exactly. "LIN" works, but "lin" or "XYZ" throws
            // IllegalArgumentException, which the catch below turns into a rejection. An absent
            // key falls back to LIN.
            final IOLSessionPrivacySetting privacySetting = params.hasKey("privacySetting") ?
                IOLSessionPrivacySetting.valueOf(params.getString("privacySetting")) : IOLSessionPrivacySetting.LIN;
            final Boolean allowADID = params.hasKey("allowADID") ? params.getBoolean("allowADID") : null;
            final Boolean enableDebugMode = params.hasKey("enableDebugMode") ? params.getBoolean("enableDebugMode") : null;

            // initializeSession must succeed before startSession is called. It runs initIOLSession
            // only when the flag is false, so a call made after an earlier init reuses the first
            // offerId.
            if(initializeSession(offerId, privacySetting, allowADID, enableDebugMode)) {
              s.startSession();
              promise.resolve(true);
            } else {
              promise.reject(EXCEPTION_ERROR_TAG, "Session initialization failed!");
            }
          } catch(IllegalArgumentException e) {
            Log.e(LOGGER_TAG, "Invalid parameter found!");

            promise.reject(
                EXCEPTION_ERROR_TAG,
                "Unknown offerId or privacy settings passed. (privacySettings = \"LIN\",\"ACK\" or \"PIO\")");
          }
        } else {
          Log.w(LOGGER_TAG, "Session already active.");
          // An already active session is reported as success and the flag is forced true. This
          // lets track calls proceed even though this call did no initialization.
          mWasSessionInitialized = true;
          promise.resolve(true);
        }
      }
    });
  }

  @ReactMethod
  public void startSession(@Nullable final ReadableMap params, final Callback resolveCb) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        // Same flow as startSessionAsync, except each failure invokes the callback with false. An
        // invalid parameter also logs the exception message.
        IOLSession s = IOLSession.getSessionForType(IOLSessionType.SZM);
        if(!s.isActive()){
          try{
            final String offerId = params.hasKey("offerId") ? params.getString("offerId") : null;
            final IOLSessionPrivacySetting privacySetting = params.hasKey("privacySetting") ?
                IOLSessionPrivacySetting.valueOf(params.getString("privacySetting")) : IOLSessionPrivacySetting.LIN;
            final Boolean allowADID = params.hasKey("allowADID") ? params.getBoolean("allowADID") : null;
            final Boolean enableDebugMode = params.hasKey("enableDebugMode") ? params.getBoolean("enableDebugMode") : null;

            if(initializeSession(offerId, privacySetting, allowADID, enableDebugMode)) {
              s.startSession();
              resolveCb.invoke(true);
            } else {
              Log.e(LOGGER_TAG, "Session initialization failed!");
              resolveCb.invoke(false);
            }
          } catch(IllegalArgumentException e) {
            Log.e(LOGGER_TAG, "Invalid parameter found! -> " + e.getMessage());
            resolveCb.invoke(false);
          }
        } else {
          Log.w(LOGGER_TAG, "Session already active.");
          mWasSessionInitialized = true;
          resolveCb.invoke(true);
        }
      }
    });
  }

  @ReactMethod
  public void stopSessionAsync(final Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        // The session is fetched twice. Each fetch goes through getSessionForType, so both refer
        // to whatever session the library returns for SZM.
        if(IOLSession.getSessionForType(IOLSessionType.SZM).isActive()) {
          IOLSession.getSessionForType(IOLSessionType.SZM).terminateSession();
          mWasSessionInitialized = false;
          promise.resolve(true);
        } else {
          Log.w(LOGGER_TAG, "Session already stopped.");
          // The flag is cleared in both branches and the promise always resolves true. Stopping an
          // inactive session therefore counts as success, and the next start will run
          // initIOLSession again.
          mWasSessionInitialized = false;
          promise.resolve(true);
        }
      }
    });
  }

  @ReactMethod
  public void stopSession(final Callback resolveCb) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        if(IOLSession.getSessionForType(IOLSessionType.SZM).isActive()) {
          IOLSession.getSessionForType(IOLSessionType.SZM).terminateSession();
          mWasSessionInitialized = false;
          resolveCb.invoke(true);
        } else {
          Log.e(LOGGER_TAG, "Session already stopped.");
          // As in the Async form, stopping is reported as success whether or not a session was
          // active.
          mWasSessionInitialized = false;
          resolveCb.invoke(true);
        }
      }
    });
  }

  @ReactMethod
  public void trackAsync(@Nullable final ReadableMap params, final Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        try {
          IOLSession s = IOLSession.getSessionForType(IOLSessionType.SZM);

          // Both conditions are needed. The flag proves initIOLSession ran, and isActive proves
          // startSession ran. For example, after teardown with an inactive session the flag can
          // still be true, but isActive blocks the event.
          if(mWasSessionInitialized && s.isActive()) {
            String category = params.hasKey("category") ? params.getString("category") : null;
            String comment = params.hasKey("comment") ? params.getString("comment") : null;
            // An absent type defaults to Appeared. An unknown name throws from valueOf and lands
            // in the catch below.
            IOLViewEvent.IOLViewEventType type = params.hasKey("type") ?
                IOLViewEvent.IOLViewEventType.valueOf(params.getString("type")) : IOLViewEvent.IOLViewEventType.Appeared;

            // Only category is checked: null or "" rejects. The comment may be absent, in which
            // case null is passed into the IOLViewEvent.
            if (category != null && category.length() > 0) {
              s.logEvent(new IOLViewEvent(type, category, comment));
              promise.resolve(true);
            } else {
              promise.reject(EXCEPTION_ERROR_TAG, "Expected two non-empty string argument.");
            }
          } else {
            promise.reject(
                EXCEPTION_ERROR_TAG,
                "Session is not initialized or active! Start session first or call startAndTrack instead!");
          }
        } catch(Exception e) {
          // Any exception in the block, including a bad type name, rejects with the exception
          // itself rather than a message string.
          promise.reject(EXCEPTION_ERROR_TAG, e);
        }
      }
    });
  }

  @ReactMethod
  public void track(@Nullable final ReadableMap params, final Callback resolveCb) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        try {
          IOLSession s = IOLSession.getSessionForType(IOLSessionType.SZM);

          // Same gate and parameter rules as trackAsync. Each failure path logs and invokes the
          // callback with false instead of rejecting.
          if(mWasSessionInitialized && s.isActive()) {
            String category = params.hasKey("category") ? params.getString("category") : null;
            String comment = params.hasKey("comment") ? params.getString("comment") : null;
            IOLViewEvent.IOLViewEventType type = params.hasKey("type") ?
                IOLViewEvent.IOLViewEventType.valueOf(params.getString("type")) : IOLViewEvent.IOLViewEventType.Appeared;

            if (category != null && category.length() > 0) {
              s.logEvent(new IOLViewEvent(type, category, comment));
              resolveCb.invoke(true);
            } else {
              Log.e(LOGGER_TAG, "Expected two non-empty string argument.");
              resolveCb.invoke(false);
            }
          } else {
            Log.e(LOGGER_TAG, "Session is not initialized or active! Start session first or call startAndTrack instead!");
            resolveCb.invoke(false);
          }
        } catch(Exception e) {
          Log.e(LOGGER_TAG, e.getMessage());
          resolveCb.invoke(false);
        }
      }
    });
  }

  @ReactMethod
  public void startAndTrackAsync(@Nullable final ReadableMap params, final Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        final IOLSession s = IOLSession.getSessionForType(IOLSessionType.SZM);

        // Initialization is attempted if either the flag is false or the session is inactive. When
        // the flag is true but the session is inactive, initializeSession skips initIOLSession and
        // only startSession runs.
        if(!mWasSessionInitialized || !s.isActive()) {
          try {
            final String offerId = params.hasKey("offerId") ? params.getString("offerId") : null;
            // The privacy setting is read from the key "privacyType" here, whereas startSession
            // and startSessionAsync read "privacySetting". The same parameter map can therefore
            // behave differently between the two calls.
            final IOLSessionPrivacySetting privacySetting = params.hasKey("privacyType") ?
                IOLSessionPrivacySetting.valueOf(params.getString("privacyType")) : IOLSessionPrivacySetting.LIN;
            final Boolean allowADID = params.hasKey("allowADID") ? params.getBoolean("allowADID") : null;
            final Boolean enableDebugMode = params.hasKey("enableDebugMode") ? params.getBoolean("enableDebugMode") : null;

            if(initializeSession(offerId, privacySetting, allowADID, enableDebugMode)) {
              s.startSession();
            } else {
              promise.reject(EXCEPTION_ERROR_TAG, "Session not initialised and/or offer ID is missing");
              // The return stops the event-logging step from running after the promise has already
              // been rejected.
              return;
            }
          } catch(IllegalArgumentException e) {
            promise.reject(
                EXCEPTION_ERROR_TAG,
                "Unknown offerId or privacy settings passed. (privacySettings = \"LIN\",\"ACK\" or \"PIO\")");
            return;
          }
        }

        // Checked again after the start step, because startSession is not proven here to make the
        // session active at once. If it is still inactive, no event is logged.
        if(s.isActive()) {
          try {
            String category = params.hasKey("category") ? params.getString("category") : null;
            String comment = params.hasKey("comment") ? params.getString("comment") : null;
            IOLViewEvent.IOLViewEventType type = params.hasKey("type") ?
                IOLViewEvent.IOLViewEventType.valueOf(params.getString("type")) : IOLViewEvent.IOLViewEventType.Appeared;

            if (category != null && category.length() > 0) {
              IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(new IOLViewEvent(type, category, comment));
              promise.resolve(true);
            } else {
              promise.reject(EXCEPTION_ERROR_TAG, "Expected two non-empty string argument.");
            }
          } catch(Exception e) {
            // Unlike trackAsync, this path rejects with only the exception's message.
            promise.reject(EXCEPTION_ERROR_TAG, e.getMessage());
          }
        } else {
          promise.reject(EXCEPTION_ERROR_TAG, "Session not initialised and/or offer ID is missing");
        }
      }
    });
  }

  @ReactMethod
  public void startAndTrack(@Nullable final ReadableMap params, final Callback resolveCb) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        final IOLSession s = IOLSession.getSessionForType(IOLSessionType.SZM);

        // Mirrors startAndTrackAsync step for step, with the same "privacyType" key. Each failure
        // logs and invokes the callback with false.
        if(!mWasSessionInitialized || !s.isActive()) {
          try {
            final String offerId = params.hasKey("offerId") ? params.getString("offerId") : null;
            final IOLSessionPrivacySetting privacySetting = params.hasKey("privacyType") ?
                IOLSessionPrivacySetting.valueOf(params.getString("privacyType")) : IOLSessionPrivacySetting.LIN;
            final Boolean allowADID = params.hasKey("allowADID") ? params.getBoolean("allowADID") : null;
            final Boolean enableDebugMode = params.hasKey("enableDebugMode") ? params.getBoolean("enableDebugMode") : null;

            if(initializeSession(offerId, privacySetting, allowADID, enableDebugMode)) {
              s.startSession();
            } else {
              Log.e(LOGGER_TAG, "Session not initialised and/or offer ID is missing");
              resolveCb.invoke(false);
              return;
            }
          } catch(IllegalArgumentException e) {
            Log.e(LOGGER_TAG, "Invalid parameter found! -> " + e.getMessage());
            resolveCb.invoke(false);
            return;
          }
        }

        if(s.isActive()) {
          try {
            String category = params.hasKey("category") ? params.getString("category") : null;
            String comment = params.hasKey("comment") ? params.getString("comment") : null;
            IOLViewEvent.IOLViewEventType type = params.hasKey("type") ?
                IOLViewEvent.IOLViewEventType.valueOf(params.getString("type")) : IOLViewEvent.IOLViewEventType.Appeared;

            if (category != null && category.length() > 0) {
              IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(new IOLViewEvent(type, category, comment));
              resolveCb.invoke(true);
            } else {
              Log.e(LOGGER_TAG, "Expected two non-empty string argument.");
              resolveCb.invoke(false);
            }
          } catch(Exception e) {
            Log.e(LOGGER_TAG, e.getMessage());
            resolveCb.invoke(false);
          }
        } else {
          Log.e(LOGGER_TAG, "Session not initialised and/or offer ID is missing");
          resolveCb.invoke(false);
        }
      }
    });
  }

  @ReactMethod
  public void getMultiIdentifierAsync(final Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        IOLSession s = IOLSession.getSessionForType(IOLSessionType.SZM);

        // Only the flag is checked, not isActive. The identifier can therefore be requested after
        // init even while the session is stopped.
        if(mWasSessionInitialized) {
          s.requestMultiIdentifier(new IOLSession.MultiIdentifierCallback() {
            @Override
            public void onMultiIdentifier(String mi) {
              // The promise is settled from inside the library's callback, after this Runnable has
              // returned, so it resolves at whatever point the library delivers the identifier.
              promise.resolve(mi);
            }
          });
        } else {
          Log.e(LOGGER_TAG, "MultiIdentifier not available. Session not initialized!");
          promise.reject(EXCEPTION_ERROR_TAG, "MultiIdentifier not ready yet");
        }
      }
    });
  }

  @ReactMethod
  public void getMultiIdentifier(final Callback resolveCb) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        IOLSession s = IOLSession.getSessionForType(IOLSessionType.SZM);

        if(mWasSessionInitialized) {
          s.requestMultiIdentifier(new IOLSession.MultiIdentifierCallback() {
            @Override
            public void onMultiIdentifier(String mi) {
              resolveCb.invoke(mi);
            }
          });
        } else {
          Log.e(LOGGER_TAG, "MultiIdentifier not available. Session not initialized!");
          // Cast so that a single null argument is passed rather than a null argument array
          resolveCb.invoke((String)null);
        }
      }
    });
  }


  /**
   * Returns true when offerId is non-empty, whether or not initialization ran this time. It
   * returns false when offerId is null or "", and also when any exception is thrown, which is
   * logged and swallowed. Example: offerId "abc" with the flag false runs initIOLSession and sets
   * the flag. A second call with "xyz" returns true without touching the session.
   */
  private Boolean initializeSession(final String offerId, final IOLSessionPrivacySetting privacySetting, final Boolean allowADID, final Boolean enableDebugMode) {
    try {
      if(offerId != null && !offerId.isEmpty()) {
        final IOLSession s = IOLSession.getSessionForType(IOLSessionType.SZM);
        // This guard keeps initIOLSession from running twice for one flag lifetime. Only a stop or
        // teardown resets the flag and allows a fresh init.
        if (!mWasSessionInitialized) {
          if(allowADID != null) {
            // A null allowADID leaves the library's device-ID setting as it was. Only an explicit
            // true or false changes it.
            IOLSession.setDeviceIDsEnabled(allowADID);
          }

          // A missing enableDebugMode is treated as false. The Boolean is unboxed here, so it must
          // be resolved to a primitive first.
          s.initIOLSession(offerId, (enableDebugMode == null ? false : enableDebugMode), privacySetting);
          mWasSessionInitialized = true;
        }

        return true;
      }

      // Reached only for a null or empty offerId. The exception path logs its own message instead.
      Log.e(LOGGER_TAG, "OfferId found empty!");
    } catch(Exception e) {
      Log.e(LOGGER_TAG, e.getMessage());
    }

    return false;
  }
}
