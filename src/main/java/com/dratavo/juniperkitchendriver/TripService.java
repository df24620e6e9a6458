/*
 * Runs a foreground location service for an active delivery. onStartCommand stores the ticket and
 * verifier, seeds the last fix and registers for location updates. A tick runnable on the main
 * looper then sends the current fix, or a status ping, every 30 seconds through a single network
 * thread. Results are handed back to the main thread, where they update the notification text or
 * stop the service on 401 or 403. The static running, position and state fields expose progress to
 * other code in the process, and onDestroy clears them.
 */
package com.dratavo.juniperkitchendriver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Foreground service that periodically reports the active trip's position. */
public final class TripService extends Service implements LocationListener {
  private static final String CHANNEL = "active-delivery";
  private static final int NOTIFICATION = 43;
  private static final String STOP = "com.dratavo.juniperkitchendriver.STOP";
  /**
   * Static and volatile so other classes and threads can read them; onDestroy resets all three.
   */
  static volatile boolean running;
  static volatile Location position;
  private static volatile String state;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private LocationManager manager;
  private String ticket;
  private String verifier;
  private Location lastFix;
  /**
   * busy and closed are touched only on the main thread. busy keeps at most one send in flight, so
   * during a slow request later ticks skip the send instead of queueing it.
   */
  private boolean busy;
  private boolean closed;

  /**
   * Falls back to the disconnected text whenever the service is not running or state is null, for
   * example after onDestroy.
   */
  static String status() {
    return running && state != null ? state : "GPS is disconnected.";
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    manager = getSystemService(LocationManager.class);
    getSystemService(NotificationManager.class)
        .createNotificationChannel(
            new NotificationChannel(CHANNEL, "Active test delivery", NotificationManager.IMPORTANCE_LOW));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int start) {
    // A null intent, the notification's Stop action, or a start missing either credential ends the
    // service instead of sharing location.
    if (intent == null
        || STOP.equals(intent.getAction())
        || intent.getStringExtra("ticket") == null
        || intent.getStringExtra("verifier") == null) {
      stopSelf();
      return START_NOT_STICKY;
    }

    ticket = intent.getStringExtra("ticket");
    verifier = intent.getStringExtra("verifier");
    Location initialFix = intent.getParcelableExtra("initialFix");
    List<String> providers = DriverLocation.available(manager);
    // The passed-in fix is preferred only if it passes usable with a 30 000 ms limit; otherwise
    // the most recent fix from the available providers is used.
    lastFix = DriverLocation.usable(initialFix, 30_000L)
        ? initialFix : DriverLocation.recent(manager, providers, 30_000L);
    position = lastFix;
    state = "Waiting for a current GPS fix.";
    running = true;
    Notification active = notification(state);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
          NOTIFICATION,
          active,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(NOTIFICATION, active);
    }

    try {
      // Removing first keeps a repeated start from registering this listener twice. Without
      // location permission, registering throws SecurityException and the service stops.
      manager.removeUpdates(this);
      DriverLocation.watch(manager, providers, 15_000L, 0.0F, this);
    } catch (SecurityException ignored) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Cancelling any pending tick before posting keeps a single 30-second chain across repeated
    // starts.
    handler.removeCallbacks(tick);
    handler.post(tick);
    return START_NOT_STICKY;
  }

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (!busy && !closed) {
        busy = true;
        String sentTicket = ticket;
        String sentVerifier = verifier;
        // A fix failing usable with a 90 000 ms limit becomes null, which turns the request into a
        // status ping.
        Location fix = DriverLocation.usable(lastFix, 90_000L) ? lastFix : null;
        network.execute(() -> {
          int code = send(sentTicket, sentVerifier, fix);
          handler.post(() -> {
            busy = false;
            // Drops the result if the service closed meanwhile or a newer start replaced the
            // ticket, so an old send cannot overwrite the new trip's status.
            if (closed || !sentTicket.equals(ticket)) {
              return;
            }
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED
                || code == HttpURLConnection.HTTP_FORBIDDEN) {
              stopSelf();
              return;
            }
            // For example, code 200 with no fix shows the waiting-for-GPS text, while 500, or 0
            // from a failed connection, shows the retry text. Either way the next tick tries
            // again.
            state = code == HttpURLConnection.HTTP_OK
                ? (fix == null ? "Trip active. Waiting for GPS." : "Location shared.")
                : "Waiting for connection. Retrying automatically.";
            getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(state));
          });
        });
      }
      if (!closed) {
        handler.postDelayed(this, 30_000L);
      }
    }
  };

  /**
   * Request codes 0 and 1 keep the two PendingIntents distinct. Stop delivers the STOP action to
   * onStartCommand, which calls stopSelf.
   */
  private Notification notification(String text) {
    PendingIntent open =
        PendingIntent.getActivity(
            this,
            0,
            new Intent(this, DriverActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stop =
        PendingIntent.getService(
            this,
            1,
            new Intent(this, TripService.class).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, CHANNEL)
        .setContentTitle("Juniper Kitchen \u00b7 Test delivery GPS")
        .setContentText(text)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(open)
        .addAction(new Notification.Action.Builder(null, "Stop sharing", stop).build())
        .build();
  }

  /**
   * Redirects are not followed. Any exception, such as no network or a 10-second timeout, returns
   * 0, which the tick treats as retryable. Other HTTP codes are returned as received.
   */
  private int send(String ticket, String verifier, Location fix) {
    HttpURLConnection connection = null;
    try {
      connection =
          (HttpURLConnection)
              new URL(System.getProperty("juniper.driverApi", "https://driver-api.example")
                  + "/api/driver/android-location")
                  .openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(10_000);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      JSONObject body =
          new JSONObject()
              .put("ticket", ticket)
              .put("verifier", verifier)
              .put("action", fix == null ? "status" : "position");
      if (fix != null) {
        body.put("lat", fix.getLatitude()).put("lng", fix.getLongitude());
      }
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      return connection.getResponseCode();
    } catch (Exception offline) {
      return 0;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  public void onLocationChanged(Location incoming) {
    if (!DriverLocation.usable(incoming, 90_000L)) {
      return;
    }
    // Fixes failing usable with 90 000 ms leave lastFix unchanged; accepted ones are copied into a
    // new Location.
    lastFix = new Location(incoming);
    position = lastFix;
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override
  public void onProviderEnabled(String provider) {}

  @Override
  public void onProviderDisabled(String provider) {}

  @Override
  public void onDestroy() {
    // closed is set first so the tick stops rescheduling and any late result returns early. The
    // static fields are cleared so status() reports disconnected.
    closed = true;
    running = false;
    position = null;
    state = null;
    handler.removeCallbacksAndMessages(null);
    if (manager != null) {
      manager.removeUpdates(this);
    }
    network.shutdownNow();
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
