/*
 * Robolectric tests of TripService's start checks, foreground run, status text and position
 * report. The last test points the juniper.driverApi property at a Replies server that answers
 * 403, and reads the request the service sends through Replies.next.
 */
package com.dratavo.juniperkitchendriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import org.json.JSONObject;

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
    // Without a verifier extra, the service stops itself and the static running flag stays false.
    TripService service = Robolectric.buildService(TripService.class,
        new Intent(app, TripService.class).putExtra("ticket", "t1"))
        .create().startCommand(0, 1).get();
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertFalse(TripService.running);
  }

  @Test
  public void sharesInForegroundUntilDestroyed() {
    // Permission is granted but there is no initial fix, so the service stays in the foreground
    // and reports that it is waiting for GPS.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ServiceController<TripService> controller = Robolectric.buildService(TripService.class,
        new Intent(app, TripService.class).putExtra("ticket", "t1").putExtra("verifier", "v1"))
        .create().startCommand(0, 1);
    assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
    assertEquals("Waiting for a current GPS fix.", TripService.status());

    // After destroy, the status reports that GPS is disconnected.
    controller.destroy();
    assertEquals("GPS is disconnected.", TripService.status());
  }

  @Test
  public void sendsPositionWithItsFixAndStopsOnForbidden() throws Exception {
    Replies driverApi = new Replies();
    // The property is cleared in finally so that later tests do not inherit this server's port.
    System.setProperty("juniper.driverApi", driverApi.origin);
    try {
      shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      Location fix = new Location("gps");
      fix.setLatitude(1.5);
      fix.setLongitude(2.5);
      // A current fix lets the service send a position at once, carrying the ticket, the verifier
      // and the coordinates.
      fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      // A 403 reply makes the service stop itself, which await waits for.
      driverApi.status = 403;
      ServiceController<TripService> controller = Robolectric.buildService(TripService.class,
          new Intent(app, TripService.class).putExtra("ticket", "t1").putExtra("verifier", "v1")
              .putExtra("initialFix", fix))
          .create().startCommand(0, 1);
      JSONObject sent = driverApi.next();
      assertEquals("position", sent.getString("action"));
      assertEquals("t1", sent.getString("ticket"));
      assertEquals("v1", sent.getString("verifier"));
      assertEquals(2.5, sent.getDouble("lng"), 0);
      driverApi.await(() -> shadowOf(controller.get()).isStoppedBySelf());
      assertTrue(shadowOf(controller.get()).isStoppedBySelf());
      // The test destroys the service as the system would after it stops itself.
      controller.destroy();
    } finally {
      System.clearProperty("juniper.driverApi");
      driverApi.stop();
    }
  }
}
