import java.util.*;
import javax.microedition.lcdui.*;

public class StatusEffect {
	StatusEffect() {
	}
	int chance;
	boolean enabled;
	int percent;
	int turns;
	int type;
	int value;
	static String describe(StatusEffect e) {
		return null;
	}
	static Animation iconFor(int type) {
		return null;
	}
}
