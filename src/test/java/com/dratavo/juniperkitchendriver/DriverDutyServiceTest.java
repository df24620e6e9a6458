package com.dratavo.juniperkitchendriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DriverDutyServiceTest {

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    CookieManager.getInstance().removeAllCookies(null);
  }

  private ServiceController<DriverDutyService> start() {
    return Robolectric.buildService(DriverDutyService.class,
        new Intent(app, DriverDutyService.class)).create().startCommand(0, 1);
  }

  @Test
  public void refusesDutyWithoutLocationPermission() {
    CookieManager.getInstance().setCookie("https://juniper-kitchen.example", "session=x");
    DriverDutyService service = start().get();
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertFalse(DriverDutyService.onDuty);
  }

  @Test
  public void refusesDutyWithoutSessionCookie() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    DriverDutyService service = start().get();
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertFalse(DriverDutyService.onDuty);
  }

  @Test
  public void goesOnDutyAndDestroyClearsSharedState() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    CookieManager.getInstance().setCookie("https://juniper-kitchen.example", "session=x");
    ServiceController<DriverDutyService> controller = start();
    assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    assertTrue(DriverDutyService.onDuty);
    assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

    DriverDutyService.inbox = new org.json.JSONObject().put("online", true);
    controller.destroy();
    assertFalse(DriverDutyService.onDuty);
    assertEquals(0, DriverDutyService.inbox.length());
    assertNull(DriverDutyService.firstOffer());
  }
}
