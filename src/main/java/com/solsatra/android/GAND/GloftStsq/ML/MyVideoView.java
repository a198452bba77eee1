/*
 * Plays an intro video full screen from the path in the launching intent's "video_name" extra,
 * then starts GLGame and finishes when the video completes or the skip button is pressed. Window
 * focus drives playback: gaining focus starts or resumes the video, and losing it saves the
 * position into GLMediaPlayer.m_CurrentPosition and pauses. The static flags
 * GLMediaPlayer.VideoLogoPlaying and endVideo record whether the video is running or done. The
 * music volume read at each play is written back on exit, and the static videoThis exposes the
 * live instance through getInstance.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.VideoView;

public class MyVideoView extends Activity{
	
	private static final String TAG = "MyVideoView";

	/**
	 * Set by VideoPause and cleared by every playVideo call, so VideoResume only acts after a
	 * pause.
	 */
	private static boolean isPausing = false;
	public static MyVideoView videoThis;
	
	private ImageButton mSkip;
	
	// variable name of video file need to play
	private String introVideo;
	private VideoView mVideoView;
	
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);

		// Mask and value are the same, so both full screen and keep-screen-on are turned on.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Android requires window features to be requested before setContentView, so this must
		// stay above the next line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videoview);
		mSkip=(ImageButton)this.findViewById(R.id.skip);
		 
		 introVideo = getIntent().getStringExtra("video_name");
		 // The skip button starts hidden; onTouchEvent reveals it only after the skip threshold.
		 HideButton();
		 videoThis = this;

		 mSkip.setOnClickListener(new View.OnClickListener() 
		  {
		   public void onClick(View v) 
		   {
			    // mVideoView is null until the first focus gain and again after VideoPause, so
			    // taps in those windows do nothing.
			    if (mVideoView != null)
			    {
			    	 GLMediaPlayer.VideoLogoPlaying=false;
			    	 GLMediaPlayer.endVideo = true;
					 AudioManager am = (AudioManager) GLGame.mThis.getSystemService(Context.AUDIO_SERVICE);
					 am.setStreamMute(AudioManager.STREAM_MUSIC, false);
					 // Restores the music volume captured by the last playVideo call.
					 am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
					 System.out.println("Video Skipped--1-- " );
					 Intent i = new Intent(MyVideoView.this, GLGame.class);
					    startActivity(i);
		                MyVideoView.this.finish();
			    }
		   
		   }
		  });
	}

	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Cleared only when it still points here, so a newer instance's reference is not wiped by
		// an older one's destroy.
		if (videoThis == this)
			videoThis = null;
	}

	@Override
	protected void onPause() 
	{
		super.onPause();		
		System.out.println("******************** my video view pause");
	
	}
	
	 private void VideoPause() {
			// A position of 0 is not stored, so a pause before playback advances keeps the earlier
			// saved position.
			if (mVideoView != null && mVideoView.getCurrentPosition() > 0) 
			{
				 GLMediaPlayer.m_CurrentPosition = mVideoView.getCurrentPosition();
			}
			GLDebug.INFO(TAG, "VideoPause: "+GLMediaPlayer.m_CurrentPosition);
			isPausing = true;
			// playVideo mutes the music again when the video gets its focus back
			((AudioManager) GLGame.mThis.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, false);
			
			if(mVideoView != null && mVideoView.isPlaying()){
						mVideoView.pause();
			}
					moveTaskToBack(true);
					// Nulling the view makes the next playVideo take its else branch, which
					// rebinds the view, sets the path again and, with a saved position, seeks to
					// it.
					mVideoView=null;
		}

	
	@Override
	protected void onResume() 
	{		
	super.onResume();		
		System.out.println("******************** my video view Resume");
	
	}

	@Override
	protected void onRestart() 
	{		
	super.onRestart();
	}

	private void sendAppToBackground() {
			GLDebug.INFO(TAG, "********Sending Video to background");
			Intent myIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
			startActivity(myIntent);
		}
		
		public static MyVideoView getInstance() 
		{
			if(MyVideoView.videoThis != null)
				return MyVideoView.videoThis;
			return null;
		}
		

	  public void onWindowFocusChanged(boolean hasFocus) {
		    GLDebug.INFO(TAG, "********Focus Changed");
		    super.onWindowFocusChanged(hasFocus);
		    if(hasFocus){
				GLDebug.INFO(TAG, "********Video now has focus, before playVideo()");
				// For example, a pause at 12000 ms stored 12000, so playback restarts via
				// playVideo(12000); with 0 it starts from the beginning.
				if( GLMediaPlayer.m_CurrentPosition > 0)
					playVideo(GLMediaPlayer.m_CurrentPosition);
				else
				 playVideo();
			}else{
				GLDebug.INFO(TAG, "********Video lost focus");
				if(mVideoView != null)
				{
					GLDebug.INFO(TAG, "********mVideoView != null, Before pausing");
					 VideoPause();
				}
			}
		  }

		  @Override
		  public boolean onKeyUp(int keyCode, KeyEvent event) {  
		      int ScanValue = event.getScanCode();
		      // The listed scan codes return false so the framework's default handling still runs
		      // for them; every other key-up is consumed.
		      if (ScanValue == 24 || ScanValue == 25 || ScanValue == 27 || ScanValue == 114 || ScanValue == 115) {
		        return false;
		      }
		      return true;

		    }
		    @Override
		    public boolean onKeyDown(int keyCode, KeyEvent event) {
		       // scan code 158 sends the app to the background
		      int ScanValue = event.getScanCode(); 
		      // Scan code 158 also falls through to the checks below, so its key-down is consumed
		      // as well.
		      if (ScanValue == 158) 
		      {
		        sendAppToBackground();
		      }

		      if (ScanValue == 24 || ScanValue == 25 || ScanValue == 27 || ScanValue == 114 || ScanValue == 115) {
		        return false;
		      } else if (keyCode == KeyEvent.KEYCODE_MENU) {
		        // Tracking the menu key is what lets onKeyLongPress be called for it.
		        event.startTracking();
		        
		      }
		      return true;

		    }
		    @Override
		    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		      if (keyCode == KeyEvent.KEYCODE_MENU) {
		        System.out.println("hEererere");
		        return false;
		      }
		      return true;

		    }
	
	/**
	 * Reloads the layout and resumes from the saved position, but only when VideoPause has set
	 * isPausing.
	 */
	private void VideoResume() {
		if (isPausing) {
			setContentView(R.layout.videoview);

			if (GLMediaPlayer.m_CurrentPosition > 0)
				playVideo(GLMediaPlayer.m_CurrentPosition);
			else
			 playVideo();

			isPausing = false;
		}
	}

	
	private int currentVolume = 0;
	
	private void playVideo() 
	{
		try 
		{
			System.out.println("**************playVideo *****************");

			AudioManager am = (AudioManager) GLGame.mThis.getSystemService(Context.AUDIO_SERVICE);

			// Saved on each play so onCompletion and the skip button can restore it.
			currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

			isPausing = false;
				
			if(am.getRingerMode() == AudioManager.RINGER_MODE_SILENT || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
				am.setStreamMute(AudioManager.STREAM_MUSIC, true);
			
			try {  
				
				
				// A non-null view means focus came back without VideoPause, so the current video
				// just continues without reloading the path.
				if (mVideoView != null) {
					mVideoView.start();
					mVideoView.requestFocus();
				} else {
					mVideoView = (VideoView)findViewById(R.id.surface_view);
					mVideoView
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								public void onCompletion(MediaPlayer mp) {
									GLMediaPlayer.VideoLogoPlaying=false;
									    GLMediaPlayer.endVideo = true;
										
										AudioManager am = (AudioManager) GLGame.mThis.getSystemService(Context.AUDIO_SERVICE);
										am.setStreamMute(AudioManager.STREAM_MUSIC, false);
										am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
									
									Log.i(TAG, "****************onCompletion()");

									Intent i = new Intent(MyVideoView.this, GLGame.class);
								    startActivity(i);
					                MyVideoView.this.finish();
								}
							});

					System.out.println("introvideo name "+introVideo);
					mVideoView.setVideoPath(introVideo);
					mVideoView.start();
					mVideoView.requestFocus();
					// Marks the video as playing, which onTouchEvent needs before it will toggle
					// the skip button.
					GLMediaPlayer.VideoLogoPlaying=true;
				}
			} catch (Exception e) {
				System.out.println("error video: " + e);
				if (mVideoView != null)
					mVideoView.stopPlayback();
			}

			} catch (Exception e) {
				System.out.println("error video -1-: " + e);
			}
	
	}
	
	
	/**
	 * Same flow as playVideo(), except a freshly bound view is sought to m_Seek milliseconds after
	 * starting; with a non-null view the argument is not used.
	 */
	private void playVideo(int m_Seek) 
	{
		try 
		{
			System.out.println("**************playVideo *****************");

			AudioManager am = (AudioManager) GLGame.mThis.getSystemService(Context.AUDIO_SERVICE);

			currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

			isPausing = false;
				
			if(am.getRingerMode() == AudioManager.RINGER_MODE_SILENT || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
				am.setStreamMute(AudioManager.STREAM_MUSIC, true);
			
			try {  
				
				
				if (mVideoView != null) {
					mVideoView.start();
					mVideoView.requestFocus();
				} else {
					mVideoView = (VideoView)findViewById(R.id.surface_view);
					mVideoView
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								public void onCompletion(MediaPlayer mp) {
									  GLMediaPlayer.endVideo = true;
									GLMediaPlayer.VideoLogoPlaying=false;
									AudioManager am = (AudioManager) GLGame.mThis.getSystemService(Context.AUDIO_SERVICE);
									am.setStreamMute(AudioManager.STREAM_MUSIC, false);
									am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
								
									Log.i(TAG, "****************onCompletion()");

									Intent i = new Intent(MyVideoView.this, GLGame.class);
								    startActivity(i);
					                MyVideoView.this.finish();
								}
							});

					System.out.println("introvideo name "+introVideo);
					mVideoView.setVideoPath(introVideo);
					mVideoView.start();
					mVideoView.requestFocus();
					// The seek is applied after start, on the newly set path.
					mVideoView.seekTo(m_Seek);
					GLMediaPlayer.VideoLogoPlaying=true;
				}
			} catch (Exception e) {
				Log.e(TAG, "error video: " + e.getMessage(), e);
				if (mVideoView != null)
					mVideoView.stopPlayback();
			}

			} catch (Exception e) {
				System.out.println("error video -2-: " + e);
			}
	
	}
	
		
	/**
	 * Milliseconds of playback before a tap may toggle the skip button.
	 */
	private int ENABLE_SKIP_TIME = 8000;
	/**
	 * Static, so the toggle state is shared by all instances of this activity.
	 */
	private static boolean flagButton=true;
	public boolean onTouchEvent(MotionEvent e) {
	    switch (e.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    	
	    	// For example, a tap at 9000 ms with flagButton true shows the button and clears the
	    	// flag, and the next tap hides it; a tap at 5000 ms does nothing.
	    	if (GLMediaPlayer.VideoLogoPlaying && mVideoView != null && mVideoView.getCurrentPosition()>ENABLE_SKIP_TIME) {
	        
	        if(flagButton){
		    	ShowButton();
	        	flagButton=false;
	        }
	        else { 
	    	HideButton();
	    	flagButton=true;
	        }
	    	}
	        break;
		}
   // Every touch event is reported as handled, including taps that change nothing.
   return true;

	}
	
	public void HideButton()
	{
		mSkip.setVisibility(View.GONE);
		
	}
	
	public void ShowButton()
	{
		
		mSkip.setVisibility(View.VISIBLE);
	}
}
