package de.jalravan.android.congas.gameobjects;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Runnable so subclasses can animate themselves on their own thread.
 */
public abstract class GameObject implements Runnable {
	// Position on screen
	private Point position = new Point(0, 0);
	
	// Relative z-index buffer
	private int zBuffer = 0;

	// Alpha value of the graphic
	private int alpha = 255;
    
	// Game object graphic
    private Bitmap graphic;
    
    // Name, may be used for debugging
    private String name;
    
    // Visibility
    private boolean visible = true;
    
    // When we're started this value determines if we should fill the whole screen
    private boolean fillScreen = false;

    public void setFillScreen(boolean fillScreen) {
		this.fillScreen = fillScreen;
	}

	public boolean isFillScreen() {
		return fillScreen;
	}

	/**
     * Set position center by x,y coordinate
     * 
     * @param x
     * @param y
     */
    public void setPosition(int x, int y) {
    	// The graphic must be set first. Example: a 100x60 graphic centered at (200,150) gets its
    	// top-left at (150,120).
    	position.x = x - graphic.getWidth() / 2;
		position.y = y - graphic.getHeight() / 2;
    }

    public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Expected range is 0 to 255. It is not clamped here.
	 */
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setZBuffer(int zBuffer) {
		this.zBuffer = zBuffer;
	}

	public int getZBuffer() {
		return zBuffer;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setGraphic(Bitmap graphic) {
		this.graphic = graphic;
	}

	public Bitmap getGraphic() {
		return graphic;
	}

	/**
	 * The Point is stored as given, so setPosition(int,int) later changes the caller's Point too.
	 */
	public void setPosition(Point position) {
		this.position = position;
	}

	public Point getPosition() {
		return position;
	}
	
	public boolean isHit(float x, float y) {
		int width = graphic.getWidth();
		int height = graphic.getHeight();
		
		// All edges count as hits: x from position.x to position.x + width inclusive.
		return x >= position.x && x <= position.x+width && y >= position.y && y <= position.y+height;
	}
	
	/**
	 * Hit event
	 * 
	 * @param x Screen x coordinate
	 * @param y Screen y coordinate
	 * @param event Motion event from OnTouchListener
	 */
	abstract void handleHit(int x, int y, MotionEvent event);
	
	/**
	 * Default handler for touch events. Invokes abstract method handleHit() 
	 * if the event actually hit the object.
	 * 
	 * May be overridden by subclasses.
	 * 
	 * @param x
	 * @param y
	 * @param event
	 * @return true if the object was hit
	 */
	public boolean handleTouch(int x, int y, MotionEvent event) {
		// handleHit runs only for touches inside the graphic's bounds.
		if (isHit(x, y)) {
			handleHit(x, y, event);
			
			return true;
		} 
		
		return false;
	}
}
