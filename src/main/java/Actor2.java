import java.util.*;
import javax.microedition.lcdui.*;

public class Actor2 {
	int animAction;
	int animFrame;
	int facing;
	int homeX;
	int homeY;
	int id;
	static void setStanding(Actor2 a) {
	}
	static void setWalking(Actor2 a) {
	}
	static void updateAnimation(Actor2 a) {
	}
}
