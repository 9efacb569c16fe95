/*
 * Checks under Robolectric that the provider class named in the manifest's Cast metadata loads and
 * reports the receiver id the test expects.
 */
package com.renbelio.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastOptionsProviderTest {
  @Test
  public void theManifestNamesTheProviderThatSetsTheReceiverId() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    // A missing metadata entry or an unloadable class fails here with an exception from
    // ExampleHost.castOptionsProvider, not with an assertion error.
    assertEquals("CAST_RECEIVER_APP_ID",
        ExampleHost.castOptionsProvider(application).getCastOptions(application).getReceiverApplicationId());
  }
}
