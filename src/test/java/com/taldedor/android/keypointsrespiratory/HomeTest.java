/*
 * Robolectric tests for HomeActivity that build the activity, click views in the login dialog or
 * on the home screen, and then check toasts, the latest dialog, the next started intent, the flags
 * kept in Datos and the per-controller call counts kept by WebServiceStandIn. Tests that need the
 * home buttons call Datos.setAppActiva() before building the activity. The others expect the login
 * dialog to be the latest dialog once the activity is up. Tests that pause and resume keep an
 * ActivityController instead of calling home().
 */
package com.taldedor.android.keypointsrespiratory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.taldedor.android.keypointsrespiratory.activities.ActivityAcercaDe;
import com.taldedor.android.keypointsrespiratory.activities.ActivitySelectCongreso;
import com.taldedor.android.keypointsrespiratory.activities.ActivityStreamingVideo;
import com.taldedor.android.keypointsrespiratory.activities.HomeActivity;
import com.taldedor.android.keypointsrespiratory.datamanager.Datos;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 activate, J3 intro video, J4 push, J5 about, J6 begin, J19 push opened. */
public class HomeTest extends AppTestBase {

    /**
     * Robolectric's setup() runs create, start, postCreate and resume and makes the window
     * visible, and idle() runs before the activity is handed back.
     */
    private HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /**
     * The latest dialog must be the login dialog: if it lacks these ids, findViewById gives null
     * and setText throws. The dialog is returned so callers can tell it apart from any dialog
     * shown after the click.
     */
    private Dialog activar(String usuario, String pwd) {
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.input_login)).setText(usuario);
        ((EditText) login.findViewById(R.id.input_pwd)).setText(pwd);
        login.findViewById(R.id.botonIniciarSesion).performClick();
        idle();
        return login;
    }

    @Test
    public void refusedActivationShowsServerMessageAndANewLoginDialog() {
        home();
        Dialog primero = activar("medico", "clave");
        // WebServiceStandIn's login controller always answers success false with this msg, so the
        // toast is expected to carry the server's text rather than an app string.
        assertEquals("Usuario o contraseña no válidos", toast());
        Dialog nuevo = ShadowDialog.getLatestDialog();
        // The dialog shown after the refusal must be a new object, not the first one shown again.
        assertNotSame(primero, nuevo);
        assertTrue(nuevo.isShowing());
        assertFalse(Datos.isAppActiva());
        // Counts are kept per controller name, so this checks that exactly one activation request
        // reached the server.
        assertEquals(1, WebServiceStandIn.llamadas("login"));
    }

    @Test
    public void resumingWhileInactiveReplacesTheLoginDialog() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        Dialog primero = ShadowDialog.getLatestDialog();
        // With the app still inactive, a pause and resume must dismiss the first dialog and leave
        // a different one showing.
        c.pause().resume();
        assertFalse(primero.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void activationNeedsBothFieldsAndANetwork() {
        home();
        // A password of one space is expected to count as missing and give the malformed message.
        activar("medico", " ");
        assertEquals(app.getString(R.string.error_activacion_malformed), toast());
        sinRed();
        activar("medico", "clave");
        assertEquals(app.getString(R.string.activacion_no_datos), toast());
        // Neither attempt may reach the server: the bad field and the missing network are both
        // caught first.
        assertEquals(0, WebServiceStandIn.llamadas("login"));
    }

    @Test
    public void introVideoFromLoginDialogAndFromHomeButton() {
        HomeActivity home = home();
        ShadowDialog.getLatestDialog().findViewById(R.id.botonLoginVideo).performClick();
        idle();
        // Robolectric records started intents without launching them, and getNextStartedActivity
        // takes the next one from that queue.
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityStreamingVideo.class.getName(), video.getComponent().getClassName());
        assertEquals("http://video.example/keypoints/intro.mp4", video.getStringExtra(ActivityStreamingVideo.EXTRA_URL));

        // A fresh activity is needed after setAppActiva so that the home buttons are the ones on
        // screen, and its queue of started intents is its own.
        Datos.setAppActiva();
        home = home();
        home.findViewById(R.id.btnVerVideo).performClick();
        idle();
        assertEquals("http://video.example/keypoints/intro.mp4",
                shadowOf(home).getNextStartedActivity().getStringExtra(ActivityStreamingVideo.EXTRA_URL));
    }

    @Test
    public void introVideoWithServerDownShowsToastAndLoginAgain() throws Exception {
        // The field is static, so set takes null as its target, and the test then runs with the
        // field emptied and no server listening.
        Field ruta = HomeActivity.class.getDeclaredField("RUTA_VIDEO_PRESENTACION");
        ruta.setAccessible(true);
        ruta.set(null, null);
        WebServiceStandIn.stop();
        HomeActivity home = home();
        Dialog login = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.botonLoginVideo).performClick();
        idle();
        assertEquals(app.getString(R.string.video_no_cargado), toast());
        // After the failure the login dialog must still be showing and no activity may have been
        // started.
        assertTrue(login.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void pushCheckboxIsStoredSentToOneSignalAndShownOnResume() {
        Datos.setAppActiva();
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        CheckBox push = c.get().findViewById(R.id.checkbox_push);
        // With Datos at its starting value the checkbox is expected to be checked.
        assertTrue(push.isChecked());
        // One click must both store false in Datos and turn OneSignal's sound off.
        push.performClick();
        assertFalse(Datos.isPushActivado());
        assertFalse(OneSignal.isSoundEnabled());
        // Datos is changed behind the checkbox's back, so the checked state after resume can only
        // come from Datos being read again.
        Datos.setPushEstate(true);
        c.pause().resume();
        assertTrue(push.isChecked());
    }

    @Test
    public void aboutOpensAndItsUpArrowFinishes() {
        Datos.setAppActiva();
        HomeActivity home = home();
        home.findViewById(R.id.btnInfo).performClick();
        assertEquals(ActivityAcercaDe.class.getName(), iniciada(home));
        // The intent is not launched by Robolectric, so the about screen is built on its own to
        // try its up arrow.
        ActivityAcercaDe acerca = Robolectric.buildActivity(ActivityAcercaDe.class).setup().get();
        assertTrue(acerca.getSupportActionBar().isShowing());
        // android.R.id.home is the id the action bar's up arrow reports.
        shadowOf(acerca).clickMenuItem(android.R.id.home);
        assertTrue(acerca.isFinishing());
    }

    @Test
    public void beginOpensCongressList() {
        Datos.setAppActiva();
        HomeActivity home = home();
        home.findViewById(R.id.btnComenzar).performClick();
        assertEquals(ActivitySelectCongreso.class.getName(), iniciada(home));
    }

    @Test
    public void openedPushShowsDialogOnlyWhileActive() throws Exception {
        Datos.setAppActiva();
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        // The title key of the additional data is expected as the dialog title and the message as
        // its body.
        OneSignal.notificationOpened("Nuevo congreso disponible", new JSONObject("{\"title\":\"Aviso\"}"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Aviso", ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Nuevo congreso disponible", ((TextView) d.findViewById(android.R.id.message)).getText().toString());

        // Additional data with no title must fall back to the app name.
        OneSignal.notificationOpened("Sin título", new JSONObject());
        d = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.app_name), ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        c.pause();
        OneSignal.notificationOpened("En segundo plano", null);
        // While paused no new dialog may appear: the latest one is still the one from before.
        assertSame(d, ShadowDialog.getLatestDialog());

        // A second activity is created and destroyed first, so the check below shows that the
        // dialog is tied to the resumed home activity and not to the last activity created.
        Robolectric.buildActivity(ActivityAcercaDe.class).setup().pause().stop().destroy();
        c.resume();
        OneSignal.notificationOpened("De vuelta", null);
        Context duenio = ShadowDialog.getLatestDialog().getContext();
        while (!(duenio instanceof Activity)) duenio = ((ContextWrapper) duenio).getBaseContext();
        assertSame(c.get(), duenio);
    }
}
