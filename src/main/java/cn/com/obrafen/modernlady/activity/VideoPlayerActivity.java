/*
 * Plays the intent's URL in a VideoView with a MediaController and finishes when playback
 * completes. Resume and pause are reported to the Application, and pausing the activity pauses the
 * video.
 */
package cn.com.obrafen.modernlady.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.com.obrafen.modernlady.Application;
import cn.com.obrafen.modernlady.R;

/**
 * Plays the video at the "url" extra full screen, with the standard controls, and closes when
 * it ends.
 */
public class VideoPlayerActivity extends Activity {

    private static final String TAG = "VideoPlayerActivity";

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        String url = getIntent().getStringExtra("url");
        Log.d(TAG, "url=" + url);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoView.setMediaController(new MediaController(this));
        // Finishing on completion takes the user back to the previous screen as soon as the video
        // ends.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        // With no "url" extra nothing plays, and the screen stays empty until the user backs out.
        if (url != null) {
            mVideoView.setVideoURI(Uri.parse(url));
            mVideoView.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((Application) getApplication()).activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This only pauses. onResume does not start the video again, so the user resumes it with
        // the controls.
        mVideoView.pause();
        ((Application) getApplication()).activityPaused();
    }
}
