import java.util.*;
import javax.microedition.lcdui.*;

public class ScriptParser {
	ScriptParser(GameScreen g) {
	}
	static String loadScript(int stage) {
		return null;
	}
}
