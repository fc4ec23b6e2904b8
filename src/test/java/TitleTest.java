/*
 * Checks start-up and the title screen by driving GameCanvas and MainScreen through Host: the
 * splash and prompt, music and volume, the animated menu, help, about, settings, exit, the
 * external link, the save list, pausing, text wrapping and reading, and the animation format.
 * setUp starts Host and deletes the save stores. It then swaps MIDletBridge's emulator for a proxy
 * that logs link requests and quits in phone, so leaving the MIDlet is recorded rather than done,
 * and tearDown puts the real emulator and context back. menu() returns to a settled title with a
 * fixed seed, and open() picks an entry by down presses.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

/** Start, the title's menu and its screens, through GameCanvas and MainScreen's keys. */
public class TitleTest
{
	/** What the phone was asked to do: "url:<u>" for platformRequest, "quit" for notifyDestroyed. */
	static final List<String> phone = new ArrayList<String>();
	/**
	 * The emulator and context in place before the proxy, kept so tearDown can restore them.
	 */
	private static MicroEmulator real;
	private static MIDletContext context;

	@Before
	public void setUp() throws Exception
	{
		Host.start();
		String[] stores = {"Game0", "Game1", "Game2", "save"};
		for (int i = 0; i < stores.length; i++)
		{
			try
			{
				RecordStore.deleteRecordStore(GameCanvas.storePrefix + stores[i]);
			}
			catch (Exception e)
			{
			}
		}
		// paused is static and the pause test sets it, so it is cleared for each test.
		GameCanvas.paused = false;
		GameScreen.dialogText = null;
		watchPhone();
	}

	@After
	public void tearDown()
	{
		MIDletBridge.setMicroEmulator(real);
		if (context != null)
		{
			// The context is re-registered only when one was found for the MIDlet.
			MIDletBridge.registerMIDletContext(context);
		}
	}

	/** Records platformRequest and notifyDestroyed instead of leaving the MIDlet. */
	static void watchPhone()
	{
		// Cleared per test, so each test sees only its own requests.
		phone.clear();
		real = MIDletBridge.getMicroEmulator();
		context = MIDletBridge.getMIDletContext(Host.canvas.midlet);
		// platformRequest is logged and answers false, notifyDestroyed is logged as quit,
		// destroyMIDletContext does nothing, and every other call goes to the real emulator.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] {MicroEmulator.class}, (p, m, a) -> {
					if (m.getName().equals("platformRequest"))
					{
						phone.add("url:" + a[0]);
						return Boolean.FALSE;
					}
					if (m.getName().equals("notifyDestroyed"))
					{
						phone.add("quit");
						return null;
					}
					return m.getName().equals("destroyMIDletContext") ? null : m.invoke(real, a);
				}));
	}

	static Object get(Class<?> c, Object o, String name) throws Exception
	{
		// Reflection reaches private fields; o is null for a static field.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Class<?> c, Object o, String name, Object v) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	static int rgb(Image img, int x, int y)
	{
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, so colours compare as 0xRRGGBB.
		return px[0] & 0xFFFFFF;
	}

	/** Back to the title as the game does (nextState 1, sub 21), with a fresh MainScreen, intro played. */
	static MainScreen menu()
	{
		// A fixed seed keeps the title's random parts the same from run to run.
		GameScreen.random = new Random(7);
		Host.canvas.nextState = 1;
		Host.canvas.nextSubState = 21;
		Host.tick(1);
		assertEquals(21, GameScreen.state);
		// One hundred paints run the title's animation before the screen is returned.
		for (int i = 0; i < 100; i++)
		{
			Host.paint();
		}
		return (MainScreen) Host.canvas.getCurrent();
	}

	/** Moves down to entry i of the menu and activates it. */
	static void open(int entry)
	{
		for (int i = 0; i < entry; i++)
		{
			Host.press(-2);
		}
		Host.press(-5);
	}

	private static int playerState() throws Exception
	{
		Player p = (Player) get(MusicPlayer.class, GameScreen.audio, "player");
		// MusicPlayer's private Player state, or -1 when no player exists.
		return p == null ? -1 : p.getState();
	}

	@Test
	public void startSetsTheSharedStateAndTheSplashEndsOnThePrompt()
	{
		// Host.start has set the canvas, font, random source, audio and cursor image that the
		// screens share.
		assertSame(Host.canvas, GameScreen.canvas);
		assertNotNull(GameCanvas.font);
		assertNotNull(GameScreen.random);
		assertNotNull(GameScreen.audio);
		assertNotNull(GameScreen.cursorImage);
		menu();
		// State 7 moves to 8, and then to the prompt (0), after 20 ticks each.
		GameScreen.state = 7;
		Host.tick(20);
		assertEquals(8, GameScreen.state);
		Host.tick(20);
		assertEquals(0, GameScreen.state);
		Host.paint();
		Image shot = Host.paint();
		assertEquals(0xF0E8D0, rgb(shot, 120, 160));
		assertEquals(0xFFFFFF, rgb(shot, 5, 5));
	}

	@Test
	public void promptLeftSoftKeyStartsWithMusicOtherKeysWithout() throws Exception
	{
		menu();
		GameScreen.state = 0;
		// The left soft key turns music on at volume 2 and starts the player, while fire goes on
		// with music off, volume 0 and no player.
		Host.press(-6);
		assertEquals(21, GameScreen.state);
		assertTrue(GameScreen.musicEnabled);
		assertEquals(2, MusicPlayer.volume);
		assertEquals(Player.STARTED, playerState());
		GameScreen.state = 0;
		Host.press(-5);
		assertEquals(21, GameScreen.state);
		assertFalse(GameScreen.musicEnabled);
		assertEquals(0, MusicPlayer.volume);
		assertEquals(-1, playerState());
	}

	@Test
	public void loadingBarThenAnimatedMenuMovesThroughItsEntries() throws Exception
	{
		menu();
		GameScreen.state = 0;
		// addProgress with false shows the loading bar, state 15; with true it returns to the
		// prompt.
		GameScreen.addProgress(1, false);
		assertEquals(15, GameScreen.state);
		assertEquals(0xE0C080, rgb(Host.paint(), 22, 160));
		GameScreen.addProgress(1, true);
		assertEquals(0, GameScreen.state);
		Host.press(-5);
		assertEquals(21, GameScreen.state);
		// The first paint of the menu is near black, and after 100 more paints the menu is drawn.
		Image fade = Host.paint();
		assertTrue(rgb(fade, 230, 300) < 0x202020);
		for (int i = 0; i < 100; i++)
		{
			Host.paint();
		}
		Image shot = Host.paint();
		assertEquals(0xB4A078, rgb(shot, 62, 270));
		assertEquals(0xE0D0A0, rgb(shot, 120, 262));
		// Up from entry 0 wraps to entry 6 and leaves a negative cursorOffset, which seven paints
		// bring back to 0.
		Host.press(-1);
		assertEquals(6, get(MainScreen.class, Host.canvas.getCurrent(), "selectedIndex"));
		assertTrue((Integer) get(MainScreen.class, Host.canvas.getCurrent(), "cursorOffset") < 0);
		for (int i = 0; i < 7; i++)
		{
			Host.paint();
		}
		assertEquals(0, get(MainScreen.class, Host.canvas.getCurrent(), "cursorOffset"));
		Host.press(-4);
		Host.press(-2);
		assertEquals(1, get(MainScreen.class, Host.canvas.getCurrent(), "selectedIndex"));
	}

	@Test
	public void helpOpensATopicScrollsAndGoesBack()
	{
		menu();
		// Entry 2 opens help (78); fire puts the first topic in message, and each down or up press
		// moves its scroll by one line.
		open(2);
		assertEquals(78, GameScreen.state);
		Host.paint();
		Host.press(-5);
		assertTrue(GameScreen.message.startsWith("#方向键/"));
		for (int i = 0; i < 6; i++)
		{
			Host.paint();
		}
		assertEquals(0, MainScreen.scrollOffset);
		Host.press(-2);
		Host.press(-2);
		assertEquals(2, MainScreen.scrollOffset);
		Host.press(-1);
		assertEquals(1, MainScreen.scrollOffset);
		Host.press(-7);
		assertEquals(78, GameScreen.state);
		Host.press(-7);
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void helpFileSplitsIntoFiveTopicsWithoutMarkersOrLineEnds()
	{
		menu();
		open(2);
		// The help text splits at its <n> markers into five topics with the markers and line ends
		// removed; down selects the next topic.
		String[] starts = {"#方向键/", "收集矿石", "收集兽皮", "收集草药", "#内功/"};
		for (int i = 0; i < 5; i++)
		{
			Host.press(-5);
			String text = GameScreen.message;
			assertTrue(text, text.startsWith(starts[i]));
			assertEquals(-1, text.indexOf('<'));
			assertEquals(-1, text.indexOf('\r'));
			assertEquals(-1, text.indexOf('\n'));
			Host.press(-7);
			Host.press(-2);
		}
	}

	@Test
	public void aboutShowsTheTtLineAndScrollsBack()
	{
		menu();
		open(4);
		// The about text joins its lines with &, and the scroller splits on it.
		assertEquals(79, GameScreen.state);
		assertEquals("角色扮演游戏&版本 1.0&方向键移动，确认键选择，右软键返回。&感谢游玩！", GameScreen.message);
		for (int i = 0; i < 6; i++)
		{
			Host.paint();
		}
		assertEquals("角色扮演游戏", MainScreen.scrollLines[0]);
		Host.press(-7);
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void settingsChangeTheVolumeOfTheMusicAndReturn() throws Exception
	{
		menu();
		GameScreen.musicEnabled = false;
		MusicPlayer.volume = 0;
		open(3);
		assertEquals(80, GameScreen.state);
		Host.paint();
		// With music off at volume 0, right raises the volume to 1 and starts the player, and fire
		// raises it to 2; two lefts reach 0, which turns music off and leaves the player
		// PREFETCHED.
		Host.press(-4);
		assertTrue(GameScreen.musicEnabled);
		assertEquals(1, MusicPlayer.volume);
		assertEquals(Player.STARTED, playerState());
		Host.press(-5);
		assertEquals(2, MusicPlayer.volume);
		Host.press(-3);
		Host.press(-3);
		assertEquals(0, MusicPlayer.volume);
		assertFalse(GameScreen.musicEnabled);
		assertEquals(Player.PREFETCHED, playerState());
		Host.press(-2);
		Host.press(-5);
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void volumeWrapsBetweenZeroAndFour() throws Exception
	{
		GameScreen.musicEnabled = false;
		MusicPlayer.volume = 0;
		// enterSettings(21) makes the title the state that back returns to.
		MainScreen.enterSettings(21);
		// Volume wraps both ways: left from 0 gives 4 with music on, and right from 4 gives 0 with
		// music off.
		MainScreen.handleSettingsKey(-3);
		assertEquals(4, MusicPlayer.volume);
		assertTrue(GameScreen.musicEnabled);
		MainScreen.handleSettingsKey(-4);
		assertEquals(0, MusicPlayer.volume);
		assertFalse(GameScreen.musicEnabled);
		assertEquals(Player.PREFETCHED, playerState());
		MainScreen.handleSettingsKey(-7);
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void exitAsksFirstBackHidesTheBoxAndTheSecondPressQuits() throws Exception
	{
		Object ads = get(MainScreen.class, null, "adUrls");
		set(MainScreen.class, null, "adUrls", null);
		try
		{
			MainScreen m = menu();
			open(5);
			assertEquals(Boolean.TRUE, get(MainScreen.class, m, "exitConfirmVisible"));
			assertEquals(0xE8D8A8, rgb(Host.paint(), 5, 160));
			// Back hides the box without quitting; entry 5 stays selected, so two fires reopen the
			// box and confirm the quit.
			Host.press(-7);
			assertEquals(Boolean.FALSE, get(MainScreen.class, m, "exitConfirmVisible"));
			assertTrue(phone.isEmpty());
			Host.press(-5);
			Host.press(-5);
			assertEquals("[quit]", phone.toString());
		}
		finally
		{
			set(MainScreen.class, null, "adUrls", ads);
		}
	}

	@Test
	public void moreGamesOnSmallScreensOpensTheJadUrl()
	{
		// On the small-screen layout, up wraps to more games and fire sends its link to
		// platformRequest; the title stays in state 21.
		assertTrue(GameCanvas.smallScreen);
		menu();
		Host.press(-1);
		Host.press(-5);
		assertEquals("[url:http://localhost:18080/games]", phone.toString());
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void continueListsTheSlotNamesFromTheStoreAndGoesBack() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// One record of three UTF slot names, of which only slot 0 is set.
		out.writeUTF("#林中/&2026-1-1 8:00");
		out.writeUTF("");
		out.writeUTF("");
		RecordStore rs = RecordStore.openRecordStore(GameCanvas.storePrefix + "save", true);
		rs.addRecord(bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();
		menu();
		open(1);
		assertEquals(120, GameScreen.state);
		assertEquals("#林中/&2026-1-1 8:00", GameScreen.saveNames[0]);
		assertEquals("", GameScreen.saveNames[2]);
		int fh = GameCanvas.font.getHeight();
		// The y is derived from the 320-pixel screen height and the font height.
		assertEquals(0xB8885D, rgb(Host.paint(), 188, (320 - 76 - 9 * fh) / 2 + 41 + fh));
		// Up from slot 0 wraps to slot 2; fire on an empty slot stays in the list, and back resets
		// saveIndex to 0.
		Host.press(-1);
		assertEquals(2, GameScreen.saveIndex);
		Host.press(-5);
		assertEquals(120, GameScreen.state);
		Host.press(-7);
		assertEquals(0, GameScreen.saveIndex);
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void pauseStopsTheMusicAndShowNotifyResumesIt() throws Exception
	{
		menu();
		GameScreen.state = 0;
		Host.press(-6);
		assertEquals(Player.STARTED, playerState());
		// pauseApp sets paused and stops the player; showNotify clears paused and starts the
		// player again.
		Host.canvas.midlet.pauseApp();
		assertTrue(GameCanvas.paused);
		assertEquals(Player.PREFETCHED, playerState());
		Host.canvas.showNotify();
		assertFalse(GameCanvas.paused);
		assertEquals(Player.STARTED, playerState());
	}

	@Test(timeout = 10000)
	public void textWrapsAtTheWidthAndALineKeepsACharacterWiderThanIt()
	{
		// A width of three characters fits three; a width of 1 still gives one character per line,
		// and the timeout fails the test if wrapping never ends.
		assertArrayEquals(new String[] {"江湖路", "远"}, Util.wrapText("江湖路远", 3 * GameCanvas.font.stringWidth("江")));
		assertArrayEquals(new String[] {"江", "湖"}, Util.wrapText("江湖", 1));
	}

	@Test
	public void readTextDecodesUtf8KeepsCrlfAndTheBom()
	{
		// readText decodes UTF-8 and keeps the byte-order mark as U+FEFF and the CRLF line ends; a
		// name without a leading slash works, and a missing file gives null.
		String intro = Host.canvas.readText("/intro");
		assertEquals('\uFEFF', intro.charAt(0));
		assertTrue(intro.startsWith("很久以前", 1));
		String help = Host.canvas.readText("help");
		assertTrue(help.startsWith("<1>#方向键/"));
		assertTrue(help.endsWith("\r\n"));
		assertTrue(help.indexOf("\r\n<2>") > 0);
		assertNull(Host.canvas.readText("/nothing.txt"));
	}

	@Test
	public void aniParsesIntoActionsAndFramesDrawnAtTheirPieceOffsets()
	{
		Animation a = new Animation("/mainmenu/menubg.ani");
		assertEquals(2, Animation.getActionCount(a));
		assertEquals(2, a.frames.length);
		// Action 1 has 7 frames; index 7 gives the same size as index 6, and a null animation
		// counts one frame.
		assertEquals(7, Animation.getFrameCount(a, 1));
		assertArrayEquals(new int[] {127, 40}, Animation.getFrameSize(a, 1, 6));
		assertArrayEquals(new int[] {127, 40}, Animation.getFrameSize(a, 1, 7));
		assertEquals(40, Animation.getFrame(a, 0, 7).height);
		assertEquals(1, Animation.getFrameCount(null, 0));
		Image img = Image.createImage(240, 100);
		// Drawing a null animation is allowed and leaves the image as it was.
		Animation.draw(null, img.getGraphics(), 120, 90, 0, 0, false);
		// Frame 7 of action 1 is drawn flipped at (120, 90); a pixel inside it gets its colour,
		// and pixels below, above and right of it stay white.
		Animation.draw(a, img.getGraphics(), 120, 90, 1, 7, true);
		assertEquals(0xB4A078, rgb(img, 100, 80));
		assertEquals(0xFFFFFF, rgb(img, 100, 91));
		assertEquals(0xFFFFFF, rgb(img, 100, 49));
		assertEquals(0xFFFFFF, rgb(img, 121, 80));
		Animation.release(a);
		Animation.release(null);
	}
}
