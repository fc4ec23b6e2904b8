import java.util.*;
import javax.microedition.lcdui.*;

public class Animation {
	Animation(String path) {
	}
	AnimFrame[][] frames;
	static void draw(Animation a, Graphics g, int x, int y, int action, int frame, boolean mirror) {
	}
	static int getActionCount(Animation a) {
		return 0;
	}
	static AnimFrame getFrame(Animation a, int action, int frame) {
		return null;
	}
	static int getFrameCount(Animation a, int action) {
		return 0;
	}
	static int[] getFrameSize(Animation a, int action, int frame) {
		return null;
	}
	static void release(Animation a) {
	}
}
