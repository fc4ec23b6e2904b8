/**
 * ListPanel that adds damage, range and title; it passes null and 50 to ListPanel and does not
 * store reserved.
 */
public final class Monster extends ListPanel {

	int damage;
	int range;
	String title = "";

	public Monster(GameScreen screen, int x, int y, int damage, int range, int width, int height, int reserved, String title) {
		super(screen, x, y, width, height, null, 50);
		this.damage = damage;
		this.range = range;
		this.title = title;
	}
}
