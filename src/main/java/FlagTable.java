/**
 * The world-map flag table: one entry per map point (WorldMap.loadPoints has run before the game
 * starts), so its length is the number of GameScreen.flags2 values that a save holds.
 */
public class FlagTable {
	/**
	 * This is bound once when the class loads, so WorldMap.points must already be filled then; a
	 * later reassignment of points is not seen here.
	 */
	static Object[] entries = WorldMap.points;
}
