import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test harness: starts GameMidlet once per JVM in MicroEmulator's headless host (record stores
 * in memory, classes from the system class loader so that tests see the game's statics), then
 * stops the loop thread so that each test drives the loop itself, tick by tick.
 */
final class Host
{
	static GameCanvas canvas;

	private Host()
	{
	}

	static synchronized GameCanvas start()
	{
		if (canvas == null)
		{
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
					"--resizableDevice", "240", "320", "GameMidlet", "--propertiesjad", "game.jad"});
			// Waits up to 4 s (200 × 20 ms) for the MIDlet to create its canvas.
			for (int i = 0; i < 200 && GameScreen.canvas == null; i++)
			{
				sleep(20);
			}
			canvas = GameScreen.canvas;
			// Stops the loop thread. The sleep lets it end before tests call tick themselves.
			canvas.shutdown();
			sleep(200);
		}
		return canvas;
	}

	/** Runs n loop steps (update, paint, screen change). */
	static void tick(int n)
	{
		for (int i = 0; i < n; i++)
		{
			canvas.tick();
		}
	}

	/** One key press as a player makes it: down, one loop step, up. */
	static void press(int keyCode)
	{
		canvas.keyPressed(keyCode);
		// The key is down for exactly one loop step.
		canvas.tick();
		canvas.keyReleased(keyCode);
	}

	static void press(int[] keyCodes)
	{
		for (int i = 0; i < keyCodes.length; i++)
		{
			press(keyCodes[i]);
		}
	}

	/** Paints the current screen into an off-screen 240x320 image. */
	static Image paint()
	{
		Image img = Image.createImage(240, 320);
		Graphics g = img.getGraphics();
		// Uses the game's font so text is laid out as on the canvas.
		g.setFont(GameCanvas.font);
		canvas.getCurrent().paint(g);
		return img;
	}

	/** Starts a new game as the title's new-game entry does, with its intro skipped. */
	static GameScreen newGame()
	{
		start();
		canvas.nextState = 0;
		tick(1);
		return GameScreen.instance;
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}
}
