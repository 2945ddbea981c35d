/*
 * Draws the game objects of an ObjectRegistry onto a SurfaceView and turns each new touch-down
 * into a fingerprint object before offering the touch to the registry's objects. The surface
 * callbacks start and stop an EventThread, which repeatedly locks the canvas and calls onDraw,
 * while onPause and onResume stop it or start a replacement. Drawing and touch handling both lock
 * the registry's game object collection, so they never run at the same time. Until
 * setObjectRegistry is called, onDraw draws nothing and onTouchEvent reports touches as unhandled.
 */
package de.jalravan.android.congas.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.jalravan.android.congas.gameobjects.FingerprintObject;
import de.jalravan.android.congas.gameobjects.GameObject;
import de.jalravan.android.congas.gameobjects.ObjectRegistry;

import java.util.List;

public class DrawingView extends SurfaceView implements SurfaceHolder.Callback {

	private EventThread eventThread;
	private ObjectRegistry gameObjects;
	
	// last action seen per pointer; initial value is neither a down action
	private int[] lastPointerEvents = {23,23,23};

	public void setObjectRegistry(ObjectRegistry gameObjects) {
		this.gameObjects = gameObjects;
	}
	
	public ObjectRegistry getObjectRegistry() {
		return gameObjects;
	}	
	
	
	public DrawingView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public DrawingView(Context context, AttributeSet atts) {
		super(context, atts);
		getHolder().addCallback(this);
	}

	/**
	 * Sets STOP and then waits for the thread to finish, so no frame is drawn after this returns.
	 */
	public void onPause() {
		if (eventThread != null) {
			eventThread.setMode(EventThread.STOP);
			joinEventThread();
		}
	}

	public void onResume() {
		if (eventThread != null) {
			eventThread.setMode(EventThread.RUN);
			// A paused thread has ended, so a new one redraws the surface that is still there.
			if (!eventThread.isAlive()) {
				surfaceCreated(getHolder());
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (gameObjects != null) {
			// Same lock as onTouchEvent, so objects added by a touch cannot change the lists while
			// a frame is being drawn.
			synchronized (gameObjects.getGameObjects()) {

				canvas.drawColor(Color.GREEN);
				Paint paint = new Paint();

				List<GameObject> allObjects = gameObjects.getZBufferedObjects();
				for (GameObject go : allObjects) {
					if (go.getGraphic() != null && go.isVisible()) {
						// One Paint is reused for the whole frame, and its alpha is reset for each
						// object.
						paint.setAlpha(go.getAlpha());
						canvas.drawBitmap(go.getGraphic(), go.getPosition().x,
								go.getPosition().y, paint);
					}
				}

			}
		}
	}

	private FingerprintObject createTouchGO(int x, int y) {
		FingerprintObject fingerPrint = new FingerprintObject();
		fingerPrint.setPosition(x, y);
		return fingerPrint;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		if (gameObjects == null) {
			handled = false;
		} else {
			// The pointer index sits in the upper bits of the action; for example, a second finger
			// going down gives index 1 and ACTION_POINTER_DOWN.
			int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			synchronized (gameObjects.getGameObjects()) {
				// only react to a new down event, not to repeated ones
				if (pointerIndex < lastPointerEvents.length
						&& lastPointerEvents[pointerIndex] != MotionEvent.ACTION_POINTER_DOWN
						&& lastPointerEvents[pointerIndex] != MotionEvent.ACTION_DOWN
						&& (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_DOWN)) {

					// Only pointer indices 0 to 2 get here, because lastPointerEvents has three
					// entries; touches from further fingers are never tracked.
					int x = (int) event.getX(pointerIndex);
					int y = (int) event.getY(pointerIndex);

					FingerprintObject touch = createTouchGO(x, y);
					gameObjects.addGameObject(touch);
					touch.startAnimation();

					List<GameObject> go2Check = gameObjects
							.getZBufferedObjects();
					for (GameObject go : go2Check) {
						// The first object that reports the touch as handled ends the search, and
						// the early return skips recording this down action for the pointer.
						if (go.handleTouch(x, y, event)) {
							return handled;
						}
					}

				}
				// Every action is stored, including moves and ups, so a later down on the same
				// index counts as new again.
				if (pointerIndex < lastPointerEvents.length) {
					lastPointerEvents[pointerIndex] = action;
				}

			}
		}
		return handled;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A fresh thread is needed each time, because a thread whose run has returned cannot be
		// started again.
		eventThread = new EventThread(holder, this);
		eventThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		eventThread.setMode(EventThread.STOP);
		// The thread must not touch the surface once this returns, and without a surface
		// onResume starts none: surfaceCreated does.
		joinEventThread();
		eventThread = null;
	}

	/**
	 * An interruption is only logged, so the thread may still be running when this returns.
	 */
	private void joinEventThread() {
		try {
			eventThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
