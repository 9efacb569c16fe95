/* Stand-in for the INFOnline measurement library, which no registry here serves. */
package de.infonline.lib;

public class IOLViewEvent {
  public enum IOLViewEventType { Appeared, Disappeared, Refreshed }

  private final IOLViewEventType type;
  private final String category;
  private final String comment;

  public IOLViewEvent(IOLViewEventType type, String category, String comment) {
    this.type = type;
    this.category = category;
    this.comment = comment;
  }

  @Override
  public String toString() {
    return "type=" + type + " category=" + category + " comment=" + comment;
  }
}
