/*
 * Drives ActivitySelectCongreso. Before each test the app is only marked active, with nothing
 * stored, so opening the list does the download. mostrado turns the year groups into text and
 * filas counts rows straight from the app's SQLite file keyPointsDB.db. Tests compare the list
 * shown, row counts, saved images, update stamps, toasts and the number of "congresos" calls.
 */
package com.taldedor.android.keypointsrespiratory;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldedor.android.keypointsrespiratory.activities.ActivityCongreso;
import com.taldedor.android.keypointsrespiratory.activities.ActivitySelectCongreso;
import com.taldedor.android.keypointsrespiratory.datamanager.Datos;
import com.taldedor.android.keypointsrespiratory.datamanager.WebServiceLink;
import com.taldedor.android.keypointsrespiratory.entidades.Congreso;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 congress list, J8 open a congress, J9 refresh all. */
public class CongresosTest extends AppTestBase {

    @Before
    public void activada() {
        Datos.setAppActiva();
    }

    private ActivityController<ActivitySelectCongreso> lista() {
        ActivityController<ActivitySelectCongreso> c = Robolectric.buildActivity(ActivitySelectCongreso.class).setup();
        idle();
        return c;
    }

    /** The years shown, each as "year: name / city / dates; ...". */
    private static String mostrado(ActivitySelectCongreso a) {
        ViewGroup scroll = a.findViewById(R.id.containerCongresos);
        StringBuilder sb = new StringBuilder();
        // An empty container reads as "", which is what the test with nothing stored expects.
        if (scroll.getChildCount() == 0) return "";
        ViewGroup anios = (ViewGroup) scroll.getChildAt(0);
        for (int i = 0; i < anios.getChildCount(); i++) {
            View anio = anios.getChildAt(i);
            sb.append(((TextView) anio.findViewById(R.id.text_anio_congreso)).getText()).append(':');
            ViewGroup congresos = anio.findViewById(R.id.anio_congreso);
            for (int j = 0; j < congresos.getChildCount(); j++) {
                View c = congresos.getChildAt(j);
                sb.append(' ').append(((TextView) c.findViewById(R.id.h1_congreso)).getText())
                        .append(" / ").append(((TextView) c.findViewById(R.id.h2_congreso)).getText())
                        .append(" / ").append(((TextView) c.findViewById(R.id.h3_congreso)).getText()).append(';');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private long filas(String tabla) {
        // Opens the database file read-only on its own connection and closes it after each count.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("keyPointsDB.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        long n = DatabaseUtils.queryNumEntries(db, tabla);
        db.close();
        return n;
    }

    @Test
    public void listDownloadsStoresAndShowsVisibleCongressesNewestYearFirst() {
        ActivityController<ActivitySelectCongreso> c = lista();
        // Only two years show, yet four congresses are stored: the list shows only the visible
        // ones, newest year first.
        assertEquals("2025: Congreso Europeo de Neumología / Barcelona / 5-7 septiembre 2025;\n"
                + "2024: Simposio de Sueño y Ventilación / Valencia / 10-11 mayo 2024;\n", mostrado(c.get()));
        assertEquals(4, filas("Congresos"));
        assertEquals(6, filas("Dias"));
        assertEquals(5, filas("Presentaciones"));
        assertEquals(4, filas("CVs"));
        // Icons and backgrounds are saved as files in the app's private files directory.
        assertTrue(app.getFileStreamPath("ico_ers25.png").length() > 0);
        assertTrue(app.getFileStreamPath("fondo_sue24.png").length() > 0);
        assertEquals(1000, Datos.getLastUpdated());

        // A pause and resume with nothing new on the server must not fetch again, so the count
        // stays 1.
        c.pause().resume();
        idle();
        assertEquals(1, WebServiceStandIn.llamadas("congresos"));
    }

    @Test
    public void newerRatingsOnServerDownloadAgainAndGoneCongressIsRemoved() throws Exception {
        ActivityController<ActivitySelectCongreso> c = lista();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("keyPointsDB.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Inserts a 12-column congress row, VIE23, that the server does not list; the next reload
        // must remove it, leaving four rows.
        db.execSQL("INSERT INTO Congresos VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{"Viejo", "VIE23", 2023, "Lugo", "2023", 1, 1, "a", "b", "", 0, 1});
        db.close();

        // A new vote makes the server newer, so the resume downloads again and the ratings stamp
        // moves.
        WebServiceLink.addValoracion(app, "ERS25", "6-9-2025", 1, 3);
        c.pause().resume();
        idle();
        assertEquals(2, WebServiceStandIn.llamadas("congresos"));
        assertEquals(4, filas("Congresos"));
        assertNull(Datos.getCongreso("VIE23"));
        assertEquals(501, Datos.getLastUpdatedValoraciones());
    }

    @Test
    public void serverDownShowsItsErrorAndKeepsStoredList() {
        lista().pause().stop().destroy();
        // With the memory map cleared and the server stopped, the list can come only from the
        // database; the toast is error_ws_io, the message WebServiceCall gives for an I/O failure.
        Datos.mapaCongresos.clear();
        WebServiceStandIn.stop();
        ActivityController<ActivitySelectCongreso> c = lista();
        assertEquals(app.getString(R.string.error_ws_io), toast());
        assertTrue(mostrado(c.get()).startsWith("2025: Congreso Europeo"));
    }

    @Test
    public void congressThatCannotBeStoredIsReportedAndLeavesNoRows() {
        // Without "ciudad" the first congress of the second year cannot be stored;
        // error_ws_noactualizado is shown and one congress row and one day row are missing.
        congresoServido(1, 0).remove("ciudad");
        ActivityController<ActivitySelectCongreso> c = lista();
        assertEquals(app.getString(R.string.error_ws_noactualizado), toast());
        assertEquals(3, filas("Congresos"));
        assertEquals(5, filas("Dias"));
    }

    @Test
    public void nothingStoredAndServerDownSaysThereAreNoCongresses() {
        WebServiceStandIn.stop();
        ActivityController<ActivitySelectCongreso> c = lista();
        // With nothing stored, a server that cannot be reached gives msg_no_hay_congresos instead
        // of the I/O error.
        assertEquals(app.getString(R.string.msg_no_hay_congresos), toast());
        assertEquals("", mostrado(c.get()));
    }

    @Test
    public void openingACongressNeedsDaysAndCvs() {
        ActivitySelectCongreso a = lista().get();
        ViewGroup anios = (ViewGroup) ((ViewGroup) a.findViewById(R.id.containerCongresos)).getChildAt(0);
        // The SUE24 card in the 2024 group does not open: it toasts msg_congreso_no_accesible and
        // starts nothing.
        View sue = ((ViewGroup) anios.getChildAt(1).findViewById(R.id.anio_congreso)).getChildAt(0);
        sue.performClick();
        assertEquals(app.getString(R.string.msg_congreso_no_accesible), toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        View ers = ((ViewGroup) anios.getChildAt(0).findViewById(R.id.anio_congreso)).getChildAt(0);
        // ERS25's button opens the congress screen and makes ERS25 the active congress.
        ers.findViewById(R.id.btn_congreso).performClick();
        assertEquals(ActivityCongreso.class.getName(), iniciada(a));
        assertEquals("ERS25", Datos.getCongresoActivo());
    }

    @Test
    public void longPressOnLogoDownloadsEverythingAgain() {
        ActivityController<ActivitySelectCongreso> c = lista();
        // A long press forces a full download even though nothing changed: two calls, stamps still
        // 1000, and the next resume fetches nothing.
        c.get().findViewById(R.id.logoKeyPoints).performLongClick();
        idle();
        assertEquals(2, WebServiceStandIn.llamadas("congresos"));
        assertEquals(1000, Datos.getLastUpdated());
        assertEquals(1000, Datos.getCongreso("ERS25").getFechaActualizacion());
        assertTrue(mostrado(c.get()).startsWith("2025: Congreso Europeo"));
        c.pause().resume();
        idle();
        assertEquals(2, WebServiceStandIn.llamadas("congresos"));
    }

    @Test
    public void pdfPathsOfTalksAndCvs() throws Exception {
        // Parsed with no screen open: talk PDFs are on the docs.example host and CV PDFs on
        // cdn.example.
        WebServiceLink.parsearWebServiceCongresos(app);
        Congreso ers = Datos.getCongreso("ERS25");
        assertEquals("http://docs.example/KpInRespiratory/docs/ERS25/contenidos/document_d05_event_3.pdf",
                ers.getDias().get(0).getPresentaciones().get(2).getRutaPDF());
        assertEquals("http://docs.example/KpInRespiratory/docs/ERS25/contenidos/document_d06_event_1.pdf",
                ers.getDias().get(1).getPresentaciones().get(0).getRutaPDF());
        assertEquals("http://cdn.example/KpInRespiratory/docs/ERS25/cvs/cv_lopez.pdf", ers.getCvs().get(1).getRutaPDF());
    }
}
