package de.jalravan.android.congas.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.jalravan.android.congas.R;
import de.jalravan.android.congas.gameobjects.CongasObject;
import de.jalravan.android.congas.gameobjects.GameObject;
import de.jalravan.android.congas.gameobjects.ObjectRegistry;
import de.jalravan.android.congas.media.MediaManager;
import de.jalravan.android.congas.views.DrawingView;

import java.util.HashMap;

/**
 * Full-screen activity that hosts one DrawingView holding a single CongasObject, plus an ad
 * banner.
 */
public class GameActivity extends Activity {
	private DrawingView mDrawingView;
	private AdView mAdView;
    View mainLayout;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		// Do absolute fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // The title feature and window flags must be set before setContentView below, because
	    // requestWindowFeature fails once content has been added.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    // Keep on
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	    
	    // Music volume key sets stream to music
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    // Set main layout view
	    setContentView(R.layout.game);
	    
	    mainLayout = findViewById(R.id.mainLinear);
	    mDrawingView = (DrawingView) findViewById(R.id.drawingView);
	    
	    // MediaManager is a process-wide singleton. Only the first creation sets its context (the
	    // application's, which outlives this activity), resources and display; a recreated
	    // activity reuses those values.
	    MediaManager mm = MediaManager.getInstance();
		if (!mm.isInitialized()) {
			mm.setResources(getResources());
			mm.setCtx(getApplicationContext());
			mm.setDisplay(getWindowManager().getDefaultDisplay());
			mm.initialize();
		}
		
		// Force volume to audible level
		mm.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, (int) (mm.getMaxVolume() * 0.8), AudioManager.FLAG_PLAY_SOUND);
	    
	    // Set the ObjectRegistry containing all the game objects
	    ObjectRegistry objectRegistry = new ObjectRegistry();
	    // The "congas" key must match the one registered in MediaManager.initializeSoundMaps. A null
	    // map here would make every touch on the congas fail in matchSoundResource.
	    HashMap<String, Integer> soundMap = mm.getSoundMapByStr("congas");
	    // Throws if no bitmap was loaded under this name.
	    Bitmap congasImg = mm.getBitmapResource("congas");
	    
	    // Congas
	    GameObject congas = new CongasObject(congasImg, soundMap);
	    // Nothing reads this flag: the bitmap is already scaled to the display, so every touch reaches it.
	    congas.setFillScreen(true);
	    objectRegistry.addGameObject(congas);
	    
	    // The registry is handed over only after the congas object is added to it.
	    mDrawingView.setObjectRegistry(objectRegistry);
	    
	    // Load ads
	    mAdView = (AdView) findViewById(R.id.adView);
	    
	    //Request ads
	    AdRequest adRequest = new AdRequest.Builder()
        										.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        										.addTestDevice("D023FC18DD51B1CF2C744F83780A2AE9")
        										.addTestDevice("5AFEBFEEC6D40EA4D9FAB8F4A1CEF949")
        										.build();
	    
	    // Start loading the ad
	    mAdView.setAdListener(new AdListener() {
	        @Override
	        public void onAdLoaded() {
	        	Log.v("MyActivity", "Ad loaded");
	            // Brings the banner above the drawing view once an ad has content to show.
	            mAdView.bringToFront();
	        }
	        @Override
	        public void onAdFailedToLoad(int errorCode) {
	        	Log.v("MyActivity", "Ad failed to load with error:  " + errorCode);
	        }
	        @Override
	        public void onAdOpened() {           
	        }
	    });
	    mAdView.loadAd(adRequest);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.game_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		Intent openIntent = new Intent(Intent.ACTION_VIEW);
		
		switch(item.getItemId()) {
		case R.id.homepage_link:
			// Handled items return true so the event goes no further; everything else falls back
			// to the default handling.
			openIntent.setData(Uri.parse("http://www.drumapp.example"));
			startActivity(openIntent);
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		
		return res;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Pauses the drawing view before super.onPause. The null checks guard against a layout
		// that lacks these views.
		if (mDrawingView != null) {
			mDrawingView.onPause();
		}
		
		// Pause ad
		if (mAdView != null) {
			mAdView.pause();
		}
		
		super.onPause();
	}

	@Override
	public void onResume() {
		// Resumes in the reverse order of onPause: super first, then the view and the ad.
		super.onResume();
		
		if (mDrawingView != null) {
			mDrawingView.onResume();
		}
		
		// Resume ad
		if (mAdView != null) {
			mAdView.resume();
		}
	}
	
}
