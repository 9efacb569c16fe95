/* Stand-in for the AT Internet tracker SDK, which no registry here serves. */
package com.atinternet.tracker;

public interface UserIdCallback {
  void receiveUserId(String userId);
}
