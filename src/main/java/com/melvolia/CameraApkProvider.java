/*
 * Serves read-only files through a content provider. A path starting with /media/ maps to a file
 * in a MelvoLia folder under public DCIM, falling back to the app's external files folder. Every
 * other URI maps to update_camera.apk in the cache folder. resolveFile does this mapping for both
 * openFile and query, while getType chooses a MIME type from the path suffix alone.
 */
package com.melvolia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class CameraApkProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    private File resolveFile(Uri uri) throws FileNotFoundException {
        if (getContext() == null) throw new FileNotFoundException("Sem contexto");
        // A null URI gives an empty path, which falls through to the APK branch.
        String path = uri == null ? "" : uri.getPath();
        if (path != null && path.startsWith("/media/")) {
            String relative = path.substring("/media/".length());
            // Only the last path component is kept, so /media/a/b.jpg looks up b.jpg.
            File name = new File(relative);
            File publicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MelvoLia");
            File f = new File(publicDir, name.getName());
            if (f.exists()) return f;
            File privateDir = new File(getContext().getExternalFilesDir(null), "MelvoLia");
            f = new File(privateDir, name.getName());
            if (!f.exists()) throw new FileNotFoundException("Arquivo de midia nao encontrado: " + name.getName());
            return f;
        }

        File f = new File(getContext().getCacheDir(), "update_camera.apk");
        if (!f.exists()) throw new FileNotFoundException("APK nao encontrado");
        return f;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolveFile(uri);
        // Opened read-only whatever mode the caller requests.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File f = resolveFile(uri);
            // Without a projection, the cursor returns the display name and size columns.
            if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            Object[] row = new Object[projection.length];
            // Unknown columns are filled with null; a projection of {SIZE, "_data"} yields {file
            // length, null}.
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
                else row[i] = null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (Exception e) {
            // A missing file or any other error returns a null cursor instead of throwing.
            return null;
        }
    }

    @Override public String getType(Uri uri) {
        String path = uri == null ? "" : uri.getPath();
        if (path != null && path.endsWith(".mp4")) return "video/mp4";
        if (path != null && (path.endsWith(".jpg") || path.endsWith(".jpeg"))) return "image/jpeg";
        // Any other path, including media files with other extensions, reports the APK MIME type.
        return "application/vnd.android.package-archive";
    }
    /**
     * Writes are not supported: insert returns null and delete and update report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
