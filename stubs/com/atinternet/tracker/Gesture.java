/* Stand-in for the AT Internet tracker SDK, which no registry here serves. */
package com.atinternet.tracker;

public class Gesture extends TrackedObject {
  public enum Action { Download, Exit, InternalSearch, Navigate, Touch }

  Gesture(String name, String chapter1, String chapter2, String chapter3) {
    super("gesture");
    setNameAndChapters(name, chapter1, chapter2, chapter3);
  }

  public void setAction(Action action) {
    set("action", action);
  }

  public void setLevel2(int level2) {
    set("level2", level2);
  }

  public CustomObjects CustomObjects() {
    return new CustomObjects(this);
  }
}
