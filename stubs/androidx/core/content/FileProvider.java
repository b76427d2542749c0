/*
 * Stand-in for androidx.core's FileProvider, which is not served here: only the member the app
 * calls. It shares the cache folder's updates/ as res/xml/updates.xml declares it.
 */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FileProvider {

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
}
