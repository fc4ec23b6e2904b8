/*
 * Tests the ad fetch and the exit ad against a real HTTP server, started as a child Java process
 * from stubs/AdServer.java. Each test first runs TitleTest's setup and resets the static NetLoader
 * ad fields, because AdFetchTask reads and writes them and they would otherwise carry over from
 * the previous test. The server prints a ready line, then the method and path of each request it
 * serves. Tests read that output to wait for the server and to check the requested path. The
 * exit-ad tests drive the title menu with Host key presses and read MainScreen fields by
 * reflection.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The ad fetch (AdFetchTask, Downloader, the stand-in ad server) and the exit ad (screen 93). */
public class AdTest
{
	/**
	 * The child server process; it stays null in tests that start no server, so tearDown checks
	 * for null before destroying it.
	 */
	private Process server;
	/**
	 * Used only for its setUp and tearDown, which bring the game host up and down around each test
	 * here.
	 */
	private final TitleTest title = new TitleTest();

	@Before
	public void setUp() throws Exception
	{
		title.setUp();
		// adPending true with adDone false marks a fetch as still to do, so the first AdFetchTask
		// run really connects.
		NetLoader.adDone = false;
		NetLoader.adPending = true;
		NetLoader.adData = null;
		NetLoader.adState = 0;
	}

	@After
	public void tearDown()
	{
		title.tearDown();
		if (server != null)
		{
			server.destroy();
		}
	}

	/** The port of the URL that /ad names. */
	private static int adPort()
	{
		String url = Downloader.readResource("/ad");
		return Integer.parseInt(url.substring(url.indexOf(':', 6) + 1, url.indexOf('/', 8)));
	}

	@Test
	public void adFetchGetsTheBodyFromTheStandInServerNamedInAd() throws Exception
	{
		File ad = File.createTempFile("adtext", ".txt");
		ad.deleteOnExit();
		// The body ends in CRLF, and the assertion below expects exactly these bytes back, line
		// ending included.
		Files.write(ad.toPath(), "新游戏上线\r\n".getBytes(StandardCharsets.UTF_8));
		String java = System.getProperty("java.home") + "/bin/java";
		// Runs the server source file directly with the current JDK's java, on the port that /ad
		// names, serving the temp file.
		server = new ProcessBuilder(java, "stubs/AdServer.java", String.valueOf(adPort()), ad.getPath()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		// Blocks until the server is listening, so the fetch cannot reach the port before it is
		// open.
		assertTrue(out.readLine().startsWith("ad server on"));
		new AdFetchTask().run();
		assertEquals("新游戏上线\r\n", NetLoader.adData);
		// The request line is read only after the fetch and shows that the path from /ad was
		// requested.
		assertEquals("GET /ad.txt", out.readLine());
		assertEquals(0, NetLoader.adState);
		assertFalse(NetLoader.adPending);
		// With adPending now false, a second run makes no request and only sets adDone.
		new AdFetchTask().run();
		assertTrue(NetLoader.adDone);
	}

	@Test
	public void adAddressWithNoPathFetchesTheHostsRoot() throws Exception
	{
		// Edits the /ad resource in the test classpath in place; the finally block writes the
		// saved bytes back so later tests see the original address.
		File res = new File(AdTest.class.getResource("/ad").toURI());
		byte[] given = Files.readAllBytes(res.toPath());
		// Binding port 0 and closing again yields a port that was free a moment ago for the server
		// to take.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Files.write(res.toPath(), ("http://localhost:" + port + "\r\n").getBytes(StandardCharsets.UTF_8));
		try
		{
			String java = System.getProperty("java.home") + "/bin/java";
			server = new ProcessBuilder(java, "stubs/AdServer.java", String.valueOf(port), "stubs/ad.txt").redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
			assertTrue(out.readLine().startsWith("ad server on"));
			new AdFetchTask().run();
			// A URL with no path after the port leads to a request for "/".
			assertEquals("GET /", out.readLine());
			assertEquals(new String(Files.readAllBytes(new File("stubs/ad.txt").toPath()), StandardCharsets.UTF_8), NetLoader.adData);
			assertFalse(NetLoader.adPending);
		}
		finally
		{
			Files.write(res.toPath(), given);
		}
	}

	@Test
	public void failedFetchSetsAdStateTwoAndTheGameGoesOn() throws Exception
	{
		// Binding and closing the port shows nothing listens there, so the fetch's connection
		// fails and the task must record adState 2.
		new ServerSocket(adPort()).close();
		new AdFetchTask().run();
		assertEquals(2, NetLoader.adState);
		assertNull(NetLoader.adData);
		assertFalse(NetLoader.adPending);
	}

	@Test
	public void exitUrlFileGivesOneAdEntry() throws Exception
	{
		// Reads the exit-ad files from the classpath; TitleTest.get with a null instance then
		// reads MainScreen's static arrays.
		MainScreen.loadAdConfig(Host.canvas);
		assertArrayEquals(new String[] {"/exitad.png"}, (String[]) TitleTest.get(MainScreen.class, null, "adImages"));
		assertArrayEquals(new String[] {"http://localhost:18080/game"}, (String[]) TitleTest.get(MainScreen.class, null, "adUrls"));
		String[] intros = (String[]) TitleTest.get(MainScreen.class, null, "adIntros");
		assertEquals("更多好玩的游戏，尽在这里。&按左软键去看看，按右软键退出。", intros[0]);
	}

	@Test
	public void confirmedExitShowsTheAdWhoseVisitOpensItsUrlAndQuits() throws Exception
	{
		// Opens title menu entry 5 and confirms with -5, which leads to the exit ad, state 93; the
		// phone log stays empty until a key is pressed there.
		TitleTest.menu();
		TitleTest.open(5);
		Host.press(-5);
		assertEquals(93, GameScreen.state);
		assertTrue(TitleTest.phone.isEmpty());
		// The intro text scrolls one pixel up per tick, so three ticks move textScrollY from y to
		// y - 3.
		int y = (Integer) TitleTest.get(MainScreen.class, Host.canvas.getCurrent(), "textScrollY");
		Host.tick(3);
		assertEquals(y - 3, TitleTest.get(MainScreen.class, Host.canvas.getCurrent(), "textScrollY"));
		assertEquals(0x404040, TitleTest.rgb(Host.paint(), 120, 30));
		// The -6 key opens the ad URL and then quits, and the phone log records both in that
		// order.
		Host.press(-6);
		assertEquals("[url:http://localhost:18080/game, quit]", TitleTest.phone.toString());
	}

	@Test
	public void exitAdBackQuitsWithoutOpeningAnything()
	{
		TitleTest.menu();
		TitleTest.open(5);
		Host.press(-5);
		assertEquals(93, GameScreen.state);
		// The -7 key quits alone, so the log holds only the quit.
		Host.press(-7);
		assertEquals("[quit]", TitleTest.phone.toString());
	}
}
