/*
 * Lets other apps open trip photos, stored as JPEG files in the app cache directory, through
 * content URIs whose single path segment is a token. openFile checks the URI and maps the token to
 * a file through photoFile. Only opening files is supported: query yields null, and insert, update
 * and delete throw.
 */
package com.dratavo.juniperkitchendriver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class TripPhotoProvider extends ContentProvider {

  static String authority(Context context) {
    return context.getPackageName() + ".tripphoto";
  }

  /**
   * Accepts only tokens of exactly 36 characters made of lowercase hex digits and hyphens, so no
   * slash or dot reaches the file name. A null or other token raises IllegalArgumentException,
   * which openFile passes on rather than FileNotFoundException.
   */
  static File photoFile(Context context, String token) {
    if (token == null || !token.matches("[a-f0-9-]{36}")) {
      throw new IllegalArgumentException("Invalid photo reference");
    }

    return new File(context.getCacheDir(), "trip-" + token + ".jpg");
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return "image/jpeg";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // A foreign authority or a nested path such as /a/b is reported as a missing file.
    if (!authority(getContext()).equals(uri.getAuthority()) || uri.getPathSegments().size() != 1) {
      throw new FileNotFoundException();
    }

    return ParcelFileDescriptor.open(
        photoFile(getContext(), uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }
}
