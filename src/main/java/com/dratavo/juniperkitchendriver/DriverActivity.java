/*
 * The launcher and the target of every notification. It shows the driver web app of the dispatch
 * origin in a WebView, where the driver signs in, and joins the page to the services: the page
 * calls the JuniperDriver bridge to go on and off duty, read the offer inbox and share trip GPS,
 * and its file input takes the trip photo with the camera through TripPhotoProvider.
 */
package com.dratavo.juniperkitchendriver;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DriverActivity extends Activity {
  private static final int PERMISSIONS = 1;
  private static final int PHOTO = 2;

  private WebView page;
  private ValueCallback<Uri[]> photoCallback;
  private Uri photoUri;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    page = new WebView(this);
    WebSettings settings = page.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    page.setWebChromeClient(new Chrome());
    page.addJavascriptInterface(new Bridge(), "JuniperDriver");
    setContentView(page);
    load(getIntent().getBooleanExtra("reviewOffer", false));
    // Duty and trip sharing both need location, and offer alerts need notifications from 33 on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS);
    } else {
      requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // The offer notification reuses the running activity (CLEAR_TOP|SINGLE_TOP), so only a review
    // request reloads the page; any other notification just brings it to the front.
    if (intent.getBooleanExtra("reviewOffer", false)) {
      load(true);
    }
  }

  private void load(boolean review) {
    String origin = DriverDutyService.kitchen();
    page.loadUrl(review ? origin + "/?reviewOffer=1" : origin + "/");
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == PHOTO) {
      answerPhoto(result == RESULT_OK ? photoUri : null);
    }
  }

  /** The page's file input waits until its callback is answered, so every path answers once. */
  private void answerPhoto(Uri uri) {
    ValueCallback<Uri[]> callback = photoCallback;
    photoCallback = null;
    photoUri = null;
    if (callback != null) {
      callback.onReceiveValue(uri == null ? null : new Uri[] {uri});
    }
  }

  private final class Chrome extends WebChromeClient {
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
        GeolocationPermissions.Callback callback) {
      // The page's fix is handed to the services, so it may have one whenever the app may.
      callback.invoke(origin, checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED, false);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
        FileChooserParams params) {
      answerPhoto(null);
      photoCallback = callback;
      // A random UUID is exactly the 36-character token TripPhotoProvider.photoFile accepts.
      photoUri = new Uri.Builder().scheme("content")
          .authority(TripPhotoProvider.authority(DriverActivity.this))
          .appendPath(UUID.randomUUID().toString()).build();
      Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
          .putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      try {
        startActivityForResult(camera, PHOTO);
      } catch (ActivityNotFoundException noCamera) {
        answerPhoto(null);
      }
      return true;
    }
  }

  /**
   * Called by the page on the WebView's bridge thread. Clear reaches into the running duty
   * service's ringtone and notification, which live on the main thread, so it hops there; decline
   * makes that hop itself.
   */
  final class Bridge {
    private final Context context = getApplicationContext();

    /** NaN or an infinite number means the page had no fix; the service then finds its own. */
    private Intent withFix(Intent intent, double lat, double lng) {
      if (Double.isFinite(lat) && Double.isFinite(lng)) {
        Location fix = new Location("webview");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // DriverLocation.usable judges age on this clock; the page's fix is taken as current.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        intent.putExtra("initialFix", fix);
      }
      return intent;
    }

    @JavascriptInterface
    public void goOnDuty(double lat, double lng) {
      context.startForegroundService(
          withFix(new Intent(context, DriverDutyService.class), lat, lng));
    }

    @JavascriptInterface
    public void goOffDuty() {
      context.stopService(new Intent(context, DriverDutyService.class));
    }

    @JavascriptInterface
    public String dutyState() throws JSONException {
      JSONObject offer = DriverDutyService.firstOffer();
      return new JSONObject()
          .put("onDuty", DriverDutyService.onDuty)
          .put("checkedIn", DriverDutyService.checkedIn())
          .put("available", DriverDutyService.available())
          .put("outsidePickupRadius", DriverDutyService.outsidePickupRadius())
          .put("alertsEnabled", DriverDutyService.alertsEnabled(context))
          .put("offer", offer == null ? JSONObject.NULL : offer)
          .toString();
    }

    @JavascriptInterface
    public void declineOffer(String offerJson) throws JSONException {
      DriverDutyService.decline(context, new JSONObject(offerJson));
    }

    @JavascriptInterface
    public void clearOffer() {
      runOnUiThread(() -> DriverDutyService.clearOffer(context));
    }

    @JavascriptInterface
    public void startTrip(String ticket, String verifier, double lat, double lng) {
      context.startForegroundService(withFix(new Intent(context, TripService.class)
          .putExtra("ticket", ticket).putExtra("verifier", verifier), lat, lng));
    }

    @JavascriptInterface
    public void stopTrip() {
      context.stopService(new Intent(context, TripService.class));
    }

    @JavascriptInterface
    public String tripStatus() {
      return TripService.status();
    }
  }
}
