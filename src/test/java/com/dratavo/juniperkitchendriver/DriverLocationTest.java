/*
 * Robolectric tests of DriverLocation's freshness check and its choice of the newest fix. Idling
 * the paused main looper moves the elapsed-realtime clock forward.
 */
package com.dratavo.juniperkitchendriver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DriverLocationTest {

  private static Location fixFrom(String provider) {
    Location fix = new Location(provider);
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return fix;
  }

  @Test
  public void staleOrMissingFixIsNotUsable() {
    Location fix = fixFrom(LocationManager.GPS_PROVIDER);
    assertTrue(DriverLocation.usable(fix, 90_000L));
    // 91 seconds exceeds the 90 000 ms limit: an age of 91e9 ns is more than 90e9 ns.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
    assertFalse(DriverLocation.usable(fix, 90_000L));
    assertFalse(DriverLocation.usable(null, 90_000L));
  }

  @Test
  public void recentPicksTheNewestUsableFix() {
    LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    Location older = fixFrom(LocationManager.GPS_PROVIDER);
    // Advancing five seconds makes the network fix newer, so recent picks it over gps even though
    // gps comes first in the list.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    Location newer = fixFrom(LocationManager.NETWORK_PROVIDER);
    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, older);
    shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newer);
    assertSame(newer, DriverLocation.recent(manager,
        Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER), 90_000L));
  }
}
