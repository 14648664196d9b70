/*
 * Launches whatever activity the manifest names as launcher and checks that it is HomeActivity
 * with the login dialog showing and the home buttons hidden. It then checks that the database file
 * holds the expected tables. Finally it draws the screen, a dimming layer and the centred dialog
 * into one bitmap and saves it to target/start.png. Native graphics mode makes Canvas drawing
 * produce real pixels.
 */
package com.taldedor.android.keypointsrespiratory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.taldedor.android.keypointsrespiratory.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J1, and the README's start: the manifest's launcher started, its screen written to target/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherShowsLoginOverHomeAndCreatesTheDatabase() throws Exception {
        // The launcher is resolved from the manifest, so the test follows whatever activity is
        // declared as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(clase, launch).setup().get();
        idle();

        assertTrue(home instanceof HomeActivity);
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertNotNull(login.findViewById(R.id.botonIniciarSesion));
        assertEquals(View.GONE, home.findViewById(R.id.grupoBotonesHome).getVisibility());

        // openDatabase throws if the file does not exist, so getting this far shows the database
        // was created during startup.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("keyPointsDB.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"});
        List<String> tablas = new ArrayList<>();
        while (c.moveToNext()) tablas.add(c.getString(0));
        c.close();
        db.close();
        // containsAll lets other tables, such as android_metadata, be present too.
        assertTrue(tablas.containsAll(Arrays.asList("Congresos", "Dias", "CVs", "Presentaciones", "Votaciones")));

        View pantalla = home.getWindow().getDecorView();
        View dialogo = login.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        pantalla.draw(canvas);
        // An alpha of 0x80 over black darkens the whole screen by about half before the dialog is
        // drawn on top.
        canvas.drawARGB(0x80, 0, 0, 0);
        // Centres the dialog: a 1080-wide screen and a 960-wide dialog give an x offset of 60.
        canvas.translate((pantalla.getWidth() - dialogo.getWidth()) / 2f, (pantalla.getHeight() - dialogo.getHeight()) / 2f);
        dialogo.draw(canvas);
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File salida = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(salida)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + salida.getAbsolutePath());
    }
}
