import javax.microedition.lcdui.Graphics;

/**
 * What the GameCanvas loop drives: the title screens (MainScreen) and the game (GameScreen).
 */
public interface Renderable
{
	void onShow();

	void paint(Graphics g);

	void update();

	/**
	 * Key codes are raw device codes; the tests press negative ones such as -5.
	 */
	void keyPressed(int keyCode);

	void keyReleased(int keyCode);

	void release();
}
