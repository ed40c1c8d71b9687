package a5game.common;

/**
 * Stand-in for the host game engine's shared settings (the a5game engine is not part of this
 * project): the size of the game's view, which the host sets from its surface.
 */
public class Common
{
	public static int viewWidth = 480;
	public static int viewHeight = 800;
}
