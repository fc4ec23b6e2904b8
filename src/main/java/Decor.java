import java.util.*;
import javax.microedition.lcdui.*;

public class Decor {
	Decor() {
	}
	BattleUnit actor;
	boolean isGroup;
	int kind;
	boolean onRight;
	int skillIndex;
	int targetIndex;
}
