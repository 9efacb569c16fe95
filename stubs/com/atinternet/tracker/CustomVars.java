/* Stand-in for the AT Internet tracker SDK, which no registry here serves. */
package com.atinternet.tracker;

public class CustomVars {
  private final TrackedObject owner;

  CustomVars(TrackedObject owner) {
    this.owner = owner;
  }

  public void add(int varId, String value, CustomVar.CustomVarType type) {
    owner.set("customVar." + type + "." + varId, value);
  }
}
