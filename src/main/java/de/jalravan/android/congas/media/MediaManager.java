package de.jalravan.android.congas.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Display;

import de.jalravan.android.congas.R;

import java.util.HashMap;

/**
 * Singleton holding the scaled bitmaps, the color-to-sound maps and the audio service. It also
 * releases finished MediaPlayers.
 */
public class MediaManager implements MediaPlayer.OnCompletionListener {
	// Save our single instance
	private static MediaManager instance;
	
	// For conveniance: The App package name
	private static final String pkgName = "de.jalravan.android.congas2";
	
	private boolean isInitialized = false;
	
	private Context ctx;
	
	private int maxVolume = 0;
	
	private AudioManager audioManager = null;

	/**
	 * The following maps are identified by a string name.
	 * Each of the maps holds assignments of system defined
	 * color hashses to android R.file id integers.
	 */
	private HashMap<String, HashMap<String, Integer>> soundMaps;
	
	/**
	 * Storage for the bitmapResource(s). Note that each of the 
	 * elements may be requested via getBitmapResource()
	 */
	private HashMap<String, Bitmap> bitmapResources;
	
	/**
	 * Resources and display used for loading and scaling
	 */
	private Resources res;
	private Display display;
	
	private MediaManager() {
		
	}
	
	public AudioManager getAudioManager() {
		return audioManager;
	}

	public int getMaxVolume() {
		return maxVolume;
	}

	public boolean isInitialized() {
		return isInitialized;
	}
	
	public void setDisplay(Display display) {
		this.display = display;
	}
	
	public Display getDisplay() {
		return this.display;
	}
	
	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}
	
	public Context getCtx() {
		return this.ctx;
	}
	
	public void setResources(Resources res) {
		this.res = res;
	}
	
	public void initialize() {
		// setDisplay, setResources and setCtx must all be called before this.
		if (display == null || res == null || ctx == null) {
			throw new RuntimeException("Wrong parameters for MediaManager initialization!");
		}
		
		// Repeated calls do nothing once loading has finished.
		if (!isInitialized()) {
			soundMaps = initializeSoundMaps();
			bitmapResources = initializeResources();
			
			audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			maxVolume = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			isInitialized = true;
		}
	}
	
	/**
	 * Return the single instance, created on first use:
	 * 	getInstance().method();
	 *  
	 * @return the shared MediaManager
	 */
	public static MediaManager getInstance() {
		// Created lazily on the first call and kept for the life of the process.
		if (MediaManager.instance == null) {
			MediaManager.instance = new MediaManager();
		}
		
		return MediaManager.instance;
	}
	
	private boolean isDisplayWide() {
		int width = display.getWidth();
		int height = display.getHeight();
		
		// Determine what to load
		int longSide = Math.max(width, height);
		int shortSide = Math.min(width, height);
		float ratio = (float) longSide / (float) shortSide;
		
		// Example: 1920x1080 gives 1.78 (wide), and 1280x800 gives 1.6 (not wide).
		return ratio > 1.7;
	}
	
	private Bitmap getDisplayScaledBitmapResource(String resName) {
		// Destined dimensions for the resource
		int dstLongSide = Math.max(display.getWidth(), display.getHeight());
		int dstShortSide = Math.min(display.getWidth(), display.getHeight());
		
		// Get resource
		int resId = res.getIdentifier(resName, "drawable", pkgName);
		
		// Zero means no drawable of that name exists in the pkgName package.
		if (resId == 0) {
			throw new RuntimeException("Failed loading resources");
		}
		
		// decodeResource applies density scaling by default, so the decoded size, not the file
		// size, is compared below.
		Bitmap origImg = BitmapFactory.decodeResource(res, resId);
		
		// Check if resource has destined size. If not, scale.
		if (origImg.getWidth() != dstLongSide || origImg.getHeight() != dstShortSide) {
			// Stretched to the display's long side by short side in landscape order. Aspect ratio
			// is not preserved.
			origImg = Bitmap.createScaledBitmap(origImg, dstLongSide, dstShortSide, true);
		} 
		
		return origImg;
	}
	
	private HashMap<String, Bitmap> initializeResources() {
		HashMap<String, Bitmap> bitmapResources = new HashMap<String, Bitmap>();
		
		// Scaled
		String[] backgrounds = {"congas", "splash_logo"};
		
		String wideSuffix = "_long";
		boolean isWide = this.isDisplayWide();
		
		/*
		 * Load the scaled backgrounds. Note that we append a "wide" suffix to the resource name
		 * if this is a wide display. The resource is scaled to fit the size of the screen.
		 */
		for (String bgName : backgrounds) {
			String name = bgName;
		
			// Wide screens need a "_long" variant of every background, or loading throws. The
			// bitmap is still stored under the plain name.
			if (isWide) {
				name += wideSuffix;
			}
			
			bitmapResources.put(bgName, getDisplayScaledBitmapResource(name));
		}
		
		// Unscaled
		String[] objects = {"finger_down"};
		
		for (String objName : objects) {
			int resId = res.getIdentifier(objName, "drawable", pkgName);
			bitmapResources.put(objName, BitmapFactory.decodeResource(res, resId));
		}
		
		// Convenient map of congas (pixel area): needs caution, hopefully it will
		// scale nicely, if not there might be inaccurate color matches
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// No dithering and no density scaling, so pixel colors stay exactly as stored for color
		// matching. The map keeps its own size; CongasObject scales touch coordinates to it.
		opts.inDither = false;
		opts.inScaled = false;
		bitmapResources.put("congas_map", BitmapFactory.decodeResource(res, R.raw.congas_map, opts));
		
		return bitmapResources;
	}
	
	public HashMap<String, Integer> getSoundMapByStr(String name) {
		// Returns null for an unknown name.
		return soundMaps.get(name);
	}
	
	public Bitmap getBitmapResource(String name) {
		Bitmap ret = bitmapResources.get(name);
		
		// Any name not loaded in initializeResources ends up here.
		if (ret == null) {
			throw new RuntimeException("Something went wrong: either resource initialization failed " +
					"or we're requesting a non existing resource named "+ name);
		}
		
		return ret;
	}
	
	/**
	 * Play given resource id
	 * @param resId
	 */
	public void playSound(int resId) {
		playSound(resId, 1.0f);
	}
	
	public void playSound(int resId, float volume) {
		// A new player per sound lets hits overlap. Each player is released in onCompletion.
		final MediaPlayer player = MediaPlayer.create(ctx, resId);
		player.setVolume(volume, volume);
		player.start();
		player.setOnCompletionListener(this);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Frees the player once its sound has finished.
		mp.release();
	}
	
	private HashMap<String, HashMap<String, Integer>> initializeSoundMaps() {
		// Holding all the soundMaps
		HashMap<String, HashMap<String, Integer>> soundMaps = 
				new HashMap<String, HashMap<String, Integer>>();
		
		HashMap<String, Integer> soundMap = new HashMap<String, Integer>();
		
		// Keys are lowercase ARGB hex strings as produced by Integer.toHexString, and must equal
		// the pixel colors in congas_map.
		soundMap.put("ffff0000", R.raw.sound3_1);
		soundMap.put("ff840000", R.raw.sound3_2);
		soundMap.put("fff700ff", R.raw.sound3_3);
		
		soundMap.put("ff730073", R.raw.sound4_1);
		soundMap.put("ff9ccbff", R.raw.sound4_2);
		soundMap.put("ff6300ff", R.raw.sound4_3);
		
		soundMap.put("ff390094", R.raw.sound5_1);
		soundMap.put("ff00418c", R.raw.sound5_2);
		soundMap.put("ff0079ff", R.raw.sound5_3);
		
		soundMap.put("ff00ffd6", R.raw.sound0_1);
		soundMap.put("ff00a284", R.raw.sound0_2);
		soundMap.put("ff00ff94", R.raw.sound0_3);
		
		soundMap.put("ff00ff5a", R.raw.sound1_1);
		soundMap.put("ff007900", R.raw.sound1_2);
		soundMap.put("ffffff00", R.raw.sound1_3);
		
		soundMap.put("ffffc300", R.raw.sound2_1);
		soundMap.put("ffff9600", R.raw.sound2_2);
		soundMap.put("ffff7900", R.raw.sound2_3);
		
		// GameActivity looks this map up under "congas".
		soundMaps.put("congas", soundMap);
		
		return soundMaps;
	}
}
