/*
 * Robolectric tests that drive DriverActivity through its WebView's shadow. They check the URL
 * loaded for plain and review launches, the permission request, the geolocation answer, the
 * intents the Bridge methods send, the duty state, and the file chooser's camera round trip. The
 * helpers find the WebView as the only child of the content view and fetch the Bridge by its
 * registered name, so they depend on how onCreate builds the page. The static DriverDutyService
 * inbox is shared between tests and is reset after each one.
 */
package com.dratavo.juniperkitchendriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DriverActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * One-slot holder that the file-chooser callbacks write into, since a lambda cannot assign a
   * local variable. It holds null when the activity answered with no photo.
   */
  private final Uri[][] answer = new Uri[1][];

  @After
  public void tearDown() {
    // The inbox is static, so an offer left by one test would otherwise show up in the next test's
    // dutyState.
    DriverDutyService.inbox = new JSONObject();
  }

  private static WebView page(Activity activity) {
    // onCreate sets the WebView itself as the content view, which makes it child 0 of the content
    // frame.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static DriverActivity.Bridge bridge(Activity activity) {
    // The shadow records interfaces by the name given to addJavascriptInterface, here
    // JuniperDriver.
    return (DriverActivity.Bridge) shadowOf(page(activity)).getJavascriptInterface("JuniperDriver");
  }

  private static Intent review() {
    // This is the same extra that onCreate and onNewIntent read to choose the review URL.
    return new Intent(RuntimeEnvironment.getApplication(), DriverActivity.class)
        .putExtra("reviewOffer", true);
  }

  @Test
  public void launchLoadsDispatchOriginAsksForLocationAndGrantsItToThePage() {
    DriverActivity activity = Robolectric.buildActivity(DriverActivity.class).setup().get();
    assertEquals("https://juniper-kitchen.example/", shadowOf(page(activity)).getLastLoadedUrl());
    // POST_NOTIFICATIONS is requested only on SDK 33 and above, so the second assertion holds only
    // when Robolectric runs at that level or higher.
    List<String> asked = Arrays.asList(
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
    assertTrue(asked.contains(Manifest.permission.POST_NOTIFICATIONS));

    // Each slot records one prompt's answer. Before the grant the permission check fails and the
    // page is refused; after it the page is allowed, giving {false, true}.
    boolean[] allowed = new boolean[2];
    WebChromeClient chrome = shadowOf(page(activity)).getWebChromeClient();
    chrome.onGeolocationPermissionsShowPrompt("o", (origin, allow, retain) -> allowed[0] = allow);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    chrome.onGeolocationPermissionsShowPrompt("o", (origin, allow, retain) -> allowed[1] = allow);
    assertArrayEquals(new boolean[] {false, true}, allowed);
  }

  @Test
  public void reviewOfferLoadsTheReviewUrlAtLaunchAndInTheRunningActivity() {
    String reviewUrl = "https://juniper-kitchen.example/?reviewOffer=1";
    assertEquals(reviewUrl, shadowOf(page(
        Robolectric.buildActivity(DriverActivity.class, review()).setup().get())).getLastLoadedUrl());

    // The running activity first gets a plain intent, which must not reload, and then a review
    // intent, which must.
    ActivityController<DriverActivity> running = Robolectric.buildActivity(DriverActivity.class).setup();
    running.newIntent(new Intent(app, DriverActivity.class));
    // No reload happened, so the last loaded URL is still the one from launch.
    assertEquals("https://juniper-kitchen.example/",
        shadowOf(page(running.get())).getLastLoadedUrl());
    running.newIntent(review());
    assertEquals(reviewUrl, shadowOf(page(running.get())).getLastLoadedUrl());
  }

  @Test
  public void goOnDutyStartsDutyServiceWithThePagesFix() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // refusesDutyWithoutLocationPermissionOrSession shows that the duty service stops itself
    // without location permission or a session cookie, so both are set before it is started below.
    CookieManager.getInstance().setCookie("https://juniper-kitchen.example", "session=x");
    DriverActivity.Bridge bridge = bridge(Robolectric.buildActivity(DriverActivity.class).setup().get());

    // A NaN latitude fails Double.isFinite in withFix, so no initialFix extra is attached even
    // though the longitude is finite.
    bridge.goOnDuty(Double.NaN, 2.5);
    assertFalse(shadowOf(app).getNextStartedService().hasExtra("initialFix"));
    bridge.goOnDuty(1.5, 2.5);
    // getNextStartedService returns the started intents in order, so this is the intent from the
    // second goOnDuty call.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(DriverDutyService.class.getName(), started.getComponent().getClassName());
    Location fix = started.getParcelableExtra("initialFix");
    assertEquals(1.5, fix.getLatitude(), 0);
    // withFix stamps the fix with the current elapsed realtime, so its age is near zero and passes
    // a 90-second limit.
    assertTrue(DriverLocation.usable(fix, 90_000L));

    // Building the service from the exact intent the bridge produced checks that the service
    // accepts it and goes on duty.
    ServiceController<DriverDutyService> service =
        Robolectric.buildService(DriverDutyService.class, started).create().startCommand(0, 1);
    assertTrue(DriverDutyService.onDuty);
    // Destroying the service clears the static onDuty flag, which would otherwise leak into other
    // tests.
    service.destroy();
  }

  @Test
  public void dutyStateShowsTheOfferUntilDeclinedOrCleared() throws Exception {
    DriverActivity.Bridge bridge = bridge(Robolectric.buildActivity(DriverActivity.class).setup().get());
    // Both offers expire a minute from now. The nanoTime suffix makes each code unique to this
    // run.
    String expires = Instant.now().plusSeconds(60).toString();
    JSONObject first = new JSONObject().put("code", "D" + System.nanoTime()).put("expires_at", expires);
    JSONObject second = new JSONObject().put("code", "E" + System.nanoTime()).put("expires_at", expires);
    // The inbox is written directly and no service is running, which is why onDuty and checkedIn
    // read false.
    DriverDutyService.inbox = new JSONObject().put("online", true)
        .put("offers", new JSONArray().put(first).put(second));

    JSONObject state = new JSONObject(bridge.dutyState());
    assertFalse(state.getBoolean("onDuty"));
    assertFalse(state.getBoolean("checkedIn"));
    assertEquals(first.getString("code"), state.getJSONObject("offer").getString("code"));

    bridge.declineOffer(first.toString());
    // The decline takes effect through the main thread, so the looper must run before dutyState
    // shows the next offer.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(second.getString("code"),
        new JSONObject(bridge.dutyState()).getJSONObject("offer").getString("code"));

    // clearOffer posts its work through runOnUiThread, and idling the main looper runs it.
    bridge.clearOffer();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(new JSONObject(bridge.dutyState()).isNull("offer"));
    // Clearing removes only the offer; the rest of the inbox, such as the online flag, stays in
    // place.
    assertTrue(DriverDutyService.inbox.getBoolean("online"));
  }

  @Test
  public void startTripStartsTripServiceWithTicketAndVerifier() {
    DriverActivity.Bridge bridge = bridge(Robolectric.buildActivity(DriverActivity.class).setup().get());
    bridge.startTrip("t1", "v1", 1.5, 2.5);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(TripService.class.getName(), started.getComponent().getClassName());
    assertEquals("t1", started.getStringExtra("ticket"));
    assertEquals("v1", started.getStringExtra("verifier"));
    // The coordinates are finite, so withFix attaches the fix to the trip intent as well.
    assertTrue(started.hasExtra("initialFix"));
  }

  @Test
  public void fileChooserTakesAPhotoIntoTheProviderAndAlwaysAnswers() throws Exception {
    DriverActivity activity = Robolectric.buildActivity(DriverActivity.class).setup().get();
    WebView page = page(activity);
    WebChromeClient chrome = shadowOf(page).getWebChromeClient();
    // FileChooserParams is passed as null because onShowFileChooser never reads it.
    chrome.onShowFileChooser(page, uris -> answer[0] = uris, null);
    ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    // The camera writes into the provider's URI, so it needs the write grant that the activity
    // adds.
    assertTrue((camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // Opening the output URI for writing checks that the provider accepts the random UUID path the
    // activity built.
    try (ParcelFileDescriptor photo = Robolectric.setupContentProvider(TripPhotoProvider.class)
        .openFile(output, "w")) {
      assertTrue(photo.getFileDescriptor().valid());
    }
    // RESULT_OK makes onActivityResult answer with photoUri, the same URI that was handed to the
    // camera.
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {output}, answer[0]);

    // A cancelled camera and a missing camera app both answer null, so the input never hangs.
    chrome.onShowFileChooser(page, uris -> answer[0] = uris, null);
    // A cancelled result is not RESULT_OK, so answerPhoto receives null.
    shadowOf(activity).receiveResult(
        shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(answer[0]);
    // Seeding the slot with a non-null value proves that the null checked below comes from a fresh
    // answer.
    answer[0] = new Uri[0];
    // With activity checks on, starting an intent that no activity resolves throws
    // ActivityNotFoundException. This takes the catch branch, which answers null.
    shadowOf(app).checkActivities(true);
    chrome.onShowFileChooser(page, uris -> answer[0] = uris, null);
    assertNull(answer[0]);
  }
}
