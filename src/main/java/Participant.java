import java.util.*;
import javax.microedition.lcdui.*;

public class Participant {
	Participant() {
	}
	int delay;
	boolean finished;
	int frame;
	boolean myOwn;
	BattleUnit unit;
	int x;
	int y;
}
