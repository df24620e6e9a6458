/*
 * Location helpers shared by DriverDutyService and TripService: which providers to use, whether a
 * fix is fresh enough to report, the newest cached fix, and registration for updates.
 */
package com.dratavo.juniperkitchendriver;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

final class DriverLocation {

  private DriverLocation() {}

  /** Only enabled providers can deliver a fix; a disabled one would never call back. */
  static List<String> available(LocationManager manager) {
    return manager.getProviders(true);
  }

  /**
   * Age is judged on the elapsed-realtime clock, which does not jump when the wall clock is
   * changed by the user or the network.
   */
  static boolean usable(Location fix, long maxAgeMs) {
    if (fix == null) {
      return false;
    }
    long ageNanos = SystemClock.elapsedRealtimeNanos() - fix.getElapsedRealtimeNanos();
    return ageNanos <= maxAgeMs * 1_000_000L;
  }

  /**
   * TripService calls this before its SecurityException guard, so a missing permission yields no
   * fix instead of an exception.
   */
  static Location recent(LocationManager manager, List<String> providers, long maxAgeMs) {
    Location newest = null;
    for (String provider : providers) {
      Location fix;
      try {
        fix = manager.getLastKnownLocation(provider);
      } catch (SecurityException denied) {
        continue;
      }
      if (usable(fix, maxAgeMs)
          && (newest == null || fix.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
        newest = fix;
      }
    }
    return newest;
  }

  /**
   * Updates arrive on the main looper, where the services keep their state. SecurityException is
   * left to the caller: TripService stops on it.
   */
  static void watch(LocationManager manager, List<String> providers, long intervalMs,
      float minDistanceM, LocationListener listener) {
    for (String provider : providers) {
      manager.requestLocationUpdates(provider, intervalMs, minDistanceM, listener,
          Looper.getMainLooper());
    }
  }
}
