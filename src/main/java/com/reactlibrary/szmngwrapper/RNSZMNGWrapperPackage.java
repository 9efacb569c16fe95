package com.reactlibrary.szmngwrapper;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands the React Native host the INFOnline SZM module, built with the app's Application; it has
 * no view managers.
 */
public class RNSZMNGWrapperPackage implements ReactPackage {
  private final Application application;

  public RNSZMNGWrapperPackage(Application application) {
    this.application = application;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.<NativeModule>singletonList(new RNSZMNGWrapperModule(reactContext, application));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
