/* Stand-in for the AT Internet tracker SDK, which no registry here serves. */
package com.atinternet.tracker;

public class Screen extends TrackedObject {
  Screen(String name, String chapter1, String chapter2, String chapter3) {
    super("screen");
    setNameAndChapters(name, chapter1, chapter2, chapter3);
  }

  public void setLevel2(int level2) {
    set("level2", level2);
  }

  public void setIsBasketScreen(boolean isBasketScreen) {
    set("basket", isBasketScreen);
  }

  public CustomObjects CustomObjects() {
    return new CustomObjects(this);
  }

  public CustomVars CustomVars() {
    return new CustomVars(this);
  }
}
