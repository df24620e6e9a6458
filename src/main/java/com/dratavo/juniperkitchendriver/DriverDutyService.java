/*
 * Keeps a driver on duty as a foreground service: once started it registers for location updates
 * and runs a self-rescheduling poll on the main thread that hands each request to one background
 * thread, then folds the reply into the shared static inbox. Static members let other code read
 * offer state and deliver declines, push tokens and offer pushes, which hop onto the main looper
 * before touching service fields. Each reply updates the duty notification label, the offer
 * notification and a looping ringtone, and sets the delay to the next poll. Teardown resets the
 * shared state and queues a final offline report.
 */
package com.dratavo.juniperkitchendriver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that keeps a driver on duty: it polls dispatch, tracks the
 * driver's location and rings for incoming delivery offers.
 */
public final class DriverDutyService extends Service implements LocationListener {
  private static final String DUTY = "driver-duty";
  private static final String NEW_OFFER = "driver-offer-ringing";
  private static final int DUTY_ID = 71;
  private static final int OFFER_ID = 72;
  /**
   * Base poll interval and the unit of failure backoff: each consecutive failed poll adds 8 s,
   * capped at MAX_RETRY_MS.
   */
  private static final long OFFER_POLL_MS = 8_000L;
  private static final long VERIFIED_PUSH_POLL_MS = 12_000L;
  private static final long INELIGIBLE_POLL_MS = 16_000L;
  private static final long MAX_RETRY_MS = 32_000L;
  private static final String STOP = "com.dratavo.juniperkitchendriver.END_DUTY";

  /**
   * Read from other classes and threads; set true only after startForeground succeeds and false in
   * onDestroy.
   */
  static volatile boolean onDuty;
  /**
   * Last successfully parsed server reply, always replaced as a whole object (clearOffer copies
   * before editing) so readers never see a half-changed inbox.
   */
  static volatile JSONObject inbox = new JSONObject();
  /**
   * elapsedRealtime of the last parsed reply; 0 means none yet, which makes checkedIn false.
   */
  private static volatile long lastReplyAt;
  /**
   * Keys built by offerKey; a concurrent set because decline is static and may be called from any
   * thread.
   */
  private static final Set<String> declined = ConcurrentHashMap.newKeySet();
  /**
   * The live instance, set in onCreate and nulled in onDestroy; static helpers read it once into a
   * local before use.
   */
  private static DriverDutyService running;
  private static Runnable requestPushToken;

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs requests one at a time in submission order, so the offline report queued
   * in onDestroy still runs after shutdown.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private LocationManager gps;
  private Location location;
  private String session;
  private String pushToken;
  /**
   * elapsedRealtime of the last accepted presence report; 0 forces the next poll with a usable fix
   * to send "online".
   */
  private long lastPresence;
  /**
   * True while a request is in flight; tick returns early so polls never overlap.
   */
  private boolean polling;
  private boolean closed;
  private Ringtone ringtone;
  /**
   * Key of the offer currently notified, or empty; stops the same offer from being reposted and
   * rung again on every poll.
   */
  private String lastOffer = "";
  private int consecutiveFailures;
  private int consecutivePushAlerts;
  private boolean refreshPending;
  /**
   * Expiry string from the latest offer push, consumed by the next tick and compared with the
   * offered expires_at.
   */
  private String pendingPushExpiry = "";
  private String dutyLabel = "";

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any start command so static callers can reach the instance immediately.
    running = this;
    gps = getSystemService(LocationManager.class);
    NotificationManager notifications = getSystemService(NotificationManager.class);
    notifications.createNotificationChannel(
        new NotificationChannel(DUTY, "Driver on duty", NotificationManager.IMPORTANCE_LOW));
    NotificationChannel ringing = new NotificationChannel(
        NEW_OFFER, "Ringing delivery offers", NotificationManager.IMPORTANCE_HIGH);
    // The ringing channel is silent apart from vibration; audible ringing comes from the ring
    // runnable, which can stop at expiry.
    ringing.setSound(null, null);
    ringing.enableVibration(true);
    notifications.createNotificationChannel(ringing);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or the STOP action ends the service; START_NOT_STICKY everywhere means the
    // system never restarts it on its own.
    if (intent == null || STOP.equals(intent.getAction())
        || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // A repeated start while on duty is ignored, so only one poll loop and one location
    // registration ever exist.
    if (onDuty) {
      return START_NOT_STICKY;
    }
    // This cookie string is sent as the Cookie header on every request made by send.
    session = CookieManager.getInstance().getCookie(kitchen());
    if (session == null) {
      // Without a WebView session the server could not see this driver on duty.
      stopSelf();
      return START_NOT_STICKY;
    }
    Location initial = intent.getParcelableExtra("initialFix");
    List<String> providers = DriverLocation.available(gps);
    // Prefer the fix handed over by the WebView; otherwise fall back to a recent
    // system location.
    location = DriverLocation.usable(initial, 90_000L)
        ? initial
        : DriverLocation.recent(gps, providers, 90_000L);
    dutyLabel = "On duty · checking dispatch";
    Notification duty = dutyNotification(dutyLabel);
    // API 29 and later require the location service type to be declared when going to the
    // foreground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(DUTY_ID, duty, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(DUTY_ID, duty);
    }
    onDuty = true;
    // Ask for a push token when offer alerts can be shown.
    if (requestPushToken != null && alertsEnabled(this)) {
      requestPushToken.run();
    }
    // Updates arrive every 30 s with no distance threshold and feed onLocationChanged.
    DriverLocation.watch(gps, providers, 30_000L, 0.0F, this);
    // The first poll runs as soon as the main looper is free; each reply schedules the next.
    handler.post(tick);
    return START_NOT_STICKY;
  }

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (closed || polling) {
        return;
      }
      polling = true;
      // Cleared here so only a push that arrives while this request runs forces the 1 s re-poll.
      refreshPending = false;
      // Takes ownership of any pending push expiry so it is matched against offers from this
      // reply.
      String wakePushExpires = pendingPushExpiry;
      pendingPushExpiry = "";
      long startedAt = SystemClock.elapsedRealtime();
      // Snapshots main-thread fields for the background request.
      Location current = location;
      String push = pushToken;
      // Reports presence when the fix is usable and no presence is accepted yet or 45 s have
      // passed; e.g. lastPresence 100000 and now 140000 gives 40 s, so this poll only sends
      // "list".
      boolean presence = DriverLocation.usable(current, 90_000L)
          && (lastPresence == 0
              || SystemClock.elapsedRealtime() - lastPresence >= 45_000L);
      network.execute(() -> {
        int status = 0;
        JSONObject wire = null;
        HttpURLConnection connection = null;
        try {
          JSONObject request = new JSONObject().put("action", presence ? "online" : "list");
          if (presence) {
            request.put("lat", current.getLatitude()).put("lng", current.getLongitude());
            if (push != null) {
              request.put("pushToken", push);
            }
          }
          connection = send(request);
          status = connection.getResponseCode();
          if (status == HttpURLConnection.HTTP_OK) {
            try (InputStream body = connection.getInputStream();
                BufferedReader reader =
                    new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8))) {
              StringBuilder text = new StringBuilder();
              char[] buffer = new char[2048];
              int read;
              // The length is checked after each read, so reading stops once at least 80,000 chars
              // are held; a truncated body then fails to parse and counts as a failed poll.
              while ((read = reader.read(buffer)) != -1 && text.length() < 80_000) {
                text.append(buffer, 0, read);
              }
              wire = new JSONObject(text.toString());
            }
          }
        } catch (Exception ignored) {
          // Network or malformed replies are treated as temporary signal loss.
        } finally {
          if (connection != null) {
            connection.disconnect();
          }
        }
        // Effectively final copies for the main-thread lambda.
        int result = status;
        JSONObject parsed = wire;
        handler.post(() -> {
          // The service may have been destroyed while the request ran.
          if (closed) {
            return;
          }
          polling = false;
          // 401 and 403 end duty; stopSelf leads to onDestroy, which clears shared state.
          if (result == HttpURLConnection.HTTP_UNAUTHORIZED
              || result == HttpURLConnection.HTTP_FORBIDDEN) {
            stopSelf();
            return;
          }
          // The server paused dispatch; go off duty.
          if (parsed != null && parsed.optBoolean("dispatchPaused")) {
            stopSelf();
            return;
          }
          if (parsed != null) {
            lastReplyAt = SystemClock.elapsedRealtime();
            // Only an accepted presence report sent with the current push token
            // refreshes the presence keepalive.
            if (!parsed.optBoolean("online")) {
              lastPresence = 0;
            } else if (presence && Objects.equals(push, pushToken)) {
              lastPresence = lastReplyAt;
            }
            // Failed polls leave the old inbox in place.
            inbox = parsed;
          }
          // Count failed polls (capped) to back off the next one, keeping the
          // previously known offer/eligibility state.
          consecutiveFailures = parsed == null
              ? Math.min(4, consecutiveFailures + 1)
              : 0;
          String label = outsidePickupRadius()
              ? "On duty \u00b7 outside pickup radius"
              : (available()
                  ? "On duty \u00b7 available"
                  : "On duty \u00b7 checking dispatch");
          // The duty notification is reposted only when its text changes.
          if (!dutyLabel.equals(label)) {
            dutyLabel = label;
            getSystemService(NotificationManager.class).notify(DUTY_ID, dutyNotification(label));
          }
          // Passing the push expiry lets showOffer tell a push-delivered offer from a polled one.
          showOffer(wakePushExpires);
          long delay = OFFER_POLL_MS;
          // After three offers in a row arrived by push, idle polling slows down.
          if (firstOffer() == null && consecutivePushAlerts >= 3) {
            delay = VERIFIED_PUSH_POLL_MS;
          }
          // Backoff wins over every other delay; e.g. 2 failures give min(32000, 16000) = 16 s and
          // 4 give 32 s.
          if (consecutiveFailures > 0) {
            delay = Math.min(MAX_RETRY_MS, OFFER_POLL_MS * consecutiveFailures);
          } else if (firstOffer() == null
              && (outsidePickupRadius() || inbox.optJSONObject("pickup") != null)) {
            // Poll less often while outside the radius or holding a pickup.
            delay = INELIGIBLE_POLL_MS;
          }
          // A push that arrived during this request asks for a prompt re-poll.
          handler.postDelayed(this,
              refreshPending ? 1_000 : Math.max(1_000, delay - (SystemClock.elapsedRealtime() - startedAt)));
        });
      });
    }
  };

  private PendingIntent openApp(boolean review) {
    // Distinct request codes 2 and 3 keep the two PendingIntents separate, so FLAG_UPDATE_CURRENT
    // does not overwrite one reviewOffer extra with the other.
    return PendingIntent.getActivity(this, review ? 3 : 2,
        new Intent(this, DriverActivity.class).putExtra("reviewOffer", review)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Missing fields become empty strings, so an offer lacking both keys becomes ":".
   */
  static String offerKey(JSONObject offer) {
    // An offer is identified by its code/expiry pair.
    return offer.optString("code") + ":" + offer.optString("expires_at");
  }

  /**
   * Returns the first offer in server order that is not declined and whose expires_at parses to a
   * future instant, or null when there is none.
   */
  static JSONObject firstOffer() {
    JSONArray offers = inbox.optJSONArray("offers");
    for (int i = 0; offers != null && i < offers.length(); i++) {
      JSONObject offer = offers.optJSONObject(i);
      if (offer == null || declined.contains(offerKey(offer))) {
        continue;
      }
      try {
        if (Instant.parse(offer.getString("expires_at")).isAfter(Instant.now())) {
          return offer;
        }
      } catch (Exception ignored) {
        // A malformed offer is skipped so it cannot block a valid alternative.
      }
    }
    return null;
  }

  /**
   * Remembers a declined offer by its code/expiry key so it is no longer shown.
   */
  static void decline(Context context, JSONObject offer) {
    // Bounds memory; clearing forgets all earlier declines at once.
    if (declined.size() >= 200) {
      declined.clear();
    }
    declined.add(offerKey(offer));
    DriverDutyService service = running;
    if (service != null) {
      // Re-evaluating moves the notification to the next offer or cancels it, on the main looper
      // because decline may be called from any thread.
      service.handler.post(service::showOffer);
    } else {
      context.getSystemService(NotificationManager.class).cancel(OFFER_ID);
    }
  }

  /** Drops the cached offers, stops ringing and removes the offer notification. */
  static void clearOffer(Context context) {
    JSONObject cleared = new JSONObject();
    try {
      // The string round-trip copies the inbox, so anyone holding the old object is unaffected.
      cleared = new JSONObject(inbox.toString());
      // Copy the inbox without its offers.
      cleared.remove("offers");
    } catch (JSONException ignored) {
      // Fall back to an empty inbox.
    }
    inbox = cleared;
    DriverDutyService service = running;
    if (service != null) {
      service.stopRing();
    }
    context.getSystemService(NotificationManager.class).cancel(OFFER_ID);
  }

  static boolean available() {
    return checkedIn() && !outsidePickupRadius();
  }

  /** The server recently confirmed this driver as online. */
  static boolean checkedIn() {
    // A reply older than 25 s or one without online=true counts as not checked in.
    return onDuty && inbox.optBoolean("online")
        && lastReplyAt > 0
        && SystemClock.elapsedRealtime() - lastReplyAt < 25_000;
  }

  /** The server reports the driver away from the warehouse; a missing value counts as inside. */
  static boolean outsidePickupRadius() {
    // Only a literal false counts; a missing or non-boolean value counts as inside.
    return checkedIn() && Boolean.FALSE.equals(inbox.opt("nearWarehouse"));
  }

  static boolean alertsEnabled(Context context) {
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    // A channel not yet created counts as able to alert.
    NotificationChannel ringingChannel = notifications.getNotificationChannel(NEW_OFFER);
    return notifications.areNotificationsEnabled()
        && (ringingChannel == null
            || ringingChannel.getImportance() >= NotificationManager.IMPORTANCE_HIGH);
  }

  /** Registers the callback that requests a push token. */
  static void registerPushProvider(Runnable request) {
    requestPushToken = request;
  }

  /** Adopts a new push token while on duty and reports presence again. */
  static void updatePushToken(String token) {
    // Posted to the main looper because service fields are only touched on the main thread.
    new Handler(Looper.getMainLooper()).post(() -> {
      DriverDutyService current = running;
      if (current == null || !onDuty || token == null || token.equals(current.pushToken)) {
        return;
      }
      current.pushToken = token;
      // Resetting presence makes the next poll send "online" with the new token.
      current.lastPresence = 0;
      current.refreshAfterPush();
    });
  }

  /** An offer push triggers an immediate refresh; its expiry marks the offer as push-delivered. */
  static void receiveOfferPush(String expiration) {
    if (expiration == null || expiration.isEmpty()) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(() -> {
      DriverDutyService current = running;
      if (current != null && onDuty) {
        current.pendingPushExpiry = expiration;
        current.refreshAfterPush();
      }
    });
  }

  /** Starts the normal dispatch request immediately, or queues one after the in-flight request. */
  private void refreshAfterPush() {
    // A destroyed service starts no new poll.
    if (closed) {
      return;
    }
    if (polling) {
      refreshPending = true;
      return;
    }
    // Removes the scheduled delayed tick so the immediate one does not start a second loop.
    handler.removeCallbacks(tick);
    handler.post(tick);
  }

  private void showOffer() {
    showOffer("");
  }

  /**
   * An empty expiration means the offer was not delivered by push.
   */
  private void showOffer(String expiration) {
    JSONObject offer = firstOffer();
    NotificationManager notifications = getSystemService(NotificationManager.class);
    if (offer == null || closed) {
      stopRing();
      notifications.cancel(OFFER_ID);
      lastOffer = "";
      return;
    }
    String code = offer.optString("code");
    String key = offerKey(offer);
    // The same offer is already shown; any ring in progress continues.
    if (key.equals(lastOffer)) {
      return;
    }
    // A different offer replaces the previous ring.
    stopRing();
    // When alerts cannot be shown, lastOffer stays unchanged, so each later poll retries.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    if (!notifications.areNotificationsEnabled()
        || notifications.getNotificationChannel(NEW_OFFER).getImportance()
            == NotificationManager.IMPORTANCE_NONE) {
      return;
    }
    String expires = offer.optString("expires_at");
    long expiry;
    try {
      expiry = Instant.parse(expires).toEpochMilli();
    } catch (DateTimeParseException ignored) {
      notifications.cancel(OFFER_ID);
      return;
    }
    // Milliseconds left until expiry, used for the notification timeout and the ring cutoff.
    long remaining = expiry - System.currentTimeMillis();
    if (remaining <= 0) {
      notifications.cancel(OFFER_ID);
      return;
    }
    // Marked as shown only after every check has passed.
    lastOffer = key;
    // The push counts only when its expiry string exactly equals the offer's expires_at.
    boolean fromVerifiedPush = !expiration.isEmpty() && expiration.equals(expires);
    // Example: three push-matched offers in a row give 3, which slows idle polling to 12 s; any
    // polled offer resets to 0.
    consecutivePushAlerts = fromVerifiedPush
        ? Math.min(3, consecutivePushAlerts + 1)
        : 0;
    String body = "Kitchen " + offer.optString("km", "—")
        + " km away. Tap for pickup and drop details.";
    int smallIcon = getResources().getIdentifier("vyra_delivery_alert", "drawable", getPackageName());
    // Lock-screen version without the distance, shown because the full one is VISIBILITY_PRIVATE.
    Notification publicVersion = new Notification.Builder(this, NEW_OFFER)
        .setSmallIcon(smallIcon)
        .setContentTitle("Incoming delivery offer")
        .setContentText("Unlock to review the offer.")
        .setWhen(expiry)
        .setUsesChronometer(true)
        .setChronometerCountDown(true)
        .build();
    // A different offer is posted afresh, as setOnlyAlertOnce would silence it if it replaced the
    // previous offer's notification.
    notifications.cancel(OFFER_ID);
    notifications.notify(OFFER_ID,
        new Notification.Builder(this, NEW_OFFER)
        .setSmallIcon(smallIcon)
        .setContentTitle("Incoming delivery offer")
        .setContentText(body)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setPublicVersion(publicVersion)
        .setCategory(Notification.CATEGORY_EVENT)
        .setTimeoutAfter(remaining)
        .setContentIntent(openApp(true))
        .setOngoing(true)
        // Reposts of the same offer must not alert again.
        .setOnlyAlertOnce(true)
        .setWhen(expiry)
        .setUsesChronometer(true)
        .setChronometerCountDown(true)
        .addAction(new Notification.Action.Builder(
            null, "Review offer", openApp(true)).build())
        .build());
    // Ring only on a high-importance channel, until the offer expires.
    if (notifications.getNotificationChannel(NEW_OFFER).getImportance()
        >= NotificationManager.IMPORTANCE_HIGH) {
      ring.run();
      // Ringing is capped at the offer's remaining time.
      handler.postDelayed(stopRinging, remaining);
    }
    // Reports to the server whether this offer reached the driver by push or by poll.
    network.execute(() -> {
      HttpURLConnection connection = null;
      try {
        connection = send(new JSONObject()
            .put("action", "notified")
            .put("code", code)
            .put("expires", expires)
            .put("transport", fromVerifiedPush ? "push" : "poll"));
        connection.getResponseCode();
      } catch (Exception ignored) {
        // The delivery report is best effort.
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    });
  }

  private final Runnable stopRinging = this::stopRing;

  /** Keeps the ringtone playing while the current offer is shown and ringing is allowed. */
  private final Runnable ring = new Runnable() {
    @Override
    public void run() {
      JSONObject current = firstOffer();
      NotificationManager notifications = getSystemService(NotificationManager.class);
      AudioManager audio = getSystemService(AudioManager.class);
      // Stops when the offer changed or expired, alerts are off, Do Not Disturb filters
      // interruptions, or the ringer is silent or on vibrate.
      if (closed || current == null || !offerKey(current).equals(lastOffer)
          || !notifications.areNotificationsEnabled()
          || notifications.getNotificationChannel(NEW_OFFER).getImportance()
              < NotificationManager.IMPORTANCE_HIGH
          || notifications.getCurrentInterruptionFilter()
              != NotificationManager.INTERRUPTION_FILTER_ALL
          || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
        stopRing();
        return;
      }
      try {
        // The ringtone is created once and reused until stopRing clears it.
        if (ringtone == null) {
        ringtone = RingtoneManager.getRingtone(DriverDutyService.this,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone == null) {
          return;
        }
        ringtone.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
        // Looping needs API 28; below that, the once-a-second check replays it after it ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          ringtone.setLooping(true);
        }
      }
      if (!ringtone.isPlaying()) {
        ringtone.play();
      }
      // Re-checks the conditions every second while the offer is shown.
      handler.postDelayed(this, 1_000);
      } catch (RuntimeException ignored) {
        // Ringing is only a best-effort reinforcement of the notification above.
        stopRing();
      }
    }
  };

  private void stopRing() {
    // Cancels both the repeating check and the expiry cutoff before releasing the ringtone.
    handler.removeCallbacks(ring);
    handler.removeCallbacks(stopRinging);
    if (ringtone != null) {
      ringtone.stop();
      ringtone = null;
    }
  }

  /**
   * The dispatch origin, read on each use from the juniper.kitchen setting so a run can point the
   * page, its cookie and the offers API at a server on this machine.
   */
  static String kitchen() {
    return System.getProperty("juniper.kitchen", "https://juniper-kitchen.example");
  }

  private HttpURLConnection send(JSONObject request) throws Exception {
    HttpURLConnection connection =
        (HttpURLConnection) new URL(kitchen() + "/api/driver/offers").openConnection();
    // A redirect comes back as a non-200 status, which tick treats as a failed poll.
    connection.setInstanceFollowRedirects(false);
    // Five-second timeouts bound each request so the single network thread is not held for long.
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Origin", kitchen());
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Cookie", session);
    try (OutputStream output = connection.getOutputStream()) {
      output.write(request.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception failure) {
      // The caller never received this connection, so it is closed here before rethrowing.
      connection.disconnect();
      throw failure;
    }
    return connection;
  }

  @Override
  public void onLocationChanged(Location value) {
    // Unusable fixes are ignored and the previous location is kept.
    if (DriverLocation.usable(value, 90_000L)) {
      location = value;
    }
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  @Override
  public void onDestroy() {
    // Set first so in-flight reply handlers and ring checks return immediately.
    closed = true;
    onDuty = false;
    lastReplyAt = 0;
    handler.removeCallbacksAndMessages(null);
    gps.removeUpdates(this);
    // Runs while running still points here, so the ringtone is stopped too.
    clearOffer(this);
    running = null;
    // Reset after clearOffer, which had copied the inbox without offers.
    inbox = new JSONObject();
    declined.clear();
    // An offline report is sent only if a session cookie was obtained.
    if (session != null) {
      network.execute(() -> {
        HttpURLConnection connection = null;
        try {
          connection = send(new JSONObject().put("action", "offline"));
          connection.getResponseCode();
        } catch (Exception ignored) {
          // The foreground service is already being destroyed.
        } finally {
          if (connection != null) {
            connection.disconnect();
          }
        }
      });
    }
    // Queued tasks, including the offline report, still run after shutdown.
    network.shutdown();
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  private Notification dutyNotification(String label) {
    // The action restarts this service with STOP, which onStartCommand turns into stopSelf.
    Intent stop = new Intent(this, DriverDutyService.class).setAction(STOP);
    return new Notification.Builder(this, DUTY)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle(label)
        .setContentIntent(openApp(false))
        .setOngoing(true)
        // Label updates must not alert again.
        .setOnlyAlertOnce(true)
        .addAction(new Notification.Action.Builder(null, "Go off duty",
            PendingIntent.getService(this, DUTY_ID, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .build())
        .build();
  }
}
