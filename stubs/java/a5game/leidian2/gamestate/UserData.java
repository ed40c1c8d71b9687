package a5game.leidian2.gamestate;

/**
 * Stand-in for the game's saved state (the leidian2 game state is not part of this project): the
 * 30 achievements earned so far.
 */
public class UserData
{
	public static final int ACHIEVEMENT_NUM = 30;
	
	public static boolean[] bAchievements = new boolean[ACHIEVEMENT_NUM];
}
