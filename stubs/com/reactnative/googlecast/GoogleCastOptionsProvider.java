/* Stand-in for react-native-google-cast's GoogleCastOptionsProvider, which needs the Cast SDK. */
package com.reactnative.googlecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

public class GoogleCastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder().build();
    }
}
