package com.taldedor.android.keypointsrespiratory;

/**
 * Contiene las constantes que se usan en la app
 */
public class Constantes {
    private static final String TAG = "Constantes";
    /**
     * The qualified name allows reading DEBUG, which is declared below; as DEBUG is a compile-time
     * constant, D is false.
     */
    private static final boolean D = Constantes.DEBUG;
    /**
     * Compile-time constant, inlined into every class that copies it into its D, so changing it
     * needs all of them rebuilt.
     */
    public static final boolean DEBUG = false;

    /**
     * URL base desde la cual se descargan todos los elementos estáticos de los congresos (imágenes, audiovisuales, etc)
     */
    public static final String URL_ASSETS = "http://cloud.example/KPInRespiratory/ws/public/assets/";

    /**
     * URL del webservice al que se invocará
     */
    public static final String WS_URL = "http://cloud.example/KPInRespiratory/ws/index.php";

    /**
     * Número del proyecto para poder enviar las notificaciones push de google
     */
    public static final String GCM_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";

    /**
     * Identificador de la app en el servicio de notificaciones push de GameThrive (OneSignal)
     */
    public static final String GAMETHRIVE_API_KEY = "YOUR_ONESIGNAL_APP_ID";

    /**
     * Indica si se usan las notificaciones push
     */
    public static final boolean USE_MENSAJERIA_PUSH = true;


}
