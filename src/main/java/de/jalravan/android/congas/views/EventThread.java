/*
 * A render loop that draws a DrawingView onto its surface until its mode is set to STOP. The mode
 * field is volatile, so a setMode call from another thread reaches the loop, which checks it once
 * per frame.
 */
package de.jalravan.android.congas.views;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

class EventThread extends Thread {

	public static final int RUN = 0;
	public static final int STOP = 2;

	private SurfaceHolder holder;
	private DrawingView view;
	private volatile int mode = RUN;

	public EventThread(SurfaceHolder surfaceHolder, DrawingView view) {
		this.holder = surfaceHolder;
		this.view = view;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@SuppressLint("WrongCall")
	@Override
	public void run() {
		while (mode != STOP) {
			Canvas c = null;
			synchronized (holder) {
				// lockCanvas gives null when no surface is available, and that frame is skipped.
				c = holder.lockCanvas();
				if (c != null) {
					view.onDraw(c);
					holder.unlockCanvasAndPost(c);
				}
			}
			try {
				// This short pause between frames keeps the loop from spinning without a break.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
