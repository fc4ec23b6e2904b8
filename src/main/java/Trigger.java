/**
 * Actor created with code 6, holding a start point, a length and a flipped flag.
 */
public final class Trigger extends Actor {

	int startX;
	int startY;
	int length;
	boolean flipped = false;


	Trigger(int id, int x, int y, int length, boolean flipped) {
		super(6);
		this.startX = x;
		this.startY = y;
		this.length = length;
		this.flipped = flipped;

	}
}
