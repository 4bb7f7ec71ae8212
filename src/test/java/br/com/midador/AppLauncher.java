package br.com.midador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's host part (run by stubs/start.sh, not by the test suite): Robolectric stands in
 * for the phone. Creates MainActivity with MAIN, or with the link in -Dmidador.open, lets its main
 * looper and worker settle, prints the texts on screen and writes target/midador-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test public void start() throws Exception {
        String link = System.getProperty("midador.open", "");
        Activity activity = TestSupport.start(link.isEmpty() ? null : link);
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        View root = activity.getWindow().getDecorView();
        System.out.println("---- tela ----\n" + TestSupport.screen(root) + "--------------");
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            System.out.println("---- janela aberta ----\n" + TestSupport.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()) + "--------------");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/midador-screen.png");
        try (FileOutputStream output = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("Imagem da tela: " + png.getAbsolutePath());
    }
}
