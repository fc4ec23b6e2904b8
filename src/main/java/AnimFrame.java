/** One frame of an Animation: its size (0 marks a lead-in frame) and the piece it draws. */
public class AnimFrame {
	/**
	 * Copied from the rect's frameH and frameW when the Animation is built.
	 */
	int height;
	int width;
	/** The rect of the sheet drawn for this frame, and the cell's extra offset. */
	Frame rect;
	int x;
	int y;
}
