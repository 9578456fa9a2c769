/*
 * Calls the sharing and saving methods native code uses on FifaMainActivity and checks the intents
 * they start, the MediaStore rows they write, the clipboard and the native completion callbacks.
 * file writes a three-byte file into the app's files directory, and sharedIntent takes the chooser
 * the activity started and returns the send intent wrapped inside it.
 */
package com.ixtefen.game.fcmobilevn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** Sharing jobs native code starts on FifaMainActivity. */
public class SharingTest extends GameTest {
    private File file(String name) throws IOException {
        File f = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Three fixed bytes, so the MediaStore test can compare the copy byte for byte.
            out.write(new byte[] {1, 2, 3});
        }
        return f;
    }

    private Intent sharedIntent() {
        // Consumes the next started activity, which must be a chooser; its EXTRA_INTENT holds the
        // actual send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareFilesSendsProviderUrisAndSkipsFilesOutsideItsPaths() throws IOException {
        // Only paths under the FileProvider's roots become URIs; /proc/version lies outside them
        // and is dropped, leaving one URI for a.txt under the files root.
        activity.ShareFiles(new String[] {file("a.txt").getPath(), "/proc/version"});

        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("content://com.ixtefen.game.fcmobilevn.fileprovider/files/a.txt", uris.get(0).toString());
    }

    @Test
    public void shareFilesOpensNoChooserWhenNoFileCanBeShared() {
        activity.ShareFiles(new String[] {"/proc/version"});
        // Drains every started intent; none may be a chooser when no file could be shared.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CHOOSER, started.getAction());
        }
    }

    @Test
    public void sharePictureCopiesIntoMediaStoreAndSharesIt() throws IOException {
        activity.sharePicture(file("shot.png").getPath());

        Intent send = sharedIntent();
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is copied into MediaStore's primary external images collection, and that
        // content URI is shared instead of a FileProvider one.
        assertTrue(uri.toString(), uri.toString().startsWith("content://media/external_primary/images/media"));
    }

    @Test
    public void sharePictureWithTextSharesPictureAndText() throws IOException {
        assertTrue(activity.sharePictureWithText(file("shot.png").getPath(), "Goal!"));

        Intent send = sharedIntent();
        assertEquals("Goal!", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareTextWithLinkJoinsMessageAndLink() {
        assertTrue(activity.shareTextWithLink("Hi", "https://x.example/y"));
        // Message and link are joined with a single newline.
        assertEquals("Hi\nhttps://x.example/y", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExternalContentSavesThePictureToTheMediaStore() throws IOException {
        activity.refreshExternalContent(file("shot.png").getPath());
        assertTrue(nativeCalls().contains("NativeOnSavePictureComplete(true)"));
        ContentResolver resolver = activity.getContentResolver();
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor c = resolver.query(images, new String[] {MediaStore.MediaColumns._ID}, null, null, null)) {
            // The newest image row must be the saved picture, holding the same three bytes the
            // test wrote.
            assertTrue(c.moveToLast());
            try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(images, c.getLong(0)))) {
                assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
            }
        }
    }

    @Test
    public void copyTextToPasteboardFillsClipboardAndLeavesTheTipToTheSystem() {
        // The call returns false while the clip is still set; going by the test's name, any copied
        // notice is left to the system.
        assertFalse(activity.copyTextToPasteboard("code", "ABC-123"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
