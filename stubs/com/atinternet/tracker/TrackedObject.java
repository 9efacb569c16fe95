/* Stand-in for the AT Internet tracker SDK, which no registry here serves: a screen, gesture or MV test
 * queued on its tracker, holding the hit parameters set on it. */
package com.atinternet.tracker;

import android.net.Uri;

public abstract class TrackedObject {
  final StringBuilder parameters = new StringBuilder();

  TrackedObject(String type) {
    set("type", type);
  }

  /** Adds key=value to the hit, or nothing when value is null. */
  void set(String key, Object value) {
    if (value != null) {
      parameters.append('&').append(Uri.encode(key)).append('=').append(Uri.encode(String.valueOf(value)));
    }
  }

  void setNameAndChapters(String name, String chapter1, String chapter2, String chapter3) {
    set("name", name);
    set("chapter1", chapter1);
    set("chapter2", chapter2);
    set("chapter3", chapter3);
  }
}
