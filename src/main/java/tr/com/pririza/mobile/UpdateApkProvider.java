/*
 * Exposes exactly one file, files/updates/update.apk, under one fixed content URI built from the
 * package name. Every entry point compares the incoming URI with that URI and refuses anything
 * else. Reads open the file read-only, query reports its display name and size, and insert, update
 * and delete throw.
 */
package tr.com.pririza.mobile;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only content provider that shares only the downloaded update APK. */
public final class UpdateApkProvider extends ContentProvider {
  static final String MIME = "application/vnd.android.package-archive";

  static File file(Context context) {
    return new File(new File(context.getFilesDir(), "updates"), "update.apk");
  }

  /**
   * The authority is the package name plus ".updates" and must match the authority the provider is
   * registered under for this URI to resolve.
   */
  static Uri uri(Context context) {
    return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + context.getPackageName()
        + ".updates/apk/update.apk");
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    if (!uri.equals(uri(getContext()))) throw new IllegalArgumentException("Unknown update URI");
    return MIME;
  }

  /**
   * Exact URI equality means no caller-supplied path ever becomes a file name. A missing file
   * gives FileNotFoundException, which query turns into null.
   */
  private File allowed(Uri uri) throws FileNotFoundException {
    if (!uri.equals(uri(getContext()))) throw new FileNotFoundException("Unknown update URI");
    File file = file(getContext());
    if (!file.isFile()) throw new FileNotFoundException("Update missing");
    return file;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode other than plain "r", such as "rw" or "w", is refused.
    if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
    return ParcelFileDescriptor.open(allowed(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    try {
      File file = allowed(uri);
      // A null projection defaults to the two OpenableColumns, so a receiver asking for all
      // columns still gets name and size.
      if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        // The display name is fixed whatever the file on disk is called, and unknown columns get
        // null.
        if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "Market-update.apk";
        else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        else row[i] = null;
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Read only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Read only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Read only");
  }
}
