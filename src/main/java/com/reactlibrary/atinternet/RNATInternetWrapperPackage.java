/*
 * Each createNativeModules call builds a fresh RNATInternetWrapperModule bound to the context
 * passed in, so a host that asks twice gets two separate module instances.
 */
package com.reactlibrary.atinternet;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Hands the React Native host the AT Internet module; it has no view managers.
 */
public class RNATInternetWrapperPackage implements ReactPackage {
  @Nonnull
  @Override
  public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
    // The explicit type argument makes this a List<NativeModule> rather than a list of the
    // module's own class, which the interface's return type requires.
    return Collections.<NativeModule>singletonList(new RNATInternetWrapperModule(reactContext));
  }

  @Nonnull
  @Override
  public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
