/*
 * Start screen that either offers the app's main actions or, while the app is not activated,
 * blocks with a login dialog. onResume chooses between the two from Datos.isAppActiva. The
 * activation task runs onResume again directly when it finishes, so a successful login switches
 * the screen to its buttons and a failed one brings up a new dialog. Two background tasks do the
 * network work: one fetches the intro video address and opens the streaming screen, the other
 * sends the credentials. These paths share the spinner, the dialog field and the static video
 * address.
 */
package com.taldedor.android.keypointsrespiratory.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.taldedor.android.keypointsrespiratory.R;
import com.taldedor.android.keypointsrespiratory.datamanager.Datos;
import com.taldedor.android.keypointsrespiratory.datamanager.LoginException;
import com.taldedor.android.keypointsrespiratory.datamanager.WebServiceException;
import com.taldedor.android.keypointsrespiratory.datamanager.WebServiceLink;

public class HomeActivity extends ActivityBase{


    /**
     * Hidden until onResume finds the app active.
     */
    private LinearLayout grupoBotonesHome;

    private Button botonComenzar;
    private Button botonVerVideo;
    private ImageButton botonInfo;

    private CheckBox checkbox_push;

    /**
     * Static, so a fetched address stays for the rest of the process; it is only assigned when the
     * fetch returns without throwing.
     */
    private static String RUTA_VIDEO_PRESENTACION =null;

    /**
     * Null before the first inactive pass and after Activador takes it down; otherwise the dialog
     * of the latest inactive pass, shown or hidden.
     */
    Dialog dialogoLogin =null;

    private static final String TAG ="HomeActivity";
    private static final boolean D =false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.layout_home_activity);

        procesando=(ProgressBar) findViewById(R.id.procesando);


        botonInfo =(ImageButton) findViewById(R.id.btnInfo);
        botonComenzar=(Button)findViewById(R.id.btnComenzar);
        botonVerVideo=(Button)findViewById(R.id.btnVerVideo);
        grupoBotonesHome=(LinearLayout) findViewById(R.id.grupoBotonesHome);
        checkbox_push = (CheckBox)findViewById(R.id.checkbox_push);

        // Both stay hidden until onResume knows whether the app is active, so they don't show
        // behind the login dialog.
        grupoBotonesHome.setVisibility(View.GONE);
        checkbox_push.setVisibility(View.GONE);

        botonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(),ActivityAcercaDe.class);
                startActivity(intent);
            }
        });

        // Saves the push preference and passes it to setAvisoSonoroGameThrive. Android calls this
        // only when the checked state changes, so setChecked in onResume triggers it just when the
        // stored value differs from the box.
        checkbox_push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Datos.setPushEstate(isChecked);
                setAvisoSonoroGameThrive(isChecked);

            }
        });


    }

    /**
     * Rebuilds the screen state on every call, and is also called directly after an activation
     * attempt. Each inactive pass replaces the login dialog with a new one.
     */
    @Override
    public void onResume(){
        procesando.setVisibility(View.VISIBLE);
        // Removes the login dialog of an earlier inactive pass, shown or hidden; an inactive pass
        // builds a new one below.
        if(dialogoLogin != null){
            dialogoLogin.dismiss();
        }
        // Active app: show the buttons; their listeners are set again on each pass, replacing the
        // earlier ones.
        if(Datos.isAppActiva()){

            procesando.setVisibility(View.GONE);
            grupoBotonesHome.setVisibility(View.VISIBLE);

            checkbox_push.setVisibility(View.VISIBLE);
            checkbox_push.setChecked(Datos.isPushActivado());

            botonComenzar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(),ActivitySelectCongreso.class);
                    // CLEAR_TOP removes activities above an existing ActivitySelectCongreso
                    // instead of stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }

            });

            botonVerVideo.setOnClickListener(listenerVerVideo);


        }else{
            procesando.setVisibility(View.GONE);
            dialogoLogin = new Dialog(this,R.style.LoginModalDialog);
            dialogoLogin.setContentView(R.layout.layout_modal_login);
            // Back and outside touches don't close it, so the user leaves it only through its
            // buttons.
            dialogoLogin.setCancelable(false);
            dialogoLogin.setCanceledOnTouchOutside(false);

            final EditText inputUsuario= (EditText)dialogoLogin.findViewById(R.id.input_login);
            final EditText inputPwd= (EditText)dialogoLogin.findViewById(R.id.input_pwd);

            Button botonVideo= (Button)dialogoLogin.findViewById(R.id.botonLoginVideo);
            Button botonActivar= (Button)dialogoLogin.findViewById(R.id.botonIniciarSesion);

            botonVideo.setOnClickListener(listenerVerVideo);
            botonActivar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time; the order usu, pwd matches strings[0] and strings[1] in
                    // Activador.
                    String usu = inputUsuario.getText().toString();
                    String pwd = inputPwd.getText().toString();
                    // Offline: the dialog stays up and nothing is sent.
                    if(isOnline()){
                        Activador activador = new Activador();
                        activador.execute(usu,pwd);
                    }else{
                        Toast.makeText(getApplicationContext(),R.string.activacion_no_datos, Toast.LENGTH_LONG).show();
                    }

                }
            });

            dialogoLogin.show();

        }

        super.onResume();
    }


    /**
     * Shared by the home button and the dialog's video button; every click starts a new fetch
     * task.
     */
    private View.OnClickListener listenerVerVideo= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FetcherVideoIntro fetcherVideoIntro = new FetcherVideoIntro();
            fetcherVideoIntro.execute();
        }
    };

    private class FetcherVideoIntro extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            procesando.setVisibility(View.VISIBLE);
            if(dialogoLogin != null){
                // Hide rather than dismiss keeps the dialog, so onPostExecute can show it again on
                // failure.
                dialogoLogin.hide();
            }


        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // On WebServiceException the static field keeps its earlier value, so an address
                // from a previous fetch is still used.
                RUTA_VIDEO_PRESENTACION =WebServiceLink.getUrlVideoIntro(HomeActivity.this);
            } catch (WebServiceException e) {
                // Sin ruta: se avisa al usuario en onPostExecute
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


            // No address: the toast tells offline apart from a failed load, and the login dialog,
            // if any, comes back.
            if(RUTA_VIDEO_PRESENTACION ==null){
                if(!isOnline()) {
                    Toast.makeText(getApplicationContext(), R.string.video_no_datos, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getApplicationContext(), R.string.video_no_cargado, Toast.LENGTH_LONG).show();
                }
                procesando.setVisibility(View.GONE);
                if (dialogoLogin != null){
                    dialogoLogin.show();
                }

            }else{
                // The spinner and the hidden dialog are left as they are; onResume resets both on
                // return.
                Intent intent = new Intent(getApplicationContext(),ActivityStreamingVideo.class);
                intent.putExtra(ActivityStreamingVideo.EXTRA_URL, RUTA_VIDEO_PRESENTACION);
                startActivity(intent);
            }
        }
    }


    private class Activador extends AsyncTask<String, Void, Boolean>{

        /**
         * Server message from a LoginException; stays null on success.
         */
        private String msgRecibido =null;

        @Override
        protected void onPreExecute() {
            if(dialogoLogin !=null){
                dialogoLogin.dismiss();
                // Setting dialogoLogin to null makes onResume build a fresh dialog if activation fails.
                dialogoLogin =null;
            }
            procesando.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Relies on execute being given the user first and then the password.
            String usuario=strings[0];
            String pwd=strings[1];

            boolean activado=false;

            try {
                // Only a LoginException is caught; its message is kept for the toast and the
                // result stays false.
                activado = WebServiceLink.processLogin(HomeActivity.this,usuario,pwd);
            } catch (LoginException le) {
                msgRecibido=le.getMessage();
            }
            return activado;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            procesando.setVisibility(View.GONE);
            if(result != null && result){
                Datos.setAppActiva();
                Toast.makeText(HomeActivity.this,R.string.exito_activacion,Toast.LENGTH_LONG).show();
            }else{
                String msg=msgRecibido;
                // An empty or missing message falls back to the generic activation error.
                if(TextUtils.isEmpty(msg)){
                    msg=getString(R.string.error_activacion_desconocido);
                }
                Toast.makeText(HomeActivity.this,msg,Toast.LENGTH_LONG).show();
            }
            // Rebuilds the screen: the buttons after success, a new login dialog after failure.
            HomeActivity.this.onResume();
        }
    }

}
