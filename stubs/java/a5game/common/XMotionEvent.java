package a5game.common;

import android.view.MotionEvent;

/**
 * Stand-in for the host game engine's touch event (the a5game engine is not part of this project):
 * an action (MotionEvent's ACTION_*) at a point of the game's view.
 */
public class XMotionEvent
{
	public static final int ACTION_DOWN = MotionEvent.ACTION_DOWN;
	public static final int ACTION_UP = MotionEvent.ACTION_UP;
	
	private final int action;
	private final float x, y;
	
	public XMotionEvent(int action, float x, float y)
	{
		this.action = action;
		this.x = x;
		this.y = y;
	}
	
	public int getAction()
	{
		return action;
	}
	
	public float getX()
	{
		return x;
	}
	
	public float getY()
	{
		return y;
	}
}
