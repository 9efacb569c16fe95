/* Stand-in for the Google Cast framework's OptionsProvider, which no registry here serves. */
package com.google.android.gms.cast.framework;

import android.content.Context;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);
}
