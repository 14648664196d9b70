/*
 * Plays a remote video whose address arrives as an intent extra, in a VideoView driven by a
 * customised MediaController. onCreate checks connectivity and the address, then hands the URI to
 * the player. The prepared listener hides the spinner, resumes from the saved position, starts
 * playback and wires the controller's seek bar, and the completion listener closes the screen. The
 * playback position flows from onPause into the saved state and back through onCreate to the
 * prepared listener. The inner controller shows and hides a simulated title bar along with itself
 * and adds a button that mutes or unmutes the music stream.
 */
package com.taldedor.android.keypointsrespiratory.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.taldedor.android.keypointsrespiratory.R;

import java.net.URL;

public class ActivityStreamingVideo extends ActivityBase {


    /**
     * Intent extra key carrying the video address as a String; a null value ends in the not-found
     * toast rather than playback.
     */
    public static final String EXTRA_URL = "urlPresentacion";
    /**
     * Bundle key for the playback position in milliseconds across recreation.
     */
    public static final String KEY_CURRENT_POSITION="key_current";
    private static final String TAG = "ActivityStreamingVideo";
    private static final boolean D = false;
    private VideoView reproductorVideo;
    MiMediaController mc;
    /**
     * Milliseconds into the video; 0 means start from the beginning. Written in onPause, saved in
     * onSaveInstanceState, restored in onCreate and applied once the player is prepared.
     */
    private int currentPosition= 0;

    /**
     * Layout bar standing in for the hidden action bar; the controller shows and hides it with its
     * own visibility. Every use checks it for null, so a layout without it still works.
     */
    private LinearLayout barra_titulo_simulada =null;
    private ImageView back_button_titulo=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        // Only a recreated activity has a bundle; a first start keeps position 0.
        if(savedInstanceState != null){
            currentPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION);
        }
        //Establecemos orientación horizontal si el recurso lo indica
        if(getResources().getBoolean(R.bool.landscape_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.layout_activity_streaming_video);



        barra_titulo_simulada=(LinearLayout) findViewById(R.id.barra_titulo_simulada);
        back_button_titulo=(ImageView) findViewById(R.id.back_button_titulo);
        // Checked for null so a layout without the back button still loads.
        if (back_button_titulo!=null){
            back_button_titulo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        procesando = (ProgressBar)findViewById(R.id.procesando);
        // The spinner stays until the player is prepared or one of the error branches below hides
        // it.
        procesando.setVisibility(View.VISIBLE);

        reproductorVideo = (VideoView) findViewById(R.id.videoPlayer);

        // Created and attached before the URI is set, since onVideoPrepared calls into mc.
        mc=new MiMediaController(ActivityStreamingVideo.this);
        reproductorVideo.setMediaController(mc);

        final String urlVideo = getIntent().getExtras().getString(EXTRA_URL);

        if(isOnline()){
            if(urlVideo != null){
                try {
                    // Valida el formato de la URL; lanza excepción si no es válida
                    final URL url = new URL(urlVideo);

                    // Only reached when the string is a well-formed URL; the URL object serves
                    // just that check, and the player gets the same string as a Uri.
                    final Uri video =  Uri.parse(urlVideo);

                    // Registered before setVideoURI, which starts the asynchronous preparation
                    // that ends in onVideoPrepared.
                    reproductorVideo.setOnPreparedListener(onVideoPrepared);
                    reproductorVideo.setOnCompletionListener(onVideoCompletion);

                    // Keeps the display on while the view is shown, so playback isn't cut off by
                    // the screen timeout.
                    reproductorVideo.setKeepScreenOn(true);

                    reproductorVideo.setVideoURI(	video);



                }catch(Exception e){
                    // A malformed address is reported as not found, and the spinner is hidden
                    // because no preparation will run.
                    Toast.makeText(getApplicationContext(), R.string.video_no_encontrado, Toast.LENGTH_LONG).show();
                    procesando.setVisibility(View.GONE);
                }
            }else{
                Toast.makeText(getApplicationContext(), R.string.video_no_encontrado, Toast.LENGTH_LONG).show();
                procesando.setVisibility(View.GONE);
            }
        }else{
            // Offline: no playback is attempted.
            Toast.makeText(getApplicationContext(), R.string.video_no_conectadao, Toast.LENGTH_LONG).show();
            procesando.setVisibility(View.GONE);
        }



    }
    @Override
    protected void onResume(){

        super.onResume();
    }








    @Override
    protected void onPause() {
        if(reproductorVideo != null){
            // Captured before pausing so onSaveInstanceState and a later prepare resume from here.
            currentPosition= reproductorVideo.getCurrentPosition();
            reproductorVideo.pause();
        }
        super.onPause();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (reproductorVideo != null){
            // This is read back in onCreate when the activity is recreated, for example after
            // rotation. It is the position taken in onPause, because the player may already be
            // released here and report 0.
            outState.putInt(KEY_CURRENT_POSITION, currentPosition);
        }
        super.onSaveInstanceState(outState);
    }


    public MediaPlayer.OnPreparedListener onVideoPrepared =  new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            procesando.setVisibility(View.GONE);
            if(reproductorVideo != null){
                // The seek is skipped for streams that can't seek forward, so those start from 0
                // even after recreation.
                if(reproductorVideo.canSeekForward()){
                    reproductorVideo.seekTo(currentPosition);
                }
                reproductorVideo.start();
                // With the show override below, the controls stay for 4000 ms.
                mc.show(2000);
                // The duration is known only once the player is prepared; the seek-bar handler
                // needs it to turn progress into a position.
                mc.setDuration(reproductorVideo.getDuration());
                // Must run after setDuration; before it, duration is 0 and the handler would
                // compute every seek as 0.
                mc.registrarSeekBarProgress();
            }
        }

    };

    public MediaPlayer.OnCompletionListener onVideoCompletion =  new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(final MediaPlayer mp) {
            // Closes the screen when playback ends, returning to the caller.
            finish();
        }
    };

    /**
     * Media controller with a mute button that also drives the title bar's visibility; it reads
     * the activity's player, title bar and mc fields.
     */
    public class MiMediaController extends MediaController {
        /**
         * Video length in ms from setDuration; 0 until the player is prepared.
         */
        private int duration = 0;
        SeekBar seekbar;
        ImageButton botonMute;
        public MiMediaController(Context context) {
            super(context);
            botonMute = new ImageButton(context);


            // The initial icon follows the current music-stream volume, using the same icon
            // pairing as mute() and unmute().
            if(isMuted()){
                botonMute.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
            }else{
                botonMute.setImageResource(android.R.drawable.ic_lock_silent_mode);
            }
            // First placement; setAnchorView adds the button again after the base class sets up
            // its own views.
            addView(botonMute);

            botonMute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    toggleMute();
                }
            });


        }

        public void setDuration(final int d){

            this.duration=d;

        }

        public void registrarSeekBarProgress(){

            // The progress bar belongs to the framework's controller layout, so its id is looked
            // up by name in the android package; if no such view is found, seekbar stays null and
            // no listener is set.
            int idBarraProgreso = getResources().
                    getIdentifier("mediacontroller_progress", "id", "android");
            seekbar=(SeekBar) findViewById(idBarraProgreso);
            if(seekbar !=null){
                // Replaces the bar's existing listener, and onProgressChanged is empty, so the
                // video seeks only when the drag ends, not while the thumb moves.
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        int seekValue = seekbar.getProgress();
                        // Scales progress to milliseconds: duration 120000, progress 250, max 1000
                        // gives Math.round(120000f*250/1000) = 30000. The float cast keeps integer
                        // division from truncating the result.
                        int nuevaPosicion = Math.round((float)duration*seekValue/ seekbar.getMax());
                        reproductorVideo.seekTo(nuevaPosicion);
                        // Re-shows the controls, for 5000 ms after the override adds its 2000.
                        mc.show(3000);

                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                    }
                });
            }
        }

        @Override
        public void show(int timeout){
            // The title bar appears with the controls and disappears with them in hide().
            if(barra_titulo_simulada !=null){
                barra_titulo_simulada.setVisibility(View.VISIBLE);
            }
            // Positive timeouts get 2000 ms more, e.g. 2000 becomes 4000; 0, which the base class
            // treats as show until hidden, passes through unchanged.
            super.show(timeout > 0?timeout + 2000:timeout);


        }
        @Override
        public void hide(){
            if (barra_titulo_simulada!=null){
                barra_titulo_simulada.setVisibility(View.GONE);
            }

        super.hide();
        }
        @Override
        public void setAnchorView(View view) {
            super.setAnchorView(view);

            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.RIGHT;
            // Re-added right-aligned after the base call has set up the controller's views.
            addView(botonMute, frameParams);



        }

        private void mute() {
            AudioManager audioManager = (AudioManager)getSystemService(
                    Context.AUDIO_SERVICE);
            // Mutes the music stream for the whole device, not just this player, and switches to
            // the muted icon.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            botonMute.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
        }

        private void unmute() {
            AudioManager audioManager = (AudioManager)getSystemService(
                    Context.AUDIO_SERVICE);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            botonMute.setImageResource(android.R.drawable.ic_lock_silent_mode);
        }

        private void toggleMute() {
            // The state is read from the stream volume on each click, so a volume change made
            // outside the app is picked up.
            if (isMuted()) {
                unmute();
            } else {
                mute();
            }
        }

        private boolean isMuted() {
            AudioManager audioManager = (AudioManager)getSystemService(
                    Context.AUDIO_SERVICE);
            // A volume of 0 counts as muted.
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        }
    }
}
