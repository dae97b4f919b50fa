/*
 * Plays one local video file full screen. The file is chosen by the VIDEO_SRC extra appended to
 * PrefHandler's base path, and the activity closes itself when the extra or the file is missing. A
 * tap on the video toggles between playing and paused, and the top navigation bar slides out while
 * playing and back in when paused or finished. The playing flag is shared by the tap handler, the
 * completion listener and onResume, so all three agree on whether playback should run.
 */
package dk.teltatix.kalklandet.video;

import android.app.Activity;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.VideoView;

import dk.teltatix.kalklandet.InfographicHelper;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;

import java.io.File;

public class VideoActivity extends Activity {

	SurfaceView surface;
	boolean ready = false;
	boolean playing = false;
	private File file;
	/**
	 * Tracks the bar's current visibility so showTopBar animates only on a real change; starting
	 * true means the first hide request takes effect.
	 */
	private boolean isTopShown = true;
	
	
	/**
	 * Pauses without clearing playing, so onResume can restart the video if it was running when
	 * the activity left.
	 */
	protected void onPause() {
	    ((VideoView)findViewById(R.id.videoView1)).pause();
	    super.onPause();
	}
	
	/**
	 * Resumes playback when the activity returns to the foreground, if it was playing when it left.
	 */
	protected void onResume() {
	    if (playing) ((VideoView)findViewById(R.id.videoView1)).start();
	    super.onResume();
	}

	@Override
	protected void onDestroy()
	{
	    // The layout is not set when the activity finishes early in onCreate
	    VideoView videoView = (VideoView)findViewById(R.id.videoView1);
	    if (videoView != null) videoView.suspend();
	    super.onDestroy();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("VIDEO_SRC")){
			String src = extras.getString("VIDEO_SRC");
			setContentView(R.layout.video_layout);
			
			// The extra is joined to the base path by plain string concatenation, so any separator
			// must already be part of one of the two strings.
			String videoFileName = PrefHandler.getBasePath(this, true) + src;
			System.out.println("Videosrc: "+src+", " + videoFileName);
			
			file = new File(videoFileName);
			// The layout is already set at this point, so onDestroy still finds the VideoView and
			// suspends it on this early exit.
			if (!file.exists()){
				finish();
			}else{
				String back_title = extras.getString("BACK_TITLE");
				if (back_title!= null)((Button)findViewById(R.id.top_back_button)).setText(back_title);
				
				
				tryVideoView();
			}
			
			
		}else
			finish();
		
	}
	
	private void tryVideoView(){
		final VideoView videoView = (VideoView) findViewById(R.id.videoView1);
		videoView.setVideoPath(file.getAbsolutePath());
		videoView.requestFocus();
		
		// A touch counts as a tap only if the pointer never gets more than 10 units from where it
		// went down; drags leave playback unchanged.
		videoView.setOnTouchListener(new View.OnTouchListener(){
			boolean moved = false;
			private PointF downPoint = new PointF(0,0);
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					moved = false;
					downPoint = new PointF(event.getX(),event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					PointF np = new PointF(event.getX(),event.getY());
					double len = InfographicHelper.dist(np, downPoint);
					if (len > 10){
						moved = true;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (!moved){
						if (playing){
							videoView.pause();
							showTopBar(true);
						}else{
							videoView.start();
							showTopBar(false);
						}
						// Flipped after acting, so a paused video started by a tap is recorded as
						// playing, and the reverse.
						playing = !playing;
					}
					moved = false;
					break;
				}
				// Consuming every event, including ACTION_DOWN, keeps the view delivering the MOVE
				// and UP events for the same gesture.
				return true;
			}
		});
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				playing = false;
				showTopBar(true);
			}
			
		});
		// Playback begins at once, so playing is set and the bar hidden to match.
		videoView.start();
		playing = true;
		showTopBar(false);
	}
	
	private void showTopBar(boolean shown){
		View top = findViewById(R.id.top_bar);
		if (shown != isTopShown){
			if (!shown){
				top.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.out_top));
				top.setVisibility(View.GONE);
				isTopShown = false;
			}else{
				top.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.in_top));
				top.setVisibility(View.VISIBLE);
				isTopShown = true;
			}
		}
	}
	
	public void onBackPressed() {
		InfographicHelper.infographicBackButton(this);
	}
	
	public void buttonClicked(View v) {
		switch (v.getId()) {
		case R.id.top_k_button:
			stop();
			InfographicHelper.finishInfographicToHome(this);
			break;
		case R.id.top_menuButton:
			stop();
			InfographicHelper.finishInfographicToHome(this);
			break;
		// Each handled button suspends the video before leaving, unlike the hardware back key,
		// which goes straight to the shared back handling.
		case R.id.top_back_button:
			stop();
			InfographicHelper.infographicBackButton(this);
			break;
		default:
			break;
		}
	}
	
	private void stop(){
		((VideoView)findViewById(R.id.videoView1)).suspend();
	}

}
