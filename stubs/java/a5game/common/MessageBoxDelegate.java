package a5game.common;

/**
 * Stand-in for the host game engine's message box listener (the a5game engine is not part of this
 * project): told which answer closed a box, with the box's tag.
 */
public interface MessageBoxDelegate
{
	void onMessageBoxResult(int tag, boolean ok);
}
