package br.com.midador;

import static br.com.midador.TestSupport.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void signInListsOnlyTheAssignedEventsAndSavesTheToken() throws Exception {
        MainActivity activity = signIn("estudio@midador.test", "foto123");
        String screen = screen(activity);
        assertTrue(screen, screen.contains("Casamento Ana e Leo") && screen.contains("Formatura 2026"));
        assertFalse(screen.contains("Evento em preparo"));
        SharedPreferences prefs = activity.getSharedPreferences("midador", 0);
        assertEquals("acc_estudio", prefs.getString("loginAccountId", ""));
        assertFalse(prefs.getString("deviceToken", "").isEmpty());
        assertTrue(prefs.getString("deviceId", "").startsWith("dev_"));
    }
}
