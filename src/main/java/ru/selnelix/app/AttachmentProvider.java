/*
 * Serves the app's files to other apps under content://ru.selnelix.app.attachments/: an
 * attachment as /<id>, and the verified update APK as /update/selnelix.apk. Read-only; access
 * comes only through the grants that MainActivity adds to its intents.
 */
package ru.selnelix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class AttachmentProvider extends ContentProvider {
  private static final String UPDATE = "/update/selnelix.apk";

  @Override public boolean onCreate() {
    return true;
  }

  /**
   * Any path but a valid attachment id or the update APK, or a missing file, finds nothing.
   */
  private File file(Uri uri) throws FileNotFoundException {
    List<String> segments = uri.getPathSegments();
    File file = null;
    if (UPDATE.equals(uri.getPath())) {
      file = new File(new File(getContext().getFilesDir(), MainActivity.UPDATE_DIRECTORY), "selnelix.apk");
    } else if (segments.size() == 1 && MainActivity.validAttachmentId(segments.get(0))) {
      file = new File(new File(getContext().getFilesDir(), "attachments"), segments.get(0));
    }
    if (file == null || !file.isFile()) throw new FileNotFoundException(uri.toString());
    return file;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!"r".equals(mode)) throw new SecurityException("Read only");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) {
    if (UPDATE.equals(uri.getPath())) return MainActivity.APK_MIME;
    List<String> segments = uri.getPathSegments();
    return segments.size() == 1 && MainActivity.validAttachmentId(segments.get(0))
        ? MainActivity.mime(segments.get(0)) : null;
  }

  /**
   * Answers the display name (the name parameter, else the file's own) and the size.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    File file;
    try {
      file = file(uri);
    } catch (FileNotFoundException missing) {
      return null;
    }
    String name = uri.getQueryParameter("name");
    if (name == null || name.isEmpty()) name = file.getName();
    String[] columns = projection != null ? projection
        : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    Object[] row = new Object[columns.length];
    for (int index = 0; index < columns.length; index++) {
      if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) row[index] = name;
      else if (OpenableColumns.SIZE.equals(columns[index])) row[index] = file.length();
    }
    MatrixCursor cursor = new MatrixCursor(columns, 1);
    cursor.addRow(row);
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Read only");
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    throw new UnsupportedOperationException("Read only");
  }

  @Override public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException("Read only");
  }
}
