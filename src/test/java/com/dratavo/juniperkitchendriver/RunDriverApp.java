package com.dratavo.juniperkitchendriver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host on this machine; the README's start command runs it
 * with juniper.kitchen and juniper.driverApi pointing at stubs/DispatchServer.java. Its name keeps
 * it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunDriverApp {

  @Test
  public void run() {
    // The device's part: the driver has granted location, then opens the app.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    DriverActivity activity = Robolectric.buildActivity(DriverActivity.class).setup().get();
    WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("DriverActivity loaded " + shadowOf(page).getLastLoadedUrl());
  }
}
