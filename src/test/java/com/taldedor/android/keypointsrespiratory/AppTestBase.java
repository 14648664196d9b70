/*
 * Sets up every screen test: each test gets the application, a freshly started WebServiceStandIn
 * reading the directory named by the standin.dir system property, AsyncTasks that run at once on
 * the calling thread, and an empty congress map in Datos. The helpers then drive the main looper,
 * read the latest toast and the next started activity, reach into the served catalog, and switch
 * off the network.
 */
package com.taldedor.android.keypointsrespiratory;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.taldedor.android.keypointsrespiratory.datamanager.Datos;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.TreeMap;

import standin.WebServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

/** Starts the web-service stand-in with fresh data and runs AsyncTasks where they are executed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void arrancar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WebServiceStandIn.start(new File(System.getProperty("standin.dir")));
        // Runnable::run runs background work inline at execute time, so only the results posted
        // back to the main looper wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Datos.mapaCongresos is static and would otherwise carry congresses from one test into
        // the next.
        Datos.mapaCongresos = new TreeMap<>();
    }

    protected static void idle() {
        // Runs only tasks already due on the main looper; delayed work such as animations needs
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The class of the activity that a started next. */
    protected static String iniciada(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** The stand-in's congress at year index anio and position i, which a test may change. */
    protected static JsonObject congresoServido(int anio, int i) {
        JsonObject catalogo = ReflectionHelpers.getStaticField(WebServiceStandIn.class, "catalogo");
        // Walks years[anio][i] in the live catalog object; congresoServido(1, 0) is the first
        // congress of the second year.
        return catalogo.getAsJsonArray("years").get(anio).getAsJsonArray().get(i).getAsJsonObject();
    }

    protected void sinRed() {
        // A null active network makes WebServiceCall throw its connectivity exception before any
        // request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
