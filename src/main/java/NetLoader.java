import javax.microedition.midlet.MIDlet;
import java.util.*;
import javax.microedition.lcdui.*;

public class NetLoader {
	static String adData;
	static boolean adDone;
	static boolean adPending;
	static int adState;
	static boolean sendSms(MIDlet midlet, GameCanvas canvas, String text, int fee, int unused, boolean confirm, String prefix, String code) {
		return false;
	}
}
