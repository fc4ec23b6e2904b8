import java.util.*;
import javax.microedition.lcdui.*;

public class Actor {
	Actor() {
	}
	Actor(int type) {
	}
	int type;
	int value;
}
