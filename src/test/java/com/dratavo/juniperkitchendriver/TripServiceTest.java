package com.dratavo.juniperkitchendriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TripServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void stopsWithoutVerifier() {
    TripService service = Robolectric.buildService(TripService.class,
        new Intent(app, TripService.class).putExtra("ticket", "t1"))
        .create().startCommand(0, 1).get();
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertFalse(TripService.running);
  }

  @Test
  public void sharesInForegroundUntilDestroyed() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ServiceController<TripService> controller = Robolectric.buildService(TripService.class,
        new Intent(app, TripService.class).putExtra("ticket", "t1").putExtra("verifier", "v1"))
        .create().startCommand(0, 1);
    assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
    assertEquals("Waiting for a current GPS fix.", TripService.status());

    controller.destroy();
    assertEquals("GPS is disconnected.", TripService.status());
  }
}
