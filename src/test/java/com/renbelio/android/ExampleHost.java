/*
 * Runs the two wrapper packages under Robolectric as a host would. It loads the Cast options
 * provider named in the manifest metadata, builds a ReactApplicationContext with real queues, and
 * creates and initialises each package's modules. It then replays a file of JSON call lines
 * against those modules, printing what each one answered, and invalidates every module at the end.
 * The module tests reuse castOptionsProvider, startModules and call. call and fromJson turn each
 * line into a reflective @ReactMethod invocation whose arguments have the shapes the bridge would
 * give.
 */
package com.renbelio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.reactlibrary.atinternet.RNATInternetWrapperPackage;
import com.reactlibrary.szmngwrapper.RNSZMNGWrapperPackage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the part of the hosts that can't run here: the Cast framework reads the app's provider,
 * and the React Native bridge creates the modules and makes the JavaScript calls of -Dcalls.
 * Run with: mvn -q test -Dtest=ExampleHost -Dcalls=example/calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  /**
   * The meta-data key whose value is the provider's class name; castOptionsProvider reads it from
   * the application's manifest.
   */
  static final String CAST_OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

  @Test
  public void run() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    // Robolectric's captured android.util.Log output goes to stdout, so the hits and session
    // events logged during a call print between its "> " and "< " lines.
    ShadowLog.stream = System.out;
    System.out.println("Cast receiver application id: " + castOptionsProvider(application).getCastOptions(application).getReceiverApplicationId());

    Map<String, NativeModule> modules = startModules(application);
    for (NativeModule module : modules.values()) {
      // getConstants is read through BaseJavaModule; a module that does not extend it would throw
      // ClassCastException here.
      System.out.println(module.getName() + " constants: " + ((BaseJavaModule) module).getConstants());
    }
    // Each non-blank line is a JSON array of module name, method name, then the JavaScript
    // arguments; for example, ["RNSZMNGWrapper","track",{"category":"home"}] calls track with one
    // map.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (!line.trim().isEmpty()) {
        JSONArray call = new JSONArray(line);
        // A line with fewer than two elements gives a negative array size and throws.
        Object[] args = new Object[call.length() - 2];
        for (int i = 0; i < args.length; i++) {
          args[i] = fromJson(call.get(i + 2));
        }
        System.out.println("> " + line);
        // An unknown module name gives null from the map, and call then fails on that null.
        List<Object> answers = call(modules.get(call.getString(0)), call.getString(1), args);
        System.out.println("< " + answers);
      }
    }
    // Invalidation runs after all lines, as at bridge teardown; for the SZM module this ends a
    // running session.
    System.out.println("> invalidate");
    for (NativeModule module : modules.values()) {
      module.invalidate();
    }
  }

  /** The Cast framework's part: creates the provider that the manifest names. */
  static OptionsProvider castOptionsProvider(Application application) throws Exception {
    String name = application.getPackageManager()
        .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA)
        .metaData.getString(CAST_OPTIONS_PROVIDER);
    // The named class needs a no-argument constructor that can be reached; a missing metadata
    // entry gives a null name, and Class.forName then throws.
    return (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
  }

  /** The bridge's part: a context with React Native's own queues, and each package's modules, initialised. */
  static Map<String, NativeModule> startModules(Application application) {
    ReactApplicationContext context = new ReactApplicationContext(application);
    // The context gets React Native's default queue threads; an exception on a queue thread is
    // rethrown wrapped in a RuntimeException.
    context.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(
        ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); }));
    Map<String, NativeModule> modules = new LinkedHashMap<>();
    // Package order fixes the LinkedHashMap's order, and so the order in which constants print and
    // modules are invalidated; a later module with a duplicate name replaces the earlier one.
    for (ReactPackage reactPackage : Arrays.asList(new RNATInternetWrapperPackage(), new RNSZMNGWrapperPackage(application))) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        // Each module is initialised before it is stored, so no call reaches a module that has not
        // been initialised.
        module.initialize();
        modules.put(module.getName(), module);
      }
    }
    return modules;
  }

  /**
   * Calls the @ReactMethod of that name as JavaScript does, with a Callback or Promise where it
   * takes one, runs the UI queue, and gives what the Callback or Promise received.
   */
  static List<Object> call(NativeModule module, String name, Object... args) throws Exception {
    List<Object> answers = new ArrayList<>();
    // getMethods includes inherited public methods, and the first @ReactMethod with a matching
    // name is used, so overloads are not told apart.
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
        Class<?>[] types = method.getParameterTypes();
        // Arrays.copyOf pads with nulls to the parameter count; for example, getUserId has one
        // Callback parameter, so with no arguments all is [null] and slot 0 receives the Callback.
        Object[] all = Arrays.copyOf(args, types.length);
        // Only the slot right after the given arguments is filled: with a Callback if that
        // parameter is one, otherwise with a Promise proxy, which invoke rejects if the parameter
        // has another type.
        if (types.length > args.length && types[args.length] == Callback.class) {
          // One value is recorded as itself and several as a list, so callback(true) records true
          // and callback(a, b) records [a, b].
          all[args.length] = (Callback) values -> answers.add(values.length == 1 ? values[0] : Arrays.asList(values));
        } else if (types.length > args.length) {
          all[args.length] = Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
              (proxy, promiseMethod, values) -> answers.add(promiseMethod.getName() + Arrays.toString(values)));
        }
        method.invoke(module, all);
        // Runs the tasks posted to the main looper, so answers given on the UI thread are in the
        // list before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
      }
    }
    // Reached when no public @ReactMethod has that name.
    throw new NoSuchMethodException(name);
  }

  /** JSON as the bridge hands it on: objects as JavaOnlyMap, arrays as JavaOnlyArray, numbers as doubles. */
  static Object fromJson(Object value) throws Exception {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      List<Object> keysAndValues = new ArrayList<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        // Keys and values alternate in a flat list, as JavaOnlyMap.of expects, so {"a":1} becomes
        // of("a", 1.0).
        keysAndValues.add(key);
        keysAndValues.add(fromJson(object.get(key)));
      }
      return JavaOnlyMap.of(keysAndValues.toArray());
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      Object[] values = new Object[array.length()];
      for (int i = 0; i < values.length; i++) {
        values[i] = fromJson(array.get(i));
      }
      return JavaOnlyArray.of(values);
    }
    if (value instanceof Number) {
      // JSON 7 becomes 7.0, because JavaScript numbers reach native modules as doubles.
      return ((Number) value).doubleValue();
    }
    // JSONObject.NULL becomes Java null; strings and booleans pass through unchanged.
    return value == JSONObject.NULL ? null : value;
  }
}
