/* Stand-in for the AT Internet tracker SDK, which no registry here serves: keeps the configuration and the
 * user ids, queues the objects added to it and turns each into a hit on dispatch(). There is no
 * collect server here, so a hit goes to the listener and the log, never over the network. */
package com.atinternet.tracker;

import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Tracker {
  private static final String TAG = "ATTracker";

  public enum IdentifierType { UUID, androidId, advertisingId }

  public enum OfflineMode { required, never, always }

  private final Map<String, Object> config = new HashMap<>();
  private final Map<String, String> userIds = new HashMap<>();
  private final List<TrackedObject> queue = new ArrayList<>();
  private TrackerListener listener;

  public void setListener(TrackerListener listener) {
    this.listener = listener;
  }

  public void setConfig(String key, Object value, SetConfigCallback callback) {
    config.put(key, value);
    callback.setConfigEnd();
  }

  /** With override false the keys of conf are merged, with true conf replaces the configuration. */
  public void setConfig(Map<String, Object> conf, SetConfigCallback callback, boolean override) {
    if (override) {
      config.clear();
    }
    config.putAll(conf);
    callback.setConfigEnd();
  }

  public Screens Screens() {
    return new Screens();
  }

  public Gestures Gestures() {
    return new Gestures();
  }

  public MvTestings MvTestings() {
    return new MvTestings();
  }

  public class Screens {
    public Screen add(String name, String chapter1, String chapter2, String chapter3) {
      return queued(new Screen(name, chapter1, chapter2, chapter3));
    }
  }

  public class Gestures {
    public Gesture add(String name, String chapter1, String chapter2, String chapter3) {
      return queued(new Gesture(name, chapter1, chapter2, chapter3));
    }
  }

  public class MvTestings {
    public MvTesting add(String test, int waveId, String creation) {
      return queued(new MvTesting(test, waveId, creation));
    }
  }

  private <T extends TrackedObject> T queued(T object) {
    queue.add(object);
    return object;
  }

  public void dispatch() {
    String collect = (Boolean.TRUE.equals(config.get("secure")) ? "https://" : "http://")
        + config.get("log") + "." + config.get("domain") + config.get("pixelPath");
    for (TrackedObject object : queue) {
      String hit = collect + "?s=" + config.get("site") + object.parameters;
      Log.i(TAG, hit);
      if (listener != null) {
        listener.buildDidEnd(TrackerListener.HitStatus.Success, hit);
        listener.sendDidEnd(TrackerListener.HitStatus.Success, hit);
      }
    }
    queue.clear();
  }

  /** The identifier type is set as the enum by setUserId and as its name by configure. */
  public void getUserId(UserIdCallback callback) {
    String type = String.valueOf(config.getOrDefault("identifier", IdentifierType.UUID));
    String userId = userIds.computeIfAbsent(type, t -> UUID.randomUUID().toString());
    if (Boolean.TRUE.equals(config.get("hashUserId"))) {
      try {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(userId.getBytes(StandardCharsets.UTF_8));
        userId = String.format("%064x", new BigInteger(1, digest));
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    }
    callback.receiveUserId(userId);
  }
}
