import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the phone's paid SMS billing, an outside service (DESIGN.md section 7). sendSms
 * answers unpaid (false) at once and sends nothing; only a test's own call may set answerPaid to
 * make it answer paid. The ad fields are the ones AdFetchTask works with.
 */
public class NetLoader {
	static String adData;
	static boolean adDone;
	static boolean adPending;
	static int adState;
	/** Set by tests only, for their own run. */
	static boolean answerPaid;
	static boolean sendSms(MIDlet midlet, GameCanvas canvas, String text, int fee, int unused, boolean confirm, String prefix, String code) {
		return answerPaid;
	}
}
