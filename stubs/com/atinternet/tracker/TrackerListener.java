/* Stand-in for the AT Internet tracker SDK, which no registry here serves. */
package com.atinternet.tracker;

public interface TrackerListener {
  enum HitStatus { Failed, Success }

  void saveDidEnd(String message);

  void sendDidEnd(HitStatus status, String message);

  void buildDidEnd(HitStatus status, String message);

  void errorDidOccur(String message);

  void trackerNeedsFirstLaunchApproval(String message);

  void warningDidOccur(String message);

  void didCallPartner(String message);
}
