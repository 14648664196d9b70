package com.taldedor.android.keypointsrespiratory.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.onesignal.OneSignal;
import com.taldedor.android.keypointsrespiratory.Constantes;
import com.taldedor.android.keypointsrespiratory.R;
import com.taldedor.android.keypointsrespiratory.datamanager.Datos;
import com.taldedor.android.keypointsrespiratory.tools.ManejadorDePdfs;

import org.json.JSONObject;

/**
 * Es la clase de la que deben extenderse las activitys de la app
 */
public abstract class ActivityBase extends AppCompatActivity {
    private static final String TAG = "ActivityBase";
    private static final boolean D = Constantes.DEBUG;

    protected ProgressBar procesando;

    @Override
    protected void onCreate(Bundle sSavedInstanceState) {
        super.onCreate(sSavedInstanceState);
        // Runs on every activity creation and resume, so OneSignal is initialised again with each
        // new or resumed activity as context.
        startOneSignal();
    }

    /**
     * Arranca el servicio de mensajería push mediante la librería de OneSignal (GameThrive)
     */
    protected void startOneSignal(){
        //Definimos el gestor de las notificaciones cuando se usan librería gamethrive
        OneSignal.init(this, Constantes.GCM_PROJECT_NUMBER, Constantes.GAMETHRIVE_API_KEY, new KeyPointsNotificationOpenedHandler());
        // Sound follows the stored push preference and is reapplied at every init.
        setAvisoSonoroGameThrive(Datos.isPushActivado());
    }

    protected void setAvisoSonoroGameThrive(boolean isAvisar){
        OneSignal.enableSound(isAvisar);
    }

    /**
     * Encapsulador para capturar las notificaciones de OneSignal
     */
    private class KeyPointsNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

        @Override
        public void notificationOpened(String message, JSONObject additionalData, boolean isActive) {
            Log.d(TAG, "Notificación recibida de gamethrive y pulsada con mensaje "+message+" y isActive "+isActive);
            // The dialog is shown only when isActive is true; otherwise the tap is only logged.
            if (isActive){
                String messageTitle = getString(R.string.app_name);
                // Falls back to the app name when "title" is absent; a null additionalData throws
                // NullPointerException, which is caught here too.
                try{
                    messageTitle = additionalData.getString("title");
                }catch (Exception ignored){}

                // The dialog belongs to the activity that created this handler, the last resumed.
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBase.this);

                builder.setTitle(messageTitle);
                builder.setMessage(message);
                builder.setCancelable(true)
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
            }
        }
    }

    /**
     * Devuelve el componente de barra de progreso que cada activity puede tener para informar al
     * usuario.
     * @return ProgressBar con el componente de la barra de progreso
     */
    public ProgressBar getBarraProcesando(){
        return this.procesando;
    }

    /**
     * Informa sobre si estamos conectados a internet en este momento o no
     * @return boolean a true si se está conectado o false en otro caso
     */
    public boolean isOnline(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network; isConnected also excludes networks that are still
        // connecting.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Llama a la funcionalidad de cada uno de los botones que se oprime en la barra de menú
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultado;
        switch (item.getItemId()) {
            //Este caso es para cuando se pulsa sobre el icono de home (el que está arriba a la izquierda)
            case android.R.id.home:
                //Esto es como pulsar el botón de atrás
                finish();
                resultado=true;
                break;

            default:
                resultado=super.onOptionsItemSelected(item);
                break;
        }
        return resultado;

    }

    public void dowloadPdf(Context context, String urlPDF){
        ManejadorDePdfs manejadorPdfs = new ManejadorDePdfs(context);
        manejadorPdfs.execute(urlPDF);
    }

    /**
     * Se llama cuando la activity pasa al segundo plano
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with OneSignal.onResumed in onResume.
        OneSignal.onPaused();
    }

    /**
     * Se llama cuando la activity vuelve de segundo plano
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The handler given last is the resumed activity's, not that of one finished since
        startOneSignal();
        OneSignal.onResumed();
    }
}
