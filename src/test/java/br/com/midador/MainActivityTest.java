/*
 * Drives MainActivity end to end under Robolectric against the local API server that TestSupport
 * starts, then checks what the app leaves behind: visible screen text, the "midador" shared
 * preferences and files under the app's files directory. Each test either signs in through the
 * login form or seeds preferences and starts the activity with a deep link. It then polls with
 * await, because results come back from the worker and reach the screen only as the main looper
 * runs. The file and photos helpers build the per-account, per-event folders that cleanup must
 * delete or keep.
 */
package br.com.midador;

import static br.com.midador.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reads the same "midador" preferences the activity writes, with mode 0 (private), so
     * assertions see exactly what the app saved.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("midador", 0);
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    /**
     * Creates parent folders as needed and writes the relative path itself as content, so every
     * seeded file exists and is non-empty until the app deletes it.
     */
    private File file(String path) throws Exception {
        File file = new File(files, path); file.getParentFile().mkdirs(); Files.write(file.toPath(), path.getBytes(StandardCharsets.UTF_8)); return file;
    }

    /**
     * The folder is a name-based UUID of "account:event", so a given pair always yields the same
     * name. The cleanup tests expect the app to find and delete this folder, so they depend on the
     * app deriving the name the same way.
     */
    private static String photos(String account, String event) { return "photos/" + UUID.nameUUIDFromBytes((account + ":" + event).getBytes(StandardCharsets.UTF_8)); }

    /**
     * Besides the listed events, an event still in preparation must stay hidden, and sign-in must
     * store the account id, a non-empty token and a device id prefixed "dev_".
     */
    @Test public void signInListsOnlyTheAssignedEventsAndSavesTheToken() throws Exception {
        MainActivity activity = signIn("estudio@midador.test", "foto123");
        String screen = screen(activity);
        assertTrue(screen, screen.contains("Casamento Ana e Leo") && screen.contains("Formatura 2026"));
        assertFalse(screen.contains("Evento em preparo"));
        assertEquals("acc_estudio", prefs.getString("loginAccountId", ""));
        assertFalse(prefs.getString("deviceToken", "").isEmpty());
        assertTrue(prefs.getString("deviceId", "").startsWith("dev_"));
    }

    @Test public void signInErrorsShowTheirMessagesAndSaveNoToken() throws Exception {
        MainActivity activity = start(null);
        // Each row holds an email, a password and a fragment of the expected message. All rows run
        // on one activity, so each error must leave the form usable for the next attempt.
        String[][] cases = { { "estudio@midador.test", "errada", "E-mail ou senha invalidos, ou acesso expirado." },
                { "lotado@midador.test", "foto123", "O limite foi atingido" }, { "demo@midador.test", "foto123", "periodo DEMO expirou" } };
        for (String[] value : cases) {
            type(activity, "E-mail", value[0]); type(activity, "Senha", value[1]); click(activity, "Entrar");
            // Polls because the server's answer arrives off the main thread.
            await(() -> screen(activity).contains(value[2]));
        }
        // The empty default means none of the failed attempts wrote a token.
        assertEquals("", prefs.getString("deviceToken", ""));
    }

    @Test public void anExpiredOrOverLimitDeviceDoesNotOpenTheEvent() throws Exception {
        // commit writes synchronously, so the token and account are in place before the activity
        // reads them at start.
        prefs.edit().putString("deviceToken", "token-demo-1").putString("loginAccountId", "acc_demo").commit();
        MainActivity demo = start("midador://event/open?accountId=acc_demo&eventId=evt_demo_aniversario&query=Aniversario");
        await(() -> screen(demo).contains("Seu plano ou periodo DEMO expirou."));
        prefs.edit().putString("deviceToken", "token-lotado-2").putString("loginAccountId", "acc_lotado").commit();
        MainActivity full = start("midador://event/open?accountId=acc_lotado&eventId=evt_lotado_show&query=Show");
        await(() -> screen(full).contains("fora do limite atual"));
        // No eventId was stored and no camera button exists, so neither rejected event was opened.
        assertEquals("", prefs.getString("eventId", ""));
        assertNull(button(full.getWindow().getDecorView(), "Tirar foto"));
    }

    @Test public void linksOpenTheEventOnlyWhenValidAndOfTheSignedInAccount() throws Exception {
        MainActivity activity = signIn("estudio@midador.test", "foto123");
        // This link has no query, so it is rejected as invalid; the next belongs to another
        // account; only the third is complete and matches the signed-in account.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("midador://event/open?accountId=acc_estudio&eventId=evt_casamento_ana")));
        // No await here: the rejection message must already be on screen when onNewIntent returns.
        assertTrue(screen(activity).contains("Link de evento invalido."));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("midador://event/open?accountId=acc_demo&eventId=evt_demo_aniversario&query=Festa")));
        assertTrue(screen(activity).contains("Entre na conta deste evento para abrir o link."));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("midador://event/open?accountId=acc_estudio&eventId=evt_casamento_ana&query=Casamento%20Ana")));
        await(() -> button(activity.getWindow().getDecorView(), "Tirar foto") != null);
        assertEquals("evt_casamento_ana", prefs.getString("eventId", ""));
        // The query's %20 is decoded to a space before it is saved as eventSlug.
        assertEquals("Casamento Ana", prefs.getString("eventSlug", ""));
    }

    @Test public void signInAppliesAndAcknowledgesCleanupsThenSendsTheGeneration() throws Exception {
        // Seeds a video and a photo folder for the event the server marks for cleanup, plus a
        // video of another event that must survive.
        File video = file("final-mp4/acc_estudio/evt_formatura/final.mp4"), photo = file(photos("acc_estudio", "evt_formatura") + "/p.jpg");
        File other = file("final-mp4/acc_estudio/evt_casamento_ana/final.mp4");
        signIn("estudio@midador.test", "foto123");
        // The generation stored under EventCleanupSync.key for the pair is the signal that the
        // cleanup was applied; "2" is the generation this test expects from the server.
        await(() -> "2".equals(prefs.getString(EventCleanupSync.key("acc_estudio", "evt_formatura"), "")));
        assertFalse(video.exists() || photo.exists());
        assertTrue(other.exists());
        String token = prefs.getString("deviceToken", "");
        // An empty pending list on the server means every cleanup was acknowledged.
        assertEquals(0, ((JSONArray) get("/v1/device/event-cleanups", token)).length());
        File shared = file("p.jpg");
        // Sharing a photo to the cleaned event must still succeed and return a share path.
        assertTrue(PhotoShareApi.share(api(), token, "evt_formatura", shared).contains("/v1/photo-shares/"));
    }

    @Test public void cleaningALocalEventRemovesOnlyItsFiles() throws Exception {
        // Only an account id is saved and no token, so the rows on screen come from the folders
        // seeded on disk.
        prefs.edit().putString("loginAccountId", "acc_estudio").commit();
        File video = file("final-mp4/acc_estudio/evt_a/final.mp4"), photo = file(photos("acc_estudio", "evt_a") + "/p.jpg");
        File kept = file("final-mp4/acc_estudio/evt_b/final.mp4");
        MainActivity activity = start(null);
        await(() -> screen(activity).contains("evt_a") && screen(activity).contains("evt_b"));
        // Takes the parent row of the label that reads exactly "evt_a", so the "Limpar" clicked is
        // that event's button and not the first one on screen.
        LinearLayout row = (LinearLayout) find(activity.getWindow().getDecorView(), view -> view instanceof TextView && "evt_a".contentEquals(((TextView) view).getText())).getParent();
        button(row, "Limpar").performClick();
        await(() -> !screen(activity).contains("evt_a"));
        assertFalse(video.exists() || photo.exists());
        assertTrue(kept.exists() && screen(activity).contains("evt_b"));
    }

    @Test public void checkingForUpdatesShowsTheNewerRelease() throws Exception {
        // An automatic prompt for this release was put off today, so only the manual check shows it.
        RuntimeEnvironment.getApplication().getSharedPreferences("midador_update_notice", 0).edit()
                .putLong("deferredCode", 2).putLong("deferredAt", System.currentTimeMillis()).commit();
        MainActivity activity = start(null);
        // One 100 ms looper pass gives any automatic prompt a chance to appear before asserting
        // that there is none.
        await(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(activity, "Verificar atualizacao");
        // The manual check fetches the release file at midador.releaseUrl, which api() set.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nova versão disponível", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("MidaDor 1.1.0"));
    }
}
