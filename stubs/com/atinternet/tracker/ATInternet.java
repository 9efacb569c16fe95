/* Stand-in for the AT Internet tracker SDK, which no registry here serves: the entry point. */
package com.atinternet.tracker;

import android.content.Context;
import android.content.SharedPreferences;

public class ATInternet {
  private static final ATInternet INSTANCE = new ATInternet();
  private static final String OPT_OUT_KEY = "optOut";

  private Tracker defaultTracker;

  public static ATInternet getInstance() {
    return INSTANCE;
  }

  public synchronized Tracker getDefaultTracker() {
    if (defaultTracker == null) {
      defaultTracker = new Tracker();
    }
    return defaultTracker;
  }

  public static void optOut(Context context, boolean enabled) {
    preferences(context).edit().putBoolean(OPT_OUT_KEY, enabled).apply();
  }

  public static boolean optOutEnabled(Context context) {
    return preferences(context).getBoolean(OPT_OUT_KEY, false);
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("ATInternet", Context.MODE_PRIVATE);
  }
}
