package a5game.common;

/**
 * Stand-in for the host game engine's font (the a5game engine is not part of this project): a text
 * size.
 */
public class XFont
{
	public final int size;
	
	public XFont(int size)
	{
		this.size = size;
	}
}
