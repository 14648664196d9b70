package com.onesignal;

import android.app.Activity;

import org.json.JSONObject;

/**
 * STAND-IN for the OneSignal push SDK, which no registry here serves. It sends and receives no
 * push: it keeps what the app gives it (the opened handler, the sound setting, whether an activity
 * is in the foreground), so that a notification can be handed to the app's handler.
 */
public class OneSignal {

    public interface NotificationOpenedHandler {
        void notificationOpened(String message, JSONObject additionalData, boolean isActive);
    }

    private static NotificationOpenedHandler handler;
    private static boolean sound;
    private static boolean foreground;

    public static void init(Activity activity, String googleProjectNumber, String appId, NotificationOpenedHandler openedHandler) {
        handler = openedHandler;
    }

    public static void enableSound(boolean enable) {
        sound = enable;
    }

    public static void onPaused() {
        foreground = false;
    }

    public static void onResumed() {
        foreground = true;
    }

    /** The user opened a notification: the last handler given gets it. */
    public static void notificationOpened(String message, JSONObject additionalData) {
        if (handler != null) {
            handler.notificationOpened(message, additionalData, foreground);
        }
    }

    public static boolean isSoundEnabled() {
        return sound;
    }
}
