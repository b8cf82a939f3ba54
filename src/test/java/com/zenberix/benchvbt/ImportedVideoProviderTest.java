/*
 * Checks the content provider that serves the imported-video store under the authority
 * com.zenberix.benchvbt.videos. Before each test, a ten-byte file is written into a folder named
 * by ID under ImportedVideoStore's directory. One test reads that file back through the resolver:
 * its metadata columns, a video/ type and its exact bytes. The other test expects writes and
 * inserts, updates and deletes to be refused, along with URIs that have the wrong authority, a
 * malformed id, a dot-dot segment or a missing file.
 */
package com.zenberix.benchvbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportedVideoProviderTest {
    /**
     * A 36-character id in the shape the store names its folders by, unlike the "not-an-id" case
     * below.
     */
    private static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private static final byte[] BYTES = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'q', 't'};

    private ContentResolver resolver;
    private File video;

    @Before
    public void putVideoInStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        File folder = new File(ImportedVideoStore.directoryFor(context), ID);
        // mkdirs returns false if the folder already exists, so this fails unless the store starts
        // without this id's folder.
        assertTrue(folder.mkdirs());
        video = new File(folder, "clip.MOV");
        Files.write(video.toPath(), BYTES);
    }

    private static Uri uri(String authority, String path) {
        // The path is joined as given, so dot-dot segments reach the provider unchanged.
        return Uri.parse("content://" + authority + "/" + path);
    }

    @Test
    public void servesImportedVideoReadOnly() throws Exception {
        Uri uri = uri("com.zenberix.benchvbt.videos", ID + "/clip.MOV");
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("clip.MOV", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(BYTES.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
            // last_modified is not an OpenableColumns constant, so it is looked up by its literal
            // name and compared with the file's own timestamp.
            assertEquals(video.lastModified(), cursor.getLong(cursor.getColumnIndexOrThrow("last_modified")));
        }
        assertTrue(resolver.getType(uri).startsWith("video/"));
        try (InputStream input = resolver.openInputStream(uri)) {
            assertArrayEquals(BYTES, input.readAllBytes());
        }
    }

    @Test
    public void refusesWritesAndUnavailableUris() throws Exception {
        Uri good = uri("com.zenberix.benchvbt.videos", ID + "/clip.MOV");
        // openOutputStream asks for a writable descriptor, which the provider refuses with
        // FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(good));
        // Called directly, as no resolver routes another authority to it.
        try (ContentProviderClient client = resolver.acquireContentProviderClient(good)) {
            // The local provider instance lets query, getType and openFile be called with URIs the
            // resolver would not route to it.
            ContentProvider provider = client.getLocalContentProvider();
            // Cases in order: another authority, an id that is not 36 characters, a path that
            // climbs out and back into the same folder, a path ending in dot-dot, and a file
            // absent from a valid folder.
            for (Uri bad : new Uri[] {
                uri("com.zenberix.benchvbt.other", ID + "/clip.MOV"),
                uri("com.zenberix.benchvbt.videos", "not-an-id/clip.MOV"),
                uri("com.zenberix.benchvbt.videos", ID + "/../" + ID + "/clip.MOV"),
                uri("com.zenberix.benchvbt.videos", ID + "/.."),
                uri("com.zenberix.benchvbt.videos", ID + "/missing.mp4"),
            }) {
                // The URI string serves as the assertion message, so a failure names the case that
                // slipped through.
                assertNull(bad.toString(), provider.query(bad, null, null, null, null));
                assertNull(bad.toString(), provider.getType(bad));
                assertThrows(bad.toString(), FileNotFoundException.class, () -> provider.openFile(bad, "r"));
            }
        }
        // Through the resolver, each of the three write operations throws
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(good, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(good, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(good, null, null));
    }
}
