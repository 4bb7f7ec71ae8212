/*
 * Checks, under Robolectric, the rules of parts that the screen tests do not reach: event link
 * parsing, the renewal rule of the login answer, release validation, photo geometry, the MP4
 * content provider and API address normalization. Most tests pass one valid input, then a series
 * of invalid ones, expecting null, an exception, or both.
 */
package br.com.midador;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import br.com.midador.offline.OfflineSyncCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the app's parts that the screen tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void eventLinksMustBeExactAndComplete() {
        // %26 and %3D decode to "&" and "=" inside the query value instead of splitting it into
        // more parameters.
        EventOpenRequest request = EventOpenRequest.parse("midador://event/open?accountId=acc_1&eventId=evt_1&query=Ana%26Leo%3D1");
        assertEquals("acc_1", request.accountId); assertEquals("evt_1", request.eventId); assertEquals("Ana&Leo=1", request.query);
        // Rejected in turn: null, another scheme, a port, a fragment, an extra parameter, a
        // repeated parameter, a blank query, a line break, a slash in an id, and a parameter with
        // no value.
        for (String bad : new String[] { null, "https://event/open?accountId=a&eventId=e&query=q", "midador://event:80/open?accountId=a&eventId=e&query=q",
                "midador://event/open?accountId=a&eventId=e&query=q#x", "midador://event/open?accountId=a&eventId=e&query=q&extra=1",
                "midador://event/open?accountId=a&accountId=b&eventId=e&query=q", "midador://event/open?accountId=a&eventId=e&query=%20",
                "midador://event/open?accountId=a&eventId=e&query=a%0Ab", "midador://event/open?accountId=a/b&eventId=e&query=q", "midador://event/open?accountId" })
            assertNull(bad, EventOpenRequest.parse(bad));
    }

    @Test public void renewalIsRequiredOnlyWhenSomethingExpiredAndNothingIsActive() throws Exception {
        // An answer with master true returns false without needing credits. Any available credit
        // outweighs expired ones, "expired" with nothing active returns true, and an answer with
        // neither master nor credits throws.
        assertFalse(CustomerLoginApi.renewalRequired(new JSONObject("{\"master\":true}")));
        assertFalse(CustomerLoginApi.renewalRequired(new JSONObject("{\"demo\":{\"status\":\"expired\"},\"credits\":[{\"status\":\"expired\"},{\"status\":\"available\"}]}")));
        assertTrue(CustomerLoginApi.renewalRequired(new JSONObject("{\"demo\":{\"status\":\"expired\"},\"credits\":[]}")));
        assertTrue(CustomerLoginApi.renewalRequired(new JSONObject("{\"credits\":[{\"status\":\"expired\"}]}")));
        assertFalse(CustomerLoginApi.renewalRequired(new JSONObject("{\"credits\":[]}")));
        assertThrows(JSONException.class, () -> CustomerLoginApi.renewalRequired(new JSONObject("{}")));
    }

    /**
     * Starts from a valid release and replaces one field, so each case differs from the valid one
     * in a single value.
     */
    private static String release(String field, Object value) throws Exception {
        return new JSONObject("{\"applicationId\":\"br.com.midador\",\"versionCode\":5,\"versionName\":\"1.4.2\",\"minSdk\":26,\"notes\":\"Novidades\"}").put(field, value).toString();
    }

    @Test public void releasesAreCheckedBeforeTheyAreOffered() throws Exception {
        TestSupport.api(); // UpdateNotice reads midador.releaseUrl once, when it loads
        // 30 is the device SDK level the release is checked against.
        UpdateNotice.Release release = UpdateNotice.parse(release("versionCode", 5), 30);
        assertEquals(5, release.code); assertEquals("1.4.2", release.name);
        // A release needing a newer SDK than the device gives null, not an exception; only
        // malformed fields throw.
        assertNull(UpdateNotice.parse(release("minSdk", 33), 30));
        // Thrown for: another applicationId, a pre-release versionName, blank notes, minSdk 25,
        // and versionCode 0.
        for (String bad : new String[] { release("applicationId", "com.outro"), release("versionName", "1.4.2-beta"), release("notes", " "), release("minSdk", 25), release("versionCode", 0) })
            assertThrows(IllegalArgumentException.class, () -> UpdateNotice.parse(bad, 30));
    }

    @Test public void photoGeometry() {
        assertEquals(180, PhotoGeometry.jpegRotation(270, 90, true));
        assertEquals(0, PhotoGeometry.jpegRotation(270, 90, false));
        // The two arrays are parallel widths and heights, and the result is an index: 4000x3000
        // wins over 640x480 and 5000x4000, and 6000x4000 wins over 8000x6000.
        assertEquals(1, PhotoGeometry.selectSize(new int[] { 640, 4000, 5000 }, new int[] { 480, 3000, 4000 }));
        assertEquals(1, PhotoGeometry.selectSize(new int[] { 8000, 6000 }, new int[] { 6000, 4000 }));
        // The result is left, top, right, bottom. For 1080:1920 on 4000x3000, width =
        // 3000*1080/1920 = 1687.5, rounded to 1688, and left = (4000-1688)/2 = 1156. For 2:1,
        // height = 4000/2 = 2000 and top = (3000-2000)/2 = 500.
        assertArrayEquals(new int[] { 1156, 0, 2844, 3000 }, PhotoGeometry.crop(4000, 3000, 1080, 1920));
        assertArrayEquals(new int[] { 0, 500, 4000, 2500 }, PhotoGeometry.crop(4000, 3000, 2, 1));
    }

    @Test public void theVideoProviderServesOnlyReadableMp4FilesInsideItsFolder() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File video = new File(files, "shared-final-mp4/evt/final.mp4"), outside = new File(files, "final-mp4/final.mp4"), text = new File(files, "shared-final-mp4/notes.txt");
        // Three bytes each, so the size column must read 3.
        for (File file : new File[] { video, outside, text }) { file.getParentFile().mkdirs(); Files.write(file.toPath(), new byte[] { 1, 2, 3 }); }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = FinalMp4FileProvider.contentUriFor(RuntimeEnvironment.getApplication(), video);
        assertEquals("content://br.com.midador.finalmp4.fileprovider/shared-final-mp4/evt/final.mp4", uri.toString());
        // Column 0 holds the display name and column 1 the size.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) { assertTrue(cursor.moveToFirst()); assertEquals("final.mp4", cursor.getString(0)); assertEquals(3, cursor.getLong(1)); }
        assertEquals("video/mp4", resolver.getType(uri));
        // A file outside shared-final-mp4 gets no URI at all.
        assertThrows(FileNotFoundException.class, () -> FinalMp4FileProvider.contentUriFor(RuntimeEnvironment.getApplication(), outside));
        String root = "content://br.com.midador.finalmp4.fileprovider/shared-final-mp4/";
        // An encoded "../" escape, a non-MP4 file, a missing file and another root must all yield
        // no type and no stream.
        for (String bad : new String[] { root + "..%2Ffinal-mp4%2Ffinal.mp4", root + "notes.txt", root + "evt/missing.mp4", "content://br.com.midador.finalmp4.fileprovider/outro/evt/final.mp4" }) {
            assertNull(bad, resolver.getType(Uri.parse(bad)));
            assertThrows(bad, FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(bad)));
        }
        // Reading is allowed, but writing must fail even for a valid URI.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
    }

    @Test public void apiAddressesAreHttpsOrHttpOnALocalNetwork() {
        // Surrounding spaces and trailing slashes are trimmed. Plain http is accepted only for a
        // local-network or loopback host.
        assertEquals("https://api.midador.test/base", OfflineSyncCore.normalizePrivateHttpBaseUrl("  https://api.midador.test/base// "));
        assertEquals("http://192.168.0.10:8080", OfflineSyncCore.normalizePrivateHttpBaseUrl("http://192.168.0.10:8080/"));
        assertEquals("http://127.0.0.1:8787", OfflineSyncCore.normalizePrivateHttpBaseUrl("http://127.0.0.1:8787"));
        // Rejected: http to a public address or a host name, other schemes, no host, and text that
        // is not a URL.
        for (String bad : new String[] { "http://8.8.8.8", "http://api.midador.test", "ftp://10.0.0.1", "https://", "nada" })
            assertThrows(bad, IllegalArgumentException.class, () -> OfflineSyncCore.normalizePrivateHttpBaseUrl(bad));
    }
}
