/*
 * Robolectric tests of DriverDutyService against a local Replies server, whose origin goes in the
 * juniper.kitchen system property so the service sends its requests there. A test signs in by
 * granting permissions and setting a session cookie, then starts the service with an optional
 * initial fix. Replies.next then steps the main looper and returns each JSON request the service
 * sent, in order. The tests cover refusal without permission or session, the offer alert and
 * status title, decline order and its main-thread hop, stopping on a 401, and push and token
 * reports.
 */
package com.dratavo.juniperkitchendriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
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
  private Replies dispatch;
  private ServiceController<DriverDutyService> controller;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // CookieManager keeps cookies across tests, so each test starts signed out.
    CookieManager.getInstance().removeAllCookies(null);
    dispatch = new Replies();
    // Replies binds a fresh port for every test, so the property is set again each time.
    System.setProperty("juniper.kitchen", dispatch.origin);
  }

  @After
  public void tearDown() {
    // A failed test must not leave the shared duty state to the next one.
    if (DriverDutyService.onDuty) {
      // onDuty becomes true only after start has run, so controller is set whenever this branch is
      // taken.
      controller.destroy();
    }
    System.clearProperty("juniper.kitchen");
    dispatch.stop();
  }

  private void signIn() {
    shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    CookieManager.getInstance().setCookie(dispatch.origin, "session=x");
  }

  private ServiceController<DriverDutyService> start(Location fix) {
    // start(null) gives the service no initial fix, so it has to find its own.
    controller = Robolectric.buildService(DriverDutyService.class,
        new Intent(app, DriverDutyService.class).putExtra("initialFix", fix))
        .create().startCommand(0, 1);
    return controller;
  }

  private static JSONObject offer(String code, long seconds) throws Exception {
    // A positive number of seconds makes a live offer; a negative one makes an offer that has
    // already expired.
    return new JSONObject().put("code", code).put("km", "1.2")
        .put("expires_at", Instant.now().plusSeconds(seconds).toString());
  }

  private Notification shown(int id) {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
  }

  @Test
  public void refusesDutyWithoutLocationPermissionOrSession() {
    // The first start has a session but no location permission; the second has permission but no
    // cookie. Both must stop by themselves and leave the service off duty.
    CookieManager.getInstance().setCookie(dispatch.origin, "session=x");
    assertTrue(shadowOf(start(null).get()).isStoppedBySelf());
    CookieManager.getInstance().removeAllCookies(null);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertTrue(shadowOf(start(null).get()).isStoppedBySelf());
    assertFalse(DriverDutyService.onDuty);
  }

  @Test
  public void pollAlertsFirstLiveOfferAndLabelsOutsideRadius() throws Exception {
    signIn();
    JSONObject live = offer("K2", 60);
    // K1 expired five seconds ago, so the first live offer, K2, is the one alerted. nearWarehouse
    // false produces the outside-radius title.
    dispatch.body = new JSONObject().put("online", true).put("nearWarehouse", false)
        .put("offers", new JSONArray().put(offer("K1", -5)).put(live)).toString();
    start(null);
    // With no initial fix, the first request is the list poll. The next one reports which offer
    // was notified, its expiry and how it arrived.
    assertEquals("list", dispatch.next().getString("action"));
    JSONObject notified = dispatch.next();
    assertEquals("notified", notified.getString("action"));
    assertEquals("K2", notified.getString("code"));
    assertEquals(live.getString("expires_at"), notified.getString("expires"));
    assertEquals("poll", notified.getString("transport"));
    // As these assertions read them, notification 72 carries the offer alert and notification 71
    // carries the duty status title.
    assertNotNull(shown(72));
    assertEquals("On duty \u00b7 outside pickup radius",
        shown(71).extras.getString(Notification.EXTRA_TITLE));
    // Destroying the service ends duty and empties the offer list.
    controller.destroy();
    assertFalse(DriverDutyService.onDuty);
    assertNull(DriverDutyService.firstOffer());
  }

  @Test
  public void declineMovesToNextOfferThenCancels() throws Exception {
    signIn();
    JSONObject first = offer("K1", 60);
    JSONObject second = offer("K2", 60);
    dispatch.body = new JSONObject().put("online", true)
        .put("offers", new JSONArray().put(first).put(second)).toString();
    start(null);
    dispatch.next();
    assertEquals("K1", dispatch.next().getString("code"));
    // A decline made on the main thread acts at once, so the next notified request is for K2.
    DriverDutyService.decline(app, first);
    assertEquals("K2", dispatch.next().getString("code"));
    assertNotNull(shown(72));
    // A decline from another thread reaches the service on the main looper only.
    Thread bridge = new Thread(() -> DriverDutyService.decline(app, second));
    bridge.start();
    bridge.join();
    assertNotNull(shown(72));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shown(72));
  }

  @Test
  public void unauthorizedReplyEndsDutyAndReportsOffline() throws Exception {
    signIn();
    // A 401 answer to the first poll makes the service stop itself.
    dispatch.status = 401;
    start(null);
    dispatch.next();
    // await idles the looper up to 500 times until the service has stopped itself.
    dispatch.await(() -> shadowOf(controller.get()).isStoppedBySelf());
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    // The system destroys a service that stopped itself.
    controller.destroy();
    assertEquals("offline", dispatch.next().getString("action"));
  }

  @Test
  public void offerPushAndNewTokenAreReported() throws Exception {
    signIn();
    Location fix = new Location("gps");
    fix.setLatitude(1.5);
    fix.setLongitude(2.5);
    // The fix is fresh on the elapsed clock, so the first request is online presence carrying
    // these coordinates.
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    dispatch.body = new JSONObject().put("online", true).toString();
    start(fix);
    JSONObject presence = dispatch.next();
    assertEquals("online", presence.getString("action"));
    assertEquals(1.5, presence.getDouble("lat"), 0);
    // The test waits until the online reply has been handled before sending the push.
    dispatch.await(DriverDutyService::checkedIn);

    JSONObject pushed = offer("K1", 60);
    dispatch.body = new JSONObject().put("online", true)
        .put("offers", new JSONArray().put(pushed)).toString();
    // A push triggers a list request, whose notified report names push as the transport.
    DriverDutyService.receiveOfferPush(pushed.getString("expires_at"));
    assertEquals("list", dispatch.next().getString("action"));
    assertEquals("push", dispatch.next().getString("transport"));

    // A new token makes the service send online presence again, carrying the token.
    DriverDutyService.updatePushToken("token-1");
    JSONObject renewed = dispatch.next();
    assertEquals("online", renewed.getString("action"));
    assertEquals("token-1", renewed.getString("pushToken"));
  }
}
