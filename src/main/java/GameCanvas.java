import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDP canvas and the game loop: it drives the current Renderable (MainScreen or GameScreen),
 * hands it the raw key codes and carries out the screen changes that MainScreen requests through
 * nextState.
 */
public class GameCanvas extends Canvas implements Runnable
{
	static Font font;
	static String moreGamesUrl;
	static boolean paused;
	static boolean smallScreen;
	static String storePrefix = "rpg";

	GameMidlet midlet;
	/** -1 none, 0 new game, 10 load slot GameScreen.saveIndex, 1 the screen nextSubState. */
	int nextState = -1;
	int nextSubState;
	int tier0Count;
	int tier1Count;
	int tier2Count;
	int tier3Count;

	/**
	 * At 60 ms per frame the loop runs at about 16 frames a second.
	 */
	private static final int FRAME_MS = 60;
	private Renderable current;
	private volatile boolean running;
	private Thread loop;
	private Timer adTimer;
	/** A release that came before one update() had seen its press. */
	private int lateRelease = GameScreen.NO_KEY;
	/**
	 * True once update() has run since the last press.
	 */
	private boolean pressSeen = true;

	GameCanvas(GameMidlet m)
	{
		midlet = m;
		setFullScreenMode(true);
		GameScreen.canvas = this;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		GameScreen.random = new Random();
		GameScreen.audio = new MusicPlayer(this);
		// The small-screen layout needs a height of at most 320 and this app property to be set.
		smallScreen = getHeight() <= 320 && m.getAppProperty("QQGameUrl") != null;
		ItemManager.loadItemTypes(this);
		BattleUnit.loadTemplates(this);
		// Map points load before any game starts, because FlagTable.entries and the flag array of
		// a new game depend on them.
		WorldMap.loadPoints(this);
		GameScreen.loadShopCounters();
		GameScreen.loadUiImages();
		MainScreen.loadAdConfig(this);
		NetLoader.adPending = true;
		adTimer = new Timer();
		// The first ad fetch runs after 3 s, then every 10 s.
		adTimer.schedule(new AdFetchTask(), 3000, 10000);
		// State 7 is the white splash of GameScreen.updateMenuFrame.
		GameScreen.state = 7;
		current = MainScreen.getInstance(this);
		current.onShow();
		running = true;
		loop = new Thread(this);
		loop.start();
	}

	public void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			tick();
			// The sleep fills the rest of the 60 ms: a 52 ms tick sleeps 8, and anything slower
			// still sleeps 5 so other threads get time.
			long rest = FRAME_MS - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(rest > 5 ? rest : 5);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** One loop step: update, paint, then the screen change that was asked for. */
	synchronized void tick()
	{
		current.update();
		pressSeen = true;
		// A release that came before this update saw its press is delivered now, so a quick tap is
		// seen as both a press and a release.
		if (lateRelease != GameScreen.NO_KEY)
		{
			current.keyReleased(lateRelease);
			lateRelease = GameScreen.NO_KEY;
		}
		repaint();
		// serviceRepaints makes the paint finish before the screen change below.
		serviceRepaints();
		handleNextState();
	}

	private void handleNextState()
	{
		// nextState is cleared first, so a request made during the change waits for the next tick.
		int request = nextState;
		nextState = -1;
		if (request == 0 || request == 10)
		{
			// The old screen releases before the new GameScreen is built.
			current.release();
			GameScreen game = new GameScreen();
			if (request == 0)
			{
				game.startNewGame();
			}
			else
			{
				game.loadGame();
			}
			show(game);
		}
		else if (request == 1 && nextSubState == 21)
		{
			// Only sub-state 21 of request 1 leads back to the title; other sub-states do nothing
			// here.
			current.release();
			MainScreen menu = MainScreen.getInstance(this);
			show(menu);
			menu.start();
		}
	}

	private void show(Renderable r)
	{
		current = r;
		r.onShow();
	}

	Renderable getCurrent()
	{
		return current;
	}

	protected void paint(Graphics g)
	{
		g.setFont(font);
		current.paint(g);
	}

	protected void keyPressed(int keyCode)
	{
		// A new press drops any held-back release and marks the press as not yet seen by update().
		pressSeen = false;
		lateRelease = GameScreen.NO_KEY;
		current.keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		// A release goes straight through once update has seen its press; otherwise tick delivers
		// it later.
		if (pressSeen)
		{
			current.keyReleased(keyCode);
		}
		else
		{
			lateRelease = keyCode;
		}
	}

	protected void showNotify()
	{
		paused = false;
		if (GameScreen.musicEnabled)
		{
			GameScreen.audio.playTrack(-1);
		}
	}

	/** Reads a whole resource as UTF-8 text, or null when it is missing. */
	String readText(String path)
	{
		// Resource paths are made absolute: "scene/0.txt" becomes "/scene/0.txt".
		if (!path.startsWith("/"))
		{
			path = "/" + path;
		}
		try
		{
			InputStream in = getClass().getResourceAsStream(path);
			// A missing resource gives null, which Downloader.readResource turns into an empty
			// text.
			if (in == null)
			{
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			// Any read or decode error also gives null.
			return null;
		}
	}

	/** Quits the game (menu "exit"). */
	void quitGame()
	{
		// shutdown stops the loop and the ad timer before the MIDlet is destroyed.
		shutdown();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	void shutdown()
	{
		// The loop ends after its current tick; the thread is not joined.
		running = false;
		adTimer.cancel();
		if (GameScreen.audio != null)
		{
			GameScreen.audio.close();
		}
	}
}
