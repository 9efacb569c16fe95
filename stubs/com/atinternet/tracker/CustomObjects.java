/* Stand-in for the AT Internet tracker SDK, which no registry here serves. */
package com.atinternet.tracker;

import org.json.JSONObject;

import java.util.Map;

public class CustomObjects {
  private final TrackedObject owner;

  CustomObjects(TrackedObject owner) {
    this.owner = owner;
  }

  public void add(Map<String, Object> customObject) {
    owner.set("customObject", new JSONObject(customObject));
  }
}
