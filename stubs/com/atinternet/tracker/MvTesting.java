/* Stand-in for the AT Internet tracker SDK, which no registry here serves. */
package com.atinternet.tracker;

public class MvTesting extends TrackedObject {
  MvTesting(String test, int waveId, String creation) {
    super("mvtesting");
    set("test", test);
    set("waveId", waveId);
    set("creation", creation);
  }

  public Variables Variables() {
    return new Variables();
  }

  public class Variables {
    /** A null value is kept as an empty one. */
    public void add(String variable, String value) {
      set("variable." + variable, value == null ? "" : value);
    }
  }
}
