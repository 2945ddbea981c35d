package de.jalravan.android.congas.gameobjects;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Display;
import android.view.MotionEvent;

import de.jalravan.android.congas.media.MediaManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen drum. Touch areas are told apart by the color of the matching pixel in a separate
 * color map bitmap, not by the visible graphic.
 */
public class CongasObject extends GameObject {
	private HashMap<String, Integer> soundsMap;
	private final Bitmap background;
	/**
	 * Loaded when the class is first initialized. MediaManager must already be initialized by
	 * then, or loading this class fails.
	 */
	private static final Bitmap areaMap = MediaManager.getInstance().getBitmapResource("congas_map"); 
	
	public CongasObject(Bitmap background, HashMap<String, Integer> soundsMap) {
		// Set properties
        this.background = background;        
        this.setName("Congas-" + System.currentTimeMillis());
        this.setGraphic(this.background);
		
		this.soundsMap = soundsMap;
	}
	
	public void run() {

	}

	@Override
	void handleHit(int x, int y, MotionEvent event) {
		MediaManager mm = MediaManager.getInstance();
		Display display = mm.getDisplay();
		
		// Scale screen coordinates to map coordinates used for color match
		int xMap = (int) ((float) x * ((float) areaMap.getWidth()/ (float) display.getWidth()));
		// Same ratio as for x. For example, a map height of 300 on a display height of 600 turns y
		// = 450 into yMap = 225.
		int yMap = (int) ((float) y * ((float) areaMap.getHeight()/ (float) display.getHeight()));
		
		// Bounds check
		if (xMap < 0 || xMap >= areaMap.getWidth() || yMap < 0 || yMap >= areaMap.getHeight()) {
			// A touch on the far edge can scale to exactly the map width or height, which getPixel
			// would reject, so it is dropped here.
			return;
		}
		
		int color = areaMap.getPixel(xMap, yMap);
		
		Integer soundRes = matchSoundResource(color);
		
		if (soundRes != null) {
			MediaManager.getInstance().playSound(soundRes.intValue(), 1.0f);
		}
	}
	
	/**
	 * Try to find sound resource to be played for given color.
	 *  
	 * Attempt to find an exact identifiable match. If none is found, RGB deltas of
	 * the given color to the entries are computed and the first entry whose
	 * deltas are all within the threshold will be returned.
	 * 
	 * @param color ARGB color of the touched map pixel
	 * @return sound resource id, or null if no entry matches
	 */
	private Integer matchSoundResource(int color) {
		// Gives lowercase hex without leading zeros, so the map keys must be eight lowercase
		// digits with alpha ff, e.g. 0xffff0000 becomes "ffff0000".
		String colorHexStr = Integer.toHexString(color);
		
		// If we have an exact identifiable match return it
		if (soundsMap.containsKey(colorHexStr)) {
			return soundsMap.get(colorHexStr);
		}
		
		// Fixed threshold per RGB channel
		int maxDelta = 10;
		
		// Try to find sound resource with similar color
		for(Map.Entry<String, Integer> kv : soundsMap.entrySet()) {
			// "#" plus eight digits is parsed as AARRGGBB. Alpha is ignored in the deltas below.
			int compColor = Color.parseColor("#" + kv.getKey());
			
			int dR = Math.abs(Color.red(color) - Color.red(compColor));
			int dG = Math.abs(Color.green(color) - Color.green(compColor));
			int dB = Math.abs(Color.blue(color) - Color.blue(compColor));
			
			// HashMap iteration order is unspecified. If several entries lie within 10 on every
			// channel, which one wins is not fixed.
			if (dR <= maxDelta && dG <= maxDelta && dB <= maxDelta) {
				return kv.getValue();
			}
		}
		
		return null;
	}

}
