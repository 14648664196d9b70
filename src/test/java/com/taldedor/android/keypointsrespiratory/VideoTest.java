/*
 * Robolectric tests for ActivityStreamingVideo that start it with a URL extra and stand in for the
 * platform's prepare callback through ShadowVideoView. They then check the play state, the visible
 * views, the position kept across a recreation, the toasts for unusable URLs or a missing network,
 * and the mute and back controls.
 */
package com.taldedor.android.keypointsrespiratory;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.taldedor.android.keypointsrespiratory.activities.ActivityStreamingVideo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: the video player. */
public class VideoTest extends AppTestBase {
    private static final String URL = "http://video.example/ers25/d05_1.mp4";

    /**
     * Builds the player activity with the URL in EXTRA_URL and takes it through setup.
     */
    private ActivityController<ActivityStreamingVideo> reproductor(String url) {
        Intent i = new Intent(app, ActivityStreamingVideo.class).putExtra(ActivityStreamingVideo.EXTRA_URL, url);
        return Robolectric.buildActivity(ActivityStreamingVideo.class, i).setup();
    }

    /** What the platform's VideoView does once the stream is prepared: it may seek, then the app's listener runs. */
    private static ShadowVideoView preparado(ActivityStreamingVideo a) {
        // The private flag is what VideoView.canSeekForward() returns, so it is set to true as a
        // prepared stream would.
        VideoView v = a.findViewById(R.id.videoPlayer);
        ReflectionHelpers.setField(v, "mCanSeekForward", true);
        ShadowVideoView sv = shadowOf(v);
        // The listener gets null for its MediaPlayer, so these tests expect the app's listener to
        // make no use of that argument.
        sv.getOnPreparedListener().onPrepared(null);
        return sv;
    }

    @Test
    public void preparedVideoPlaysFromKeptPositionAcrossRecreation() {
        ActivityController<ActivityStreamingVideo> c = reproductor(URL);
        ShadowVideoView sv = preparado(c.get());
        assertEquals(URL, sv.getVideoURIString());
        // START means start() was called on the view once it was prepared.
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
        // After preparation the title bar is expected to be visible and the progress view gone.
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.barra_titulo_simulada).getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.procesando).getVisibility());

        VideoView v = c.get().findViewById(R.id.videoPlayer);
        v.seekTo(7000);
        c.pause();
        v.seekTo(0); // a player released at stop reports 0
        Bundle estado = new Bundle();
        // saveInstanceState runs between stop and destroy, as it does when a real activity is
        // recreated.
        c.stop().saveInstanceState(estado).destroy();
        c = Robolectric.buildActivity(ActivityStreamingVideo.class, c.get().getIntent()).setup(estado);
        sv = preparado(c.get());
        // At stop the live position read 0, so 7000 can only come from a position saved at pause
        // and restored from the Bundle.
        assertEquals(7000, ((VideoView) c.get().findViewById(R.id.videoPlayer)).getCurrentPosition());
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());

        // Reaching the end of the video must finish the activity.
        sv.getOnCompletionListener().onCompletion(null);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void badMissingOrOfflineUrlShowsItsToast() {
        reproductor("no es una url");
        // A string that is not a URL and a missing extra both give the not-found toast.
        assertEquals(app.getString(R.string.video_no_encontrado), toast());
        reproductor(null);
        assertEquals(app.getString(R.string.video_no_encontrado), toast());
        sinRed();
        reproductor(URL);
        // With no network even a valid URL gives the not-connected toast.
        assertEquals(app.getString(R.string.video_no_conectadao), toast());
    }

    @Test
    public void muteButtonTogglesMusicStreamAndBackArrowFinishes() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 makes the music stream start audible, so the first click is a mute.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ActivityStreamingVideo a = reproductor(URL).get();
        // The button is reached by reflection through the fields mc and then botonMute.
        ImageButton mute = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mc"), "botonMute");
        // The icon's resource id tells the state apart: silent_mode before the click and
        // silent_mode_off after it, with the music stream muted.
        assertEquals(android.R.drawable.ic_lock_silent_mode, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        a.findViewById(R.id.back_button_titulo).performClick();
        assertTrue(a.isFinishing());
    }
}
