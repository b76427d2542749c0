/*
 * Stand-in for androidx.core's FileProvider, which is not served here: a provider (the manifest
 * declares it) with only the member the app calls. It shares the cache folder's updates/ as
 * res/xml/updates.xml declares it.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    /** content://AUTHORITY/updates/NAME for a file directly in the cache's updates/. */
    public static Uri getUriForFile(final Context context, final String authority, final File file) {
        try {
            final File shared = new File(context.getCacheDir(), "updates").getCanonicalFile();
            if (!shared.equals(file.getCanonicalFile().getParentFile())) {
                throw new IllegalArgumentException("Not in a shared folder: " + file);
            }
        } catch (final IOException e) {
            throw new IllegalArgumentException(e);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath("updates").appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        return null;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        return 0;
    }
}
