package com.taldedor.android.keypointsrespiratory;

/**
 * Permisos propios de la app para las notificaciones push de google.
 */
public final class Manifest {

    /**
     * Nested as permission so it reads Manifest.permission.C2D_MESSAGE, like Android's own.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.taldedor.android.keypointsrespiratory.permission.C2D_MESSAGE";
    }
}
