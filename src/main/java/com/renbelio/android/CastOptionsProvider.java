/*
 * Supplies the Google Cast framework with CastOptions naming the receiver application, plugging
 * into the React Native Google Cast options provider.
 */
package com.renbelio.android;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.reactnative.googlecast.GoogleCastOptionsProvider;

public class CastOptionsProvider extends GoogleCastOptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
            .setReceiverApplicationId("CAST_RECEIVER_APP_ID")
            .build();
    }
}
