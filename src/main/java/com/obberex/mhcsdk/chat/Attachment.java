/*
 * Holds a content URI with its MIME type and display name, and can build one by asking the app's
 * ContentResolver for the type and the openable display name; the MIME prefix check decides how
 * the attachment is later shown.
 */
package com.obberex.mhcsdk.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public class Attachment {
    private final Uri uri;
    private final String mime;
    private final String name;

    public Attachment(Uri uri, String mime, String name) {
        this.uri = uri;
        this.mime = mime;
        this.name = name;
    }

    public Uri getUri() {
        return uri;
    }

    public String getMime() {
        return mime;
    }

    public String getName() {
        return name;
    }

    public boolean isImage() {
        // A null MIME type counts as not an image, so unknown types get the file layout.
        return mime != null && mime.startsWith("image/");
    }

    public static Attachment fromUri(Context ctx, Uri uri) {
        ContentResolver cr = ctx.getContentResolver();
        String mime = cr.getType(uri);
        String displayName = null;
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) displayName = c.getString(idx);
            }
        }
        // Falls back to the URI's last path segment when the query returns no row, no display-name
        // column or a null name; that segment may itself be null.
        if (displayName == null) displayName = uri.getLastPathSegment();
        return new Attachment(uri, mime, displayName);
    }
}
