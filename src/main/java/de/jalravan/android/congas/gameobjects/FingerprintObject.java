/*
 * Shows the finger_down bitmap and, when hit, fades it out on a new thread and then hides it;
 * startAnimation triggers the same fade without a touch, since handleHit ignores its arguments.
 */
package de.jalravan.android.congas.gameobjects;

import android.view.MotionEvent;

import de.jalravan.android.congas.media.MediaManager;

public class FingerprintObject extends GameObject {
	
	public FingerprintObject() {
		// Set properties
        this.setName("Fingerprint-" + System.currentTimeMillis());
        this.setGraphic(MediaManager.getInstance().getBitmapResource("finger_down"));
	}
	
	@Override
	public void run() {
		// Alpha steps from 255 down to 1, sleeping 1 ms each, so the fade lasts at least about 255
		// ms.
		for(int i = 255; i > 0; --i) {
			this.setAlpha(i);
			
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		this.setVisible(false);
	}

	@Override
	void handleHit(int x, int y, MotionEvent event) {
		Thread animThread = new Thread(this);
		animThread.start();
	}
	
	public void startAnimation() {
		this.handleHit(0, 0, null);
	}

}
