/*
 * Launches MainActivity with saved favourite and recent lists, checks that their rows appear in
 * saved order and that launching starts AlertService, then draws the window into target/screen.png
 * and prints every row name.
 */
package net.garrarix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: the start. Also the README's start command, which leaves target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
    @Test
    public void startShowsSavedListsAndStartsAlerts() throws Exception {
        // Favourites are saved in this order, so rows 0 and 1 must show kitchen then garage; only
        // kitchen is given the device URL.
        saveList("FAVORITE_JSON", entry("kitchen", deviceUrl(), 8, 1, "{}"), entry("garage", "", 4, 1, "{}"));
        saveList("RECENT_JSON", entry("cellar", "", 2, 1, "{}"));
        MainActivity activity = launch();

        assertEquals("kitchen", rowName(activity, R.id.main_favorites, 0));
        assertEquals("garage", rowName(activity, R.id.main_favorites, 1));
        assertEquals("cellar", rowName(activity, R.id.main_recent, 0));
        // Robolectric records services that were started instead of running them, and this takes
        // the first one the application started.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AlertService.class.getName(), service.getComponent().getClassName());

        View screen = activity.getWindow().getDecorView();
        // With NATIVE graphics mode, draw paints real pixels, so the PNG shows the laid-out
        // screen; FileOutputStream throws if the target folder does not exist.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each list is walked until row gives null, so every row is printed with its list's label.
        for (int list : new int[] {R.id.main_favorites, R.id.main_recent})
            for (int i = 0; row(activity, list, i) != null; i++)
                System.out.println((list == R.id.main_favorites ? "favourite: " : "recent: ") + rowName(activity, list, i));
    }
}
