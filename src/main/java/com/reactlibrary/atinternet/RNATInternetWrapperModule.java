/*
 * Exposes the AT Internet analytics tracker to React Native JavaScript, covering configuration,
 * opt-out, user identifier, screen, gesture and MV-testing hits. Each bridge method posts its work
 * through runOnUiQueueThread, fetches the library's default tracker there, and reads optional keys
 * from the JS map with fixed defaults. It then builds the hit and dispatches it unless the map
 * sets dispatch to false. Results go back through a Callback or a Promise, and getConstants
 * publishes the key and enum strings that JS must send back. The module registers itself as
 * tracker listener in initialize, but every listener method body is empty.
 */
package com.reactlibrary.atinternet;

import android.util.Log;

import androidx.annotation.Nullable;

import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.CustomObjects;
import com.atinternet.tracker.CustomVar;
import com.atinternet.tracker.CustomVars;
import com.atinternet.tracker.Gesture;
import com.atinternet.tracker.MvTesting;
import com.atinternet.tracker.Screen;
import com.atinternet.tracker.SetConfigCallback;
import com.atinternet.tracker.Tracker;
import com.atinternet.tracker.TrackerListener;
import com.atinternet.tracker.UserIdCallback;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class RNATInternetWrapperModule extends ReactContextBaseJavaModule implements TrackerListener {
  /**
   * Returned by getName, so JavaScript reaches this module under this name.
   */
  @VisibleForTesting
  public static final String REACT_CLASS = "RNATInternetWrapper";

  /**
   * Tag for every failure log; successful config callbacks log under LOGGER_TAG instead.
   */
  private static final String EXCEPTION_ERROR_TAG = "ATINTERNET_ERROR";
  private static final String LOGGER_TAG = "ATINTERNET";

  public RNATInternetWrapperModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Nonnull
  @Override
  public String getName() {
    return REACT_CLASS;
  }

  /**
   * Runs once the React context is set up, before any bridge call, so the listener is attached to
   * the same default tracker the methods below use.
   */
  @Override
  public void initialize() {
    try {
      ATInternet.getInstance().getDefaultTracker().setListener(this);
    } catch (Exception e) {
      // Failures are only logged so that module setup never throws into React Native.
      Log.e(EXCEPTION_ERROR_TAG, e.getMessage());
    }
  }

  @Nullable
  @Override
  public Map<String, Object> getConstants() {
    // Maps each JS-facing constant to the literal key configure reads, so JS can write config maps
    // without hard-coded strings.
    Map<String, Object> constants = new HashMap<>();

    constants.put("CONFIGKEY_CAMPAIGN_LAST_PERSISTENCE", "campaignLastPersistence");
    constants.put("CONFIGKEY_CAMPAIGN_LIFETIME", "campaignLifetime");
    constants.put("CONFIGKEY_COLLECT_DOMAIN", "collectDomain");
    constants.put("CONFIGKEY_DOMAIN", "domain");
    constants.put("CONFIGKEY_ENABLE_CRASH_DETECTION", "enableCrashDetection");
    constants.put("CONFIGKEY_HASH_USER_ID", "hashUserId");
    constants.put("CONFIGKEY_IDENTIFIER", "identifier");
    constants.put("CONFIGKEY_IGNORE_LIMITED_AD_TRACKING", "ignoreLimitedAdTracking");
    constants.put("CONFIGKEY_LOG", "log");
    constants.put("CONFIGKEY_LOG_SSL", "logSSL");
    // The JS name says offline mode but the value is "storage", which is the key configure parses
    // as a Tracker.OfflineMode.
    constants.put("CONFIGKEY_OFFLINE_MODE", "storage");
    constants.put("CONFIGKEY_PERSIST_IDENTIFIED_VISITOR", "persistIdentifiedVisitor");
    constants.put("CONFIGKEY_PIXEL_PATH", "pixelPath");
    constants.put("CONFIGKEY_PLUGINS", "plugins");
    constants.put("CONFIGKEY_SECURE", "secure");
    constants.put("CONFIGKEY_SEND_HIT_WHEN_OPT_OUT", "sendHitWhenOptOut");
    constants.put("CONFIGKEY_SESSION_BACKGROUND_DURATION", "sessionBackgroundDuration");
    constants.put("CONFIGKEY_SITE", "site");
    // These three keys have no branch in configure, so passing them on Android changes nothing.
    constants.put("CONFIGKEY_ENABLE_BACKGROUND_TASK", "___only___ios___ENABLE_BACKGROUND_TASK");
    constants.put("CONFIGKEY_SEND_ON_APPLICATION_STATE", "___only___ios___SEND_ON_APPLICATION_STATE");
    constants.put("CONFIGKEY_DOWNLOAD_SOURCE", "___only___ios___DOWNLOAD_SOURCE");

    // These enum strings are what setUserId and configure's identifier key parse back with
    // valueOf.
    constants.put("USERIDENTIFIER_UUID", Tracker.IdentifierType.UUID.toString());
    constants.put("USERIDENTIFIER_PHONEID", Tracker.IdentifierType.androidId.toString());
    constants.put("USERIDENTIFIER_ADID", Tracker.IdentifierType.advertisingId.toString());

    // Values JS should put under the storage key in configure.
    constants.put("STORAGE_REQUIRED", Tracker.OfflineMode.required.toString());
    constants.put("STORAGE_NEVER", Tracker.OfflineMode.never.toString());
    constants.put("STORAGE_ALWAYS", Tracker.OfflineMode.always.toString());

    // Values for the action key of doGesture, which parses them with Gesture.Action.valueOf.
    constants.put("GESTURE_DOWNLOAD", Gesture.Action.Download.toString());
    constants.put("GESTURE_EXIT", Gesture.Action.Exit.toString());
    constants.put("GESTURE_INTERNALSEARCH", Gesture.Action.InternalSearch.toString());
    constants.put("GESTURE_NAVIGATE", Gesture.Action.Navigate.toString());
    constants.put("GESTURE_TOUCH", Gesture.Action.Touch.toString());

    // Values for customVarType in each CustomVars entry read by handleCustomVars.
    constants.put("CUSTOMVARTYPE_APP", CustomVar.CustomVarType.App.toString());
    constants.put("CUSTOMVARTYPE_SCREEN", CustomVar.CustomVarType.Screen.toString());

    // Hard-coded string reported to JS; it is not read from the tracker library.
    constants.put("version", "2.12.0");

    return constants;
  }

  @ReactMethod
  public void optOut(final boolean value) {
    // Every bridge method hops to the UI queue thread, so calls from JS run there one after
    // another rather than on the JS thread.
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        if (value) {
          ATInternet.optOut(getReactApplicationContext(), true);
        } else {
          ATInternet.optOut(getReactApplicationContext(), false);
        }
      }
    });
  }

  @ReactMethod
  public void getOptOut(final Callback onResult) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        // The Callback is invoked once with the current opt-out boolean read from the library.
        onResult.invoke(ATInternet.optOutEnabled(getReactApplicationContext()));
      }
    });
  }

  @ReactMethod
  public void getOptOutAsync(final Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        // Promise twin of getOptOut; it always resolves and has no reject path.
        promise.resolve(ATInternet.optOutEnabled(getReactApplicationContext()));
      }
    });
  }

  @ReactMethod
  public void setUserId(final String idType) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        try {
          // An unknown name throws IllegalArgumentException and a null one throws
          // NullPointerException; both are caught below, so a bad idType only logs.
          Tracker.IdentifierType identifierType = Tracker.IdentifierType.valueOf(idType);
          // Unlike configure, this passes the enum object itself, not its string, under the single
          // identifier key.
          ATInternet.getInstance().getDefaultTracker().setConfig("identifier", identifierType, new SetConfigCallback() {
            @Override
            public void setConfigEnd() {
              Log.d(LOGGER_TAG, "User identifier is now set");
            }
          });
        } catch (Exception e) {
          Log.e(EXCEPTION_ERROR_TAG, "Unable to set user identifier", e);
        }
      }
    });
  }

  @ReactMethod
  public void doMvTesting(@Nullable final ReadableMap params) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        try {
          Tracker defaultTracker = ATInternet.getInstance().getDefaultTracker();

          // Missing keys default to an empty test, waveId -1, an empty creation and dispatch true;
          // a null params map throws here and is only logged by the catch.
          String test = params.hasKey("test") ? params.getString("test") : "";
          int waveId = params.hasKey("waveId") ? params.getInt("waveId") : -1;
          String creation = params.hasKey("creation") ? params.getString("creation") : "";
          ReadableMap variables = params.hasKey("variables") ? params.getMap("variables") : null;
          boolean dispatch = params.hasKey("dispatch") ? params.getBoolean("dispatch") : true;

          MvTesting mvTesting = defaultTracker.MvTestings().add(test, waveId, creation);
          if (variables != null) {
            ReadableMapKeySetIterator iterator = variables.keySetIterator();
            while (iterator.hasNextKey()) {
              String key = iterator.nextKey();
              // Non-string variable values are logged and leave value null.
              String value = null;
              ReadableType readableType = variables.getType(key);
              switch (readableType) {
                case String:
                  value = variables.getString(key);
                  break;
                default:
                  Log.e(EXCEPTION_ERROR_TAG, "Could not handle MVTesting Variable with key " + key + ". Unexpected type: " + readableType);
                  break;
              }

              // skip only entries whose key and value are both empty
              if (!key.isEmpty() || (value != null && !value.isEmpty())) {
                // Because the check keeps any non-empty key, a non-string entry such as {"color":
                // 3} is still added as key color with a null value.
                mvTesting.Variables().add(key, value);
              }
            }
          }

          if (dispatch) {
            // Dispatch sends what has been queued on the tracker; passing dispatch false leaves
            // the hit queued for a later dispatch.
            defaultTracker.dispatch();
          }
        } catch (Exception e) {
          Log.e(EXCEPTION_ERROR_TAG, "Error while try to call mvTesting", e);
        }
      }
    });
  }

  @ReactMethod
  public void doScreen(@Nullable final ReadableMap params) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        try {
          Tracker defaultTracker = ATInternet.getInstance().getDefaultTracker();

          // Only name gets a non-null default; chapters, level2 and the basket flag stay null and
          // are applied only when present.
          String name = params.hasKey("name") ? params.getString("name") : "";
          String chapter1 = params.hasKey("chapter1") ? params.getString("chapter1") : null;
          String chapter2 = params.hasKey("chapter2") ? params.getString("chapter2") : null;
          String chapter3 = params.hasKey("chapter3") ? params.getString("chapter3") : null;
          Integer level2 = params.hasKey("level2") ? params.getInt("level2") : null;
          Boolean isBasketScreen = params.hasKey("isBasketScreen") ? params.getBoolean("isBasketScreen") : null;
          // True when the key is absent; false only when dispatch is present and false.
          boolean dispatch = (!params.hasKey("dispatch") || params.getBoolean("dispatch"));

          Screen screen = defaultTracker.Screens().add(name, chapter1, chapter2, chapter3);
          if (level2 != null) {
            screen.setLevel2(level2);
          }

          if (isBasketScreen != null) {
            screen.setIsBasketScreen(isBasketScreen);
          }

          // Custom objects and vars come from the same params map, under the CustomObjects and
          // CustomVars keys.
          handleCustomObjects(screen.CustomObjects(), params);
          handleCustomVars(screen.CustomVars(), params);

          if (dispatch) {
            defaultTracker.dispatch();
          }
        } catch (Exception e) {
          Log.e(EXCEPTION_ERROR_TAG, "Error while try to call mvTesting", e);
        }
      }
    });
  }

  @ReactMethod
  public void doGesture(@Nullable final ReadableMap params) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        try {
          Tracker defaultTracker = ATInternet.getInstance().getDefaultTracker();

          // Same key defaults as doScreen; gestures take custom objects but no custom vars.
          String name = params.hasKey("name") ? params.getString("name") : "";
          String chapter1 = params.hasKey("chapter1") ? params.getString("chapter1") : null;
          String chapter2 = params.hasKey("chapter2") ? params.getString("chapter2") : null;
          String chapter3 = params.hasKey("chapter3") ? params.getString("chapter3") : null;
          String action = params.hasKey("action") ? params.getString("action") : null;
          Integer level2 = params.hasKey("level2") ? params.getInt("level2") : null;
          boolean dispatch = (!params.hasKey("dispatch") || params.getBoolean("dispatch"));

          // The action is parsed before the gesture is added, so an unknown action throws before
          // anything is queued, and the dispatch below is then skipped.
          Gesture.Action gestureAction = action != null ? Gesture.Action.valueOf(action) : null;
          Gesture gesture = defaultTracker.Gestures().add(name, chapter1, chapter2, chapter3);
          if (gestureAction != null) {
            gesture.setAction(gestureAction);
          }

          if (level2 != null) {
            gesture.setLevel2(level2);
          }

          handleCustomObjects(gesture.CustomObjects(), params);

          if (dispatch) {
            defaultTracker.dispatch();
          }
        } catch (Exception e) {
          Log.e(EXCEPTION_ERROR_TAG, "Error while try to call mvTesting", e);
        }
      }
    });
  }

  @ReactMethod
  public void configure(final ReadableMap params) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        try {
          if (params == null) {
            Log.e(EXCEPTION_ERROR_TAG, "Configuration params found empty");
            return;
          }

          Tracker defaultTracker = ATInternet.getInstance().getDefaultTracker();
          // Only keys present in params are copied, so absent settings are not sent to setConfig.
          Map<String, Object> conf = new HashMap<>();

          if (params.hasKey("domain")) {
            conf.put("domain", params.getString("domain"));
          }

          if (params.hasKey("collectDomain")) {
            conf.put("collectDomain", params.getString("collectDomain"));
          }

          if (params.hasKey("log")) {
            conf.put("log", params.getString("log"));
          }

          if (params.hasKey("logSSL")) {
            conf.put("logSSL", params.getString("logSSL"));
          }

          if (params.hasKey("site")) {
            // A wrong JS type here (for example a string site) makes getInt throw into the outer
            // catch, which abandons the whole configuration; storage and identifier below have
            // their own try so only that key is dropped.
            conf.put("site", params.getInt("site"));
          }

          if (params.hasKey("secure")) {
            conf.put("secure", params.getBoolean("secure"));
          }

          if (params.hasKey("hashUserId")) {
            conf.put("hashUserId", params.getBoolean("hashUserId"));
          }

          if (params.hasKey("storage")) {
            try {
              // For example storage "always" parses and is stored as its string, while "foo" is
              // logged and omitted and the remaining keys are still applied.
              Tracker.OfflineMode offlineMode = Tracker.OfflineMode.valueOf(params.getString("storage"));
              conf.put("storage", offlineMode.toString());
            } catch (Exception e) {
              Log.e(EXCEPTION_ERROR_TAG, "Unable to parse configuration", e);
            }
          }

          if (params.hasKey("pixelPath")) {
            conf.put("pixelPath", params.getString("pixelPath"));
          }

          if (params.hasKey("plugins")) {
            conf.put("plugins", params.getString("plugins"));
          }

          if (params.hasKey("identifier")) {
            try {
              Tracker.IdentifierType identifierType = Tracker.IdentifierType.valueOf(params.getString("identifier"));
              conf.put("identifier", identifierType.toString());
            } catch (Exception e) {
              Log.e(EXCEPTION_ERROR_TAG, "Unable to parse configuration", e);
            }
          }

          if (params.hasKey("persistIdentifiedVisitor")) {
            conf.put("persistIdentifiedVisitor", params.getBoolean("persistIdentifiedVisitor"));
          }

          if (params.hasKey("enableCrashDetection")) {
            conf.put("enableCrashDetection", params.getBoolean("enableCrashDetection"));
          }

          if (params.hasKey("campaignLastPersistence")) {
            conf.put("campaignLastPersistence", params.getBoolean("campaignLastPersistence"));
          }

          if (params.hasKey("campaignLifetime")) {
            conf.put("campaignLifetime", params.getInt("campaignLifetime"));
          }

          if (params.hasKey("sessionBackgroundDuration")) {
            conf.put("sessionBackgroundDuration", params.getInt("sessionBackgroundDuration"));
          }

          if (params.hasKey("sendHitWhenOptOut")) {
            conf.put("sendHitWhenOptOut", params.getBoolean("sendHitWhenOptOut"));
          }

          if (params.hasKey("ignoreLimitedAdTracking")) {
            conf.put("ignoreLimitedAdTracking", params.getBoolean("ignoreLimitedAdTracking"));
          }

          // Skips setConfig when no recognised key was given, for example a map holding only
          // iOS-only keys.
          if (!conf.isEmpty()) {
            defaultTracker.setConfig(conf, new SetConfigCallback() {
              @Override
              public void setConfigEnd() {
                Log.i(LOGGER_TAG, "Configuration is now set");
              }
            }, false);
          }
        } catch (Exception e) {
          Log.e(EXCEPTION_ERROR_TAG, "Error while try to call configure", e);
        }
      }
    });
  }

  @ReactMethod
  public void getUserId(final Callback onResult) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        // The id arrives asynchronously through UserIdCallback; onResult is invoked from there,
        // once per receiveUserId call.
        ATInternet.getInstance().getDefaultTracker().getUserId(new UserIdCallback() {
          @Override
          public void receiveUserId(String userId) {
            onResult.invoke(userId);
          }
        });
      }
    });
  }

  @ReactMethod
  public void getUserIdAsync(final Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        ATInternet.getInstance().getDefaultTracker().getUserId(new UserIdCallback() {
          @Override
          public void receiveUserId(String userId) {
            // Promise twin of getUserId; it only resolves, never rejects.
            promise.resolve(userId);
          }
        });
      }
    });
  }

  /**
   * Tracker events reach these listener methods but are not forwarded to JavaScript.
   */
  @Override
  public void saveDidEnd(String message) {
  }

  @Override
  public void sendDidEnd(HitStatus status, String message) {
  }

  @Override
  public void buildDidEnd(HitStatus status, String message) {
  }

  @Override
  public void errorDidOccur(String message) {
  }

  @Override
  public void trackerNeedsFirstLaunchApproval(String message) {
  }

  @Override
  public void warningDidOccur(String message) {
  }

  @Override
  public void didCallPartner(String message) {
  }

  /**
   * Accepts CustomObjects only as a map, converts it with toHashMap and adds it as one custom
   * object; any other type is logged and ignored.
   */
  private void handleCustomObjects(CustomObjects customObjectsTracker, @Nullable ReadableMap params) {
    if (customObjectsTracker == null || params == null) {
      return;
    }

    if (params.hasKey("CustomObjects")) {
      ReadableType readableType = params.getType("CustomObjects");
      switch (readableType) {
        case Map:
          ReadableMap objectsMap = params.getMap("CustomObjects");
          if (objectsMap != null) {
            customObjectsTracker.add(objectsMap.toHashMap());
          }
          break;
        default:
          Log.e(EXCEPTION_ERROR_TAG, "Unexpected CustomObjects content found. Should be a map.");
          break;
      }
    }
  }

  /**
   * Reads CustomVars as an array of maps with varId, value and optional customVarType, which
   * defaults to App; entries lacking varId or value are skipped, so
   * [{varId:1,value:"a"},{varId:2}] adds only var 1 as App.
   */
  private void handleCustomVars(CustomVars customVars, @Nullable  ReadableMap params) {
    if (customVars == null || params == null) {
      return;
    }

    if (params.hasKey("CustomVars")) {
      ReadableArray vars = params.getType("CustomVars") == ReadableType.Array ? params.getArray("CustomVars") : null;
      if (vars != null) {
        for (int j = 0; j < vars.size(); j++) {
          ReadableMap nextVar = vars.getMap(j);

          Integer varId = nextVar.hasKey("varId") ? nextVar.getInt("varId") : null;
          String value = nextVar.hasKey("value") ? nextVar.getString("value") : null;
          // An unknown customVarType makes valueOf throw out of this helper into the caller's
          // catch, so later vars and the dispatch are skipped.
          CustomVar.CustomVarType type = nextVar.hasKey("customVarType") ? CustomVar.CustomVarType.valueOf(nextVar.getString("customVarType")) : CustomVar.CustomVarType.App;

          if (varId != null && value != null) {
            customVars.add(varId, value, type);
          }
        }
      } else {
        Log.e(EXCEPTION_ERROR_TAG, "Unexpected CustomVars content found. Should be of type Array");
      }
    }
  }
}
