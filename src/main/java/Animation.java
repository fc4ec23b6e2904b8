import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite animation (actions x frames) loaded from a .ani file through ResourceLoader. Cell
 * [action][frame] names a rect; the rect's piece is drawn at its dstX/dstY offset from the anchor
 * (the bottom centre of the frame), and its frameW/frameH are the frame size.
 */
public class Animation {
	AnimFrame[][] frames;
	private Image[] images;

	Animation(String path) {
		ResourceLoader loader = new ResourceLoader();
		loader.setPath(path);
		loader.parseHeader();
		loader.parseImages();
		loader.parseRects();
		loader.parseCells();
		// A file without images or cells gives empty arrays, not null, so later code only checks
		// the Animation itself for null.
		int n = loader.images == null ? 0 : loader.images.length;
		images = new Image[n];
		for (int i = 0; i < n; i++) {
			// Every image is loaded, but draw only ever uses images[0].
			images[i] = Util.loadImage(null, loader.images[i].path);
		}
		int actions = loader.cells == null ? 0 : loader.cells.length;
		frames = new AnimFrame[actions][];
		for (int a = 0; a < actions; a++) {
			frames[a] = new AnimFrame[loader.cells[a].length];
			for (int f = 0; f < frames[a].length; f++) {
				Cell cell = loader.cells[a][f];
				AnimFrame frame = new AnimFrame();
				// cell.rect must be a valid index into the rects; an out-of-range index throws
				// while loading.
				frame.rect = loader.rects[cell.rect];
				frame.x = cell.x;
				frame.y = cell.y;
				frame.width = frame.rect.frameW;
				frame.height = frame.rect.frameH;
				frames[a][f] = frame;
			}
		}
	}

	/** Draws one frame with (x, y) at its bottom centre; a frame past the last one shows the last. */
	static void draw(Animation a, Graphics g, int x, int y, int action, int frame, boolean mirror) {
		AnimFrame f = getFrame(a, action, frame);
		// No frame, or no first image, draws nothing and throws nothing.
		if (f == null || a.images.length == 0 || a.images[0] == null) {
			return;
		}
		Frame r = f.rect;
		int dx = r.dstX + f.x;
		// The mirror flips the offset about the anchor: a piece at dx 3 that is 10 wide covers
		// 3..13, and mirrored it covers -13..-3.
		if (mirror) {
			dx = -dx - r.srcW;
		}
		g.drawRegion(a.images[0], r.srcX, r.srcY, r.srcW, r.srcH, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				x + dx, y + r.dstY + f.y, Graphics.TOP | Graphics.LEFT);
	}

	static int getActionCount(Animation a) {
		return a == null ? 0 : a.frames.length;
	}

	static AnimFrame getFrame(Animation a, int action, int frame) {
		// action must be inside frames; only an empty action gives null.
		if (a == null || a.frames[action].length == 0) {
			return null;
		}
		AnimFrame[] row = a.frames[action];
		// A frame past the end shows the last one: frame 7 of a 5-frame action shows frame 4.
		return row[frame < row.length ? frame : row.length - 1];
	}

	/** Frames in the action, at least 1 (also for no animation: callers divide by it). */
	static int getFrameCount(Animation a, int action) {
		return a == null || a.frames[action].length == 0 ? 1 : a.frames[action].length;
	}

	static int[] getFrameSize(Animation a, int action, int frame) {
		AnimFrame f = getFrame(a, action, frame);
		return f == null ? new int[2] : new int[] {f.width, f.height};
	}

	static void release(Animation a) {
		if (a != null) {
			// Only the images go; frames stay, so getFrame still answers and draw then draws
			// nothing.
			a.images = new Image[0];
		}
	}
}
