/*
 * Drives the open event's buttons in MainActivity with Robolectric, through TestSupport's signIn,
 * click, await, screen and find helpers. Every test starts from the same signed-in account with
 * the event "Casamento Ana e Leo" opened. The tests check the saved, turned and overlaid photo,
 * the share intents for photos and videos, and the downloads dialog's package, QR, revoke and
 * resume steps. Files are placed directly in the app's folders, and then the results are checked
 * in the views, the started intents, the preferences and the server's answers.
 */
package br.com.midador;

import static br.com.midador.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * NATIVE graphics mode makes Bitmap pixels, compression and EXIF real, which the pixel assertions
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventActionsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("midador", 0);
    /**
     * Computed the same way as MainActivity's photos(), so signIn must leave acc_estudio and
     * evt_casamento_ana as the stored account and event.
     */
    private final File folder = new File(context.getFilesDir(), "photos/" + UUID.nameUUIDFromBytes("acc_estudio:evt_casamento_ana".getBytes(StandardCharsets.UTF_8)));
    private MainActivity activity;

    /**
     * Waiting for "Tirar foto" confirms open()'s worker task finished and showActions ran.
     */
    @Before public void openEvent() throws Exception {
        activity = signIn("estudio@midador.test", "foto123");
        click(activity, "Casamento Ana e Leo");
        await(() -> button(activity.getWindow().getDecorView(), "Tirar foto") != null);
    }

    /** A landscape JPEG, blue left half and green right half, whose EXIF says to turn it 90 degrees. */
    private byte[] cameraJpeg() throws Exception {
        // 40 by 20: columns 0 to 19 blue, 20 to 39 green.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 20; y++) bitmap.setPixel(x, y, x < 20 ? Color.BLUE : Color.GREEN);
        File file = File.createTempFile("camera", ".jpg");
        try (FileOutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output); }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the EXIF tag is changed; the pixels stay landscape, so any turning must come from
        // the app reading the tag.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    private String status() { return screen(activity); }
    private View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }
    private Intent shared() throws Exception {
        // The started activity is the chooser; the ACTION_SEND intent sits inside it as
        // EXTRA_INTENT.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }
    /**
     * Writes camera bytes straight into the event folder under any name, including .pending,
     * without savePhoto's processing.
     */
    private void photo(String name) throws Exception { folder.mkdirs(); Files.write(new File(folder, name).toPath(), cameraJpeg()); }
    /**
     * Prefix of the preferences keys the downloads dialog uses for this account, device and event;
     * -key and -items are read below.
     */
    private String scope() { return "event-download-acc_estudio-" + prefs.getString("deviceId", "") + "-evt_casamento_ana"; }

    /**
     * The overlay is 10 by 10 with its right half red. The 40 by 20 photo turned 90 degrees
     * becomes 20 by 40 with blue on top, and cropping to the square overlay gives 20 by 20. So
     * (2,2) is blue, (2,17) is green and (17,10) is the overlay's red.
     */
    @Test public void aPhotoIsSavedTurnedCroppedToTheOverlayAndShown() throws Exception {
        Bitmap frame = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int x = 5; x < 10; x++) for (int y = 0; y < 10; y++) frame.setPixel(x, y, Color.RED);
        File overlays = new File(context.getCacheDir(), "event-overlays/" + EventCleanupSync.sha("acc_estudio") + "/" + EventCleanupSync.sha("evt_casamento_ana"));
        overlays.mkdirs();
        try (FileOutputStream output = new FileOutputStream(new File(overlays, "frame.png"))) { frame.compress(Bitmap.CompressFormat.PNG, 100, output); }
        activity.savePhoto(cameraJpeg());
        await(() -> status().contains("Foto salva."));
        File[] saved = folder.listFiles();
        // Exactly one file, so the save leaves no second file behind in the folder.
        assertEquals(1, saved.length);
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(20, photo.getWidth()); assertEquals(20, photo.getHeight());
        assertTrue(Color.blue(photo.getPixel(2, 2)) > 200 && Color.green(photo.getPixel(2, 17)) > 200 && Color.red(photo.getPixel(17, 10)) > 200);
        // The thumbnail was set on the action area's ImageView.
        assertNotNull(((ImageView) find(activity.getWindow().getDecorView(), view -> view instanceof ImageView)).getDrawable());
    }

    @Test public void theNewestPhotoIsSharedAsALink() throws Exception {
        click(activity, "Compartilhar foto");
        // With no .jpg yet, the worker's IOException message reaches the status text.
        await(() -> status().contains("Tire uma foto antes de compartilhar."));
        photo("photo_1.jpg");
        click(activity, "Compartilhar foto");
        // The shared text is a link on the test server, ending in a 43-character URL-safe token.
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).matches("https://127\\.0\\.0\\.1:[0-9]+/v1/photo-shares/[A-Za-z0-9_-]{43}"));
    }

    @Test public void theFinalVideoIsSentThroughTheProvider() throws Exception {
        click(activity, "Compartilhar video");
        // Without a final MP4, the status shows the message and no chooser starts.
        await(() -> status().contains("Nenhum video final deste evento neste celular."));
        File video = new File(context.getFilesDir(), "final-mp4/acc_estudio/evt_casamento_ana/final.mp4");
        video.getParentFile().mkdirs(); Files.write(video.toPath(), "mp4-bytes".getBytes(StandardCharsets.UTF_8));
        // As on many devices, the provider's folder is reached through a symbolic link.
        Files.createSymbolicLink(new File(context.getFilesDir(), FinalMp4FileProvider.ROOT_SEGMENT).toPath(), Files.createDirectories(new File(context.getFilesDir(), "linked").toPath()));
        click(activity, "Compartilhar video");
        Intent send = shared();
        assertEquals(FinalMp4FileProvider.MIME_TYPE, send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reads through the content resolver, proving the URI resolves to the copied bytes despite
        // the linked folder.
        try (InputStream input = context.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals("mp4-bytes", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void generate() throws Exception {
        click(activity, "Downloads");
        // The generate button may exist before it is enabled, so both conditions are awaited.
        await(() -> button(dialog(), "Gerar ZIP e QR Code") != null && button(dialog(), "Gerar ZIP e QR Code").isEnabled());
        button(dialog(), "Gerar ZIP e QR Code").performClick();
        await(() -> screen(dialog()).contains("Link valido ate"));
    }

    /**
     * The queue holds one uploaded item with 2 MiB and one still waiting, for the same account and
     * event. Together with photo_1.jpg and photo_2.pending, the summary must read "1 videos e 2
     * fotos".
     */
    @Test public void downloadsPackagesVideosAndPhotosShowsTheQrRevokesAndResumes() throws Exception {
        Files.write(new File(context.getFilesDir(), "android-gallery-send-offline-queue.json").toPath(), ("{\"items\":[{\"accountId\":\"acc_estudio\",\"eventId\":\"evt_casamento_ana\","
                + "\"mediaItemId\":\"med_casamento_1\",\"byteSize\":2097152},{\"accountId\":\"acc_estudio\",\"eventId\":\"evt_casamento_ana\"}]}").getBytes(StandardCharsets.UTF_8));
        photo("photo_1.jpg"); photo("photo_2.pending");
        generate();
        assertTrue(screen(dialog()), screen(dialog()).contains("1 videos e 2 fotos"));
        assertNotNull(((ImageView) find(dialog(), view -> view instanceof ImageView && view.getVisibility() == View.VISIBLE)).getDrawable());
        button(dialog(), "Copiar link").performClick();
        String link = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith(api() + "/v1/event-downloads/"));
        button(dialog(), "Revogar link").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Revoking, once confirmed, clears the stored package key.
        await(() -> prefs.getString(scope() + "-key", "").isEmpty());
        // The last shown dialog is the confirmation, so the one before it is the downloads dialog.
        AlertDialog downloads = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertNotNull(button(downloads.getWindow().getDecorView(), "Gerar ZIP e QR Code"));
        button(downloads.getWindow().getDecorView(), "Gerar ZIP e QR Code").performClick();
        await(() -> screen(downloads.getWindow().getDecorView()).contains("Link valido ate"));
        downloads.dismiss();
        // A new dialog shows the link again, so the regenerated package must still be stored.
        click(activity, "Downloads");
        await(() -> screen(dialog()).contains("Link valido ate"));
    }

    /**
     * After a package exists, savePhoto's syncAutomatic must add the new photo. Its id is the file
     * name without .jpg, and the server then counts 2 photos.
     */
    @Test public void aNewPhotoUpdatesTheExistingPackage() throws Exception {
        photo("photo_1.jpg");
        generate();
        ShadowDialog.getLatestDialog().dismiss();
        activity.savePhoto(cameraJpeg());
        await(() -> folder.list((directory, name) -> name.endsWith(".jpg")).length == 2);
        String added = folder.list((directory, name) -> !name.equals("photo_1.jpg"))[0].replace(".jpg", "");
        await(() -> prefs.getString(scope() + "-items", "").contains(added));
        JSONObject ready = (JSONObject) get("/v1/device/events/evt_casamento_ana/downloads/" + prefs.getString(scope() + "-key", ""), prefs.getString("deviceToken", ""));
        assertEquals(2, ready.getInt("photoCount"));
    }
}
