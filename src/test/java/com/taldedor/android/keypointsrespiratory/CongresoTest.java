/*
 * Drives ActivityCongreso and ActivityCVs against the served catalog. Before each test the app is
 * marked active, the congresses are downloaded and stored through WebServiceLink, and ERS25 is
 * selected, so every screen opens on stored data. The helpers read the screen back as text:
 * mostrado lists rows with theme headers in brackets, and barra encodes each day cell's tag and
 * date. Tests tap views and then compare these strings, toasts, started intents and the call
 * counters of WebServiceStandIn.
 */
package com.taldedor.android.keypointsrespiratory;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldedor.android.keypointsrespiratory.activities.ActivityCVs;
import com.taldedor.android.keypointsrespiratory.activities.ActivityCongreso;
import com.taldedor.android.keypointsrespiratory.activities.ActivitySelectCongreso;
import com.taldedor.android.keypointsrespiratory.activities.ActivityStreamingVideo;
import com.taldedor.android.keypointsrespiratory.activities.HomeActivity;
import com.taldedor.android.keypointsrespiratory.datamanager.Datos;
import com.taldedor.android.keypointsrespiratory.datamanager.WebServiceLink;
import com.taldedor.android.keypointsrespiratory.entidades.Congreso;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.WebServiceStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 congress screen, J11 days, J12 open/close, J13 video, J14 PDF, J15 rating, J16 leave, J17 CVs. */
public class CongresoTest extends AppTestBase {
    /**
     * Path of a served PDF below the files directory; tests compare downloaded bytes with it, and
     * build an expected URL from it with event_3 in place of event_1.
     */
    private static final String PDF_D05_1 = "KpInRespiratory/docs/ERS25/contenidos/document_d05_event_1.pdf";

    @Before
    public void congresoActivo() throws Exception {
        Datos.setAppActiva();
        WebServiceLink.parsearWebServiceCongresos(app);
        Datos.setCongresoActivo("ERS25");
    }

    private static ActivityCongreso congreso() {
        // setup runs create, start and resume; the idle that follows delivers posted results, so
        // the screen returned is fully drawn.
        ActivityCongreso a = Robolectric.buildActivity(ActivityCongreso.class).setup().get();
        idle();
        return a;
    }

    private static ViewGroup lista(ActivityCongreso a) {
        return a.findViewById(R.id.listaPresentaciones);
    }

    /** The row of the talk whose first line is linea1; theme headers have no such line. */
    private static View charla(ActivityCongreso a, String linea1) {
        ViewGroup l = lista(a);
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = l.getChildAt(i).findViewById(R.id.presentacion_linea1);
            // Returns the first matching row; if no row matches, the AssertionError fails the
            // test.
            if (t != null && t.getText().toString().equals(linea1)) return l.getChildAt(i);
        }
        throw new AssertionError("no row " + linea1);
    }

    private static String mostrado(ActivityCongreso a) {
        StringBuilder sb = new StringBuilder();
        ViewGroup l = lista(a);
        for (int i = 0; i < l.getChildCount(); i++) {
            View v = l.getChildAt(i);
            TextView tema = v.findViewById(R.id.tx_header_tema);
            // For example "[EPOC];Nuevos broncodilatadores;": a header row gives its theme in
            // brackets, a talk row its first line, and each is followed by ';'.
            sb.append(tema != null ? "[" + tema.getText() + "]" : ((TextView) v.findViewById(R.id.presentacion_linea1)).getText()).append(';');
        }
        return sb.toString();
    }

    private static String barra(ActivityCongreso a) {
        StringBuilder sb = new StringBuilder();
        ViewGroup b = a.findViewById(R.id.root_select_dia);
        for (int i = 0; i < b.getChildCount(); i++) {
            View d = b.getChildAt(i);
            // A tag identical to Boolean.TRUE gives '*', any other non-null tag '+', and a null
            // tag '-'; then come the day number and month, so "*5Sep " is a 5 Sep cell tagged
            // TRUE.
            sb.append(d.getTag() == Boolean.TRUE ? "*" : d.getTag() != null ? "+" : "-")
                    .append(((TextView) d.findViewById(R.id.numeralDiaEnSelect)).getText())
                    .append(((TextView) d.findViewById(R.id.mesDiaEnSelect)).getText()).append(' ');
        }
        return sb.toString();
    }

    private static int recurso(ImageView v) {
        // Stars are compared by the resource id their drawable was created from, not by pixels.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void congressScreenShowsBackgroundDayBarAndTalksByTheme() {
        ActivityCongreso a = congreso();
        assertEquals(Datos.getCongreso("ERS25").getFondo(), a.findViewById(R.id.fondo_congreso).getBackground());
        // With no remembered day the first day is shown: 5 Sep '*', 6 Sep '+', 7 Sep '-'.
        assertEquals("*5Sep +6Sep -7Sep ", barra(a));
        assertEquals("[EPOC];Nuevos broncodilatadores;Rehabilitación respiratoria;[Asma];Asma grave y biológicos;", mostrado(a));
        String cabecera = ((TextView) a.findViewById(R.id.cabeceraPresentaciones)).getText().toString();
        assertEquals("Congreso Europeo de Neumología : " + a.getDiaActivo().getDiaFormateado(), cabecera);
        // The header is the congress name, " : " and the formatted active day, which must contain
        // "05 de".
        assertTrue(cabecera.contains("05 de"));

        View charla = charla(a, "Nuevos broncodilatadores");
        assertEquals("Dra. García", ((TextView) charla.findViewById(R.id.presentacion_linea2)).getText().toString());
        assertEquals("(3)", ((TextView) charla.findViewById(R.id.nvaloraciones)).getText().toString());
        ViewGroup estrellas = charla.findViewById(R.id.puntuacion);
        // Five stars are expected: full, full, full, half, empty.
        int[] esperadas = {R.drawable.estrella_100, R.drawable.estrella_100, R.drawable.estrella_100, R.drawable.estrella_50, R.drawable.estrella_0};
        for (int e = 0; e < 5; e++) assertEquals(esperadas[e], recurso((ImageView) estrellas.getChildAt(e)));
    }

    @Test
    public void openingDownloadsNewerRatingsAndKeepsTheDay() throws Exception {
        // The first day is remembered before opening, so the test can check that the reload keeps
        // it.
        Datos.setViendoDia(Datos.getCongreso("ERS25").getDias().get(0).getIdDia());
        // A vote sent after the @Before download leaves newer data on the server; the screen must
        // fetch "congresos" again (two calls in all) and show the new count "(1)".
        WebServiceLink.addValoracion(app, "ERS25", "5-9-2025", 3, 4);
        ActivityCongreso a = congreso();
        assertEquals(2, WebServiceStandIn.llamadas("congresos"));
        assertEquals("*5Sep +6Sep -7Sep ", barra(a));
        assertEquals("(1)", ((TextView) charla(a, "Rehabilitación respiratoria").findViewById(R.id.nvaloraciones)).getText().toString());
    }

    @Test
    public void changingDayRedrawsTalksRebuildsBarAndIsRemembered() {
        ActivityCongreso a = congreso();
        ((ViewGroup) a.findViewById(R.id.root_select_dia)).getChildAt(1).performClick();
        idle();
        assertEquals("[Fibrosis];Fibrosis pulmonar idiopática;", mostrado(a));
        assertEquals("+5Sep *6Sep -7Sep ", barra(a));
        // The chosen day is stored in Datos, and a new screen then opens on it, as otra shows.
        assertEquals(a.getDiaActivo().getIdDia().longValue(), Datos.getViendoDia());

        ActivityCongreso otra = congreso();
        assertEquals("+5Sep *6Sep -7Sep ", barra(otra));
        assertEquals("[Fibrosis];Fibrosis pulmonar idiopática;", mostrado(otra));

        // An unknown day id makes the screen fall back to the first day.
        Datos.setViendoDia(9999);
        assertEquals("*5Sep +6Sep -7Sep ", barra(congreso()));
    }

    @Test
    public void leavingWhileTheDayBarLoadsBuildsItOnReturn() {
        List<Runnable> cola = new ArrayList<>();
        // Queued instead of run, so the screen is paused before its day-bar load finishes; running
        // the queue and idling then delivers the results to a paused activity.
        ShadowPausedAsyncTask.overrideExecutor(cola::add);
        ActivityController<ActivityCongreso> c = Robolectric.buildActivity(ActivityCongreso.class).setup();
        c.pause();
        cola.forEach(Runnable::run);
        idle();
        // The inline executor is restored, so any load that resume starts finishes at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // On resume the bar must be built from the finished load and the progress view hidden.
        c.resume();
        idle();
        assertEquals("*5Sep +6Sep -7Sep ", barra(c.get()));
        assertEquals(View.GONE, c.get().getProcesando().getVisibility());
    }

    @Test
    public void congressWithoutDaysOpensAndIsUpdated() throws Exception {
        JsonObject ers = congresoServido(0, 0);
        // ERS25 is served with no days and stamped 2000, then stored; raising the served stamp to
        // 3000 makes the screen meet newer data when it opens.
        ers.add("dias", new JsonArray());
        ers.addProperty("fechaActualizacion", 2000);
        WebServiceLink.parsearWebServiceCongresos(app);
        ers.addProperty("fechaActualizacion", 3000);
        ActivityCongreso a = congreso();
        assertEquals(3000, Datos.getLastUpdated());
        assertEquals(View.GONE, a.getProcesando().getVisibility());
        // A congress with no days still opens: the stored stamp becomes 3000, progress is hidden
        // and the bar is empty.
        assertEquals("", barra(a));
    }

    @Test
    public void congressGoneAfterAnUpdateSaysSo() {
        JsonObject ers = congresoServido(0, 0);
        // Renaming the served code removes ERS25 from the catalog, and the newer stamp makes the
        // screen update; it must toast msg_err_datos and drop ERS25 from Datos.
        ers.addProperty("codigoCongreso", "ERS26");
        ers.addProperty("fechaActualizacion", 2000);
        congreso();
        assertEquals(app.getString(R.string.msg_err_datos), toast());
        assertNull(Datos.getCongreso("ERS25"));
    }

    @Test
    public void caretAndHeaderOpenAndCloseTheActions() {
        View charla = charla(congreso(), "Nuevos broncodilatadores");
        View acciones = charla.findViewById(R.id.actionsPresentaciones);
        assertEquals(View.GONE, acciones.getVisibility());
        charla.findViewById(R.id.btn_plegar).performClick();
        // idleFor moves the looper clock one second forward so timed work such as the open
        // animation finishes; idle alone would not run it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, acciones.getVisibility());
        // The caret's background resource follows the state: btn_replegar_presentacion while open,
        // btn_desplegar_presentacion while closed.
        assertEquals(R.drawable.btn_replegar_presentacion, shadowOf(charla.findViewById(R.id.btn_plegar).getBackground()).getCreatedFromResId());
        // Tapping the row header closes the actions, just as the caret does.
        charla.findViewById(R.id.headerPresentaciones).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, acciones.getVisibility());
        assertEquals(R.drawable.btn_desplegar_presentacion, shadowOf(charla.findViewById(R.id.btn_plegar).getBackground()).getCreatedFromResId());
    }

    @Test
    public void videoButtonPlaysTalkAndTracksEachUrlOnce() {
        ActivityCongreso a = congreso();
        View boton = charla(a, "Nuevos broncodilatadores").findViewById(R.id.btn_ver_video);
        boton.performClick();
        // The same talk is tapped twice, yet the tracking counter must stay at 1; another talk's
        // URL then adds one more call.
        boton.performClick();
        idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityStreamingVideo.class.getName(), i.getComponent().getClassName());
        // The video screen receives the talk's URL in EXTRA_URL.
        assertEquals("http://video.example/ers25/d05_1.mp4", i.getStringExtra(ActivityStreamingVideo.EXTRA_URL));
        assertEquals(1, WebServiceStandIn.llamadas("tracking"));
        charla(a, "Asma grave y biológicos").findViewById(R.id.btn_ver_video).performClick();
        assertEquals(2, WebServiceStandIn.llamadas("tracking"));
    }

    private void visorPdf() {
        // Registers an activity that answers ACTION_VIEW for application/pdf, so the app finds a
        // PDF viewer; without it the error_descargando_fichero_programa toast is expected.
        ResolveInfo visor = new ResolveInfo();
        visor.activityInfo = new ActivityInfo();
        visor.activityInfo.packageName = "visor.pdf";
        visor.activityInfo.name = "visor.pdf.Visor";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), visor);
    }

    @Test
    public void pdfButtonTracksDownloadsToExternalStorageAndOpensViewer() throws Exception {
        // Mounted external storage lets the PDF be saved under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        visorPdf();
        ActivityCongreso a = congreso();
        charla(a, "Nuevos broncodilatadores").findViewById(R.id.btn_descargar_presentacion).performClick();
        idle();
        assertEquals(1, WebServiceStandIn.llamadas("trackingPDF"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("application/pdf", i.getType());
        File pdf = new File(i.getData().getPath());
        // The file is saved below KeyPointsRespiratory/ on external storage and must match the
        // served file byte for byte.
        assertTrue(pdf.getPath().startsWith(Environment.getExternalStorageDirectory() + "/KeyPointsRespiratory/"));
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("standin.dir"), "files/" + PDF_D05_1).toPath()), Files.readAllBytes(pdf.toPath()));

        // In SUE24, "Apnea del sueño" cannot be downloaded; both attempts must toast
        // error_descargando_fichero and no viewer may be started.
        Datos.setCongresoActivo("SUE24");
        ActivityCongreso sinPdf = congreso();
        for (int vez = 0; vez < 2; vez++) {
            charla(sinPdf, "Apnea del sueño").findViewById(R.id.btn_descargar_presentacion).performClick();
            idle();
            assertEquals(app.getString(R.string.error_descargando_fichero), toast());
        }
        assertNull(shadowOf(sinPdf).getNextStartedActivity());
    }

    @Test
    public void pdfWithoutViewerUnmountedOrOffline() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityCongreso a = congreso();
        charla(a, "Asma grave y biológicos").findViewById(R.id.btn_descargar_presentacion).performClick();
        idle();
        // No viewer was registered in this test, so the programa toast comes first.
        assertEquals(app.getString(R.string.error_descargando_fichero_programa), toast());

        // From here on there is no network; the download reports error_descargando_fichero_red.
        sinRed();
        charla(a, "Rehabilitación respiratoria").findViewById(R.id.btn_descargar_presentacion).performClick();
        idle();
        assertEquals(app.getString(R.string.error_descargando_fichero_red), toast());

        // With storage unmounted and the network still off, the screen opens the remote PDF URL
        // with ACTION_VIEW instead of downloading it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        charla(a, "Rehabilitación respiratoria").findViewById(R.id.btn_descargar_presentacion).performClick();
        idle();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://docs.example/" + PDF_D05_1.replace("event_1", "event_3"), web.getDataString());
    }

    private RatingBar valorar(ActivityCongreso a, String linea1) {
        // Opens the rating modal for the talk, checks that it shows, and returns its RatingBar.
        charla(a, linea1).findViewById(R.id.btn_valorar_video).performClick();
        assertEquals(View.VISIBLE, a.getModalValoracion().getVisibility());
        return a.findViewById(R.id.ratingBar);
    }

    @Test
    public void ratingSendsVoteShowsNewAverageAndDisablesRating() {
        ActivityCongreso a = congreso();
        RatingBar r = valorar(a, "Nuevos broncodilatadores");
        // The listener is called directly with fromUser true, as a user's tap would.
        r.getOnRatingBarChangeListener().onRatingChanged(r, 5f, true);
        idle();
        assertEquals(app.getString(R.string.valoracion_gracias), toast());
        assertEquals(View.GONE, a.getModalValoracion().getVisibility());
        View charla = charla(a, "Nuevos broncodilatadores");
        // The count goes from (3) to (4), the fourth star becomes full, the actions stay open and
        // rating is turned off for this talk.
        assertEquals("(4)", ((TextView) charla.findViewById(R.id.nvaloraciones)).getText().toString());
        assertEquals(R.drawable.estrella_100, recurso((ImageView) ((ViewGroup) charla.findViewById(R.id.puntuacion)).getChildAt(3)));
        assertEquals(View.VISIBLE, charla.findViewById(R.id.actionsPresentaciones).getVisibility());
        assertFalse(charla.findViewById(R.id.btn_valorar_video).isEnabled());

        // After Datos reloads the congresses, the talk that was rated stays disabled and another
        // talk stays enabled, so the vote is stored per talk.
        Datos.refrescarMapaCongresos();
        assertFalse(charla(congreso(), "Nuevos broncodilatadores").findViewById(R.id.btn_valorar_video).isEnabled());
        assertTrue(charla(congreso(), "Asma grave y biológicos").findViewById(R.id.btn_valorar_video).isEnabled());
    }

    @Test
    public void voteAnsweredAfterTheScreenIsGoneIsStillKept() {
        ActivityController<ActivityCongreso> c = Robolectric.buildActivity(ActivityCongreso.class).setup();
        idle();
        RatingBar r = valorar(c.get(), "Nuevos broncodilatadores");
        r.getOnRatingBarChangeListener().onRatingChanged(r, 4f, true);
        // The screen is destroyed before the vote's answer arrives; idle then delivers that
        // answer.
        c.pause().stop().destroy();
        idle();
        // Two "valoraciones" calls are expected, and the vote must still turn off rating in a new
        // screen.
        assertEquals(2, WebServiceStandIn.llamadas("valoraciones"));
        assertFalse(charla(congreso(), "Nuevos broncodilatadores").findViewById(R.id.btn_valorar_video).isEnabled());
    }

    @Test
    public void tapOutsideOrHalfStarClosesRatingWithNoVote() {
        ActivityCongreso a = congreso();
        valorar(a, "Asma grave y biológicos");
        ((View) a.getModalValoracion().getParent()).performClick();
        assertEquals(View.GONE, a.getModalValoracion().getVisibility());
        RatingBar r = valorar(a, "Asma grave y biológicos");
        // A half-star rating closes the modal without sending any vote, and rating stays enabled.
        r.getOnRatingBarChangeListener().onRatingChanged(r, 0.5f, true);
        idle();
        assertEquals(View.GONE, a.getModalValoracion().getVisibility());
        assertEquals(0, WebServiceStandIn.llamadas("valoraciones"));
        assertTrue(charla(a, "Asma grave y biológicos").findViewById(R.id.btn_valorar_video).isEnabled());
    }

    @Test
    public void homeAndCvButtonsLeaveTheCongress() {
        ActivityCongreso a = congreso();
        a.findViewById(R.id.btnHome).performClick();
        // btnHome leads to ActivitySelectCongreso and btnCV to ActivityCVs.
        assertEquals(ActivitySelectCongreso.class.getName(), iniciada(a));
        a.findViewById(R.id.btnCV).performClick();
        assertEquals(ActivityCVs.class.getName(), iniciada(a));
    }

    @Test
    public void cvScreenListsCvsAndDownloadsTheirPdf() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        visorPdf();
        ActivityCVs a = Robolectric.buildActivity(ActivityCVs.class).setup().get();
        // The CV screen of the active congress shows its name in the header, its background and
        // two CV rows.
        assertEquals("CVs Congreso Europeo de Neumología", ((TextView) a.findViewById(R.id.cabecera_cvs)).getText().toString());
        Congreso ers = Datos.getCongreso("ERS25");
        assertEquals(ers.getFondo(), a.findViewById(R.id.fondo_congreso).getBackground());
        ViewGroup cvs = a.findViewById(R.id.listaGrupoTrabajo);
        assertEquals(2, cvs.getChildCount());
        // The second row belongs to Dr. Luis López; its PDF is downloaded and compared with the
        // served file.
        View lopez = cvs.getChildAt(1);
        assertEquals("Dr. Luis López", ((TextView) lopez.findViewById(R.id.cv_nombre)).getText().toString());
        assertEquals("Hospital La Paz, Madrid", ((TextView) lopez.findViewById(R.id.cv_filiacion)).getText().toString());
        lopez.findViewById(R.id.btn_descargar_cv).performClick();
        idle();
        File pdf = new File(shadowOf(a).getNextStartedActivity().getData().getPath());
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("standin.dir"), "files/KpInRespiratory/docs/ERS25/cvs/cv_lopez.pdf").toPath()),
                Files.readAllBytes(pdf.toPath()));
    }

    @Test
    public void cvScreenWithoutActiveCongressGoesHome() {
        // An unknown active congress makes the CV screen start HomeActivity.
        Datos.setCongresoActivo("NINGUNO");
        ActivityCVs a = Robolectric.buildActivity(ActivityCVs.class).setup().get();
        assertEquals(HomeActivity.class.getName(), iniciada(a));
    }
}
