import java.util.*;
import javax.microedition.lcdui.*;

public class GameCanvas extends Canvas {
	GameCanvas(GameMidlet m) {
	}
	static Font font;
	static String moreGamesUrl;
	static boolean paused;
	static boolean smallScreen;
	static String storePrefix;
	GameMidlet midlet;
	int nextState;
	int nextSubState;
	int tier0Count;
	int tier1Count;
	int tier2Count;
	int tier3Count;
	String readText(String path) {
		return null;
	}
	void resumeGame() {
	}
	void shutdown() {
	}
	protected void paint(Graphics g) {
	}
}
