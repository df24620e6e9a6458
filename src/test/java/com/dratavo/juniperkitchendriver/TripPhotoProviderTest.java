/*
 * Tests that TripPhotoProvider opens a cache file for a UUID token under its own authority and
 * refuses any other path or authority.
 */
package com.dratavo.juniperkitchendriver;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripPhotoProviderTest {

  private final TripPhotoProvider provider = Robolectric.setupContentProvider(TripPhotoProvider.class);
  private final String base = "content://com.dratavo.juniperkitchendriver.tripphoto/";

  @Test
  public void opensTheCachedPhotoForAUuidToken() throws Exception {
    String token = UUID.randomUUID().toString();
    // Mode w creates the file, so the test checks afterwards that it exists in the cache dir with
    // the trip- prefix and the .jpg suffix.
    try (ParcelFileDescriptor photo = provider.openFile(Uri.parse(base + token), "w")) {
      assertTrue(photo.getFileDescriptor().valid());
    }
    assertTrue(new File(provider.getContext().getCacheDir(), "trip-" + token + ".jpg").exists());
  }

  @Test
  public void refusesBadTokensAndForeignUris() {
    String token = UUID.randomUUID().toString();
    // A token that is not a UUID throws IllegalArgumentException. A foreign authority or an extra
    // path segment gives FileNotFoundException instead.
    assertThrows(IllegalArgumentException.class,
        () -> provider.openFile(Uri.parse(base + "..%2Fsecret"), "r"));
    assertThrows(FileNotFoundException.class,
        () -> provider.openFile(Uri.parse("content://elsewhere.example/" + token), "r"));
    assertThrows(FileNotFoundException.class,
        () -> provider.openFile(Uri.parse(base + "a/" + token), "r"));
  }
}
