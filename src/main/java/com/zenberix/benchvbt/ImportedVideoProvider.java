/*
 * Serves imported video files to other apps as read-only content, mapping a URI of the form
 * authority/folder/file to a file under the directory returned by ImportedVideoStore.directoryFor.
 * resolve checks the authority, the path shape and the canonical location, and openFile, getType
 * and query all go through it; insert, update and delete always throw.
 */
package com.zenberix.benchvbt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class ImportedVideoProvider extends ContentProvider {
    /**
     * Accepts only this package's .videos authority and exactly two segments, the first being 36
     * characters of lowercase hex digits and hyphens; anything else is reported as a missing file.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (!(getContext().getPackageName() + ".videos").equals(uri.getAuthority())
            || segments.size() != 2
            || !segments.get(0).matches("[a-f0-9-]{36}")) {
            throw new FileNotFoundException("Invalid video URI");
        }
        try {
            // Canonical paths must stay exactly root/folder/file to rule out traversal.
            File root = ImportedVideoStore.directoryFor(getContext()).getCanonicalFile();
            File folder = new File(root, segments.get(0)).getCanonicalFile();
            File file = new File(folder, segments.get(1)).getCanonicalFile();
            // getCanonicalFile also resolves symbolic links, so a link leading outside root fails
            // the parent checks; directories fail isFile.
            if (!root.equals(folder.getParentFile()) || !folder.equals(file.getParentFile()) || !file.isFile()) {
                throw new FileNotFoundException("Video is unavailable");
            }
            return file;
        } catch (IOException exception) {
            throw new FileNotFoundException("Video is unavailable");
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r", including "w" or "rw", is refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read-only video provider");
        }
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        try {
            String name = resolve(uri).getName();
            // Takes the text after the last dot, e.g. "Clip.MKV" gives "mkv"; for a name with no
            // dot, lastIndexOf returns -1 and substring(0) yields the whole name.
            String extension = name.substring(name.lastIndexOf('.') + 1)
                .toLowerCase(Locale.ROOT);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // Unknown extensions and non-video types fall back to video/mp4.
            return type == null || !type.startsWith("video/") ? "video/mp4" : type;
        } catch (FileNotFoundException exception) {
            // null is returned for a URI that does not resolve.
            return null;
        }
    }

    @Override
    public Cursor query(
        Uri uri,
        String[] projection,
        String selection,
        String[] arguments,
        String sort
    ) {
        try {
            File file = resolve(uri);
            // A null projection returns display name, size and last_modified.
            if (projection == null) {
                projection = new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE,
                    "last_modified"
                };
            }
            Object[] values = new Object[projection.length];
            // Unrecognised columns stay null in the single returned row.
            for (int index = 0; index < projection.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) {
                    values[index] = file.getName();
                } else if (OpenableColumns.SIZE.equals(projection[index])) {
                    values[index] = file.length();
                } else if ("last_modified".equals(projection[index])) {
                    values[index] = file.lastModified();
                }
            }
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException exception) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(
        Uri uri,
        ContentValues values,
        String selection,
        String[] arguments
    ) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException("Read-only");
    }

    /**
     * Returns true with no setup; each call resolves its file afresh.
     */
    @Override public boolean onCreate() { return true; }
}
