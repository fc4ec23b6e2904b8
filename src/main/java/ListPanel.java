/*
 * Holds a list's position, size, row spacing, item Vector and scroll and selection state for its
 * owning GameScreen. It also keeps an optional table of rows, each a Vector whose first cell is a
 * numeric id string that findRow searches. clampIndex tracks which animation index was last shown,
 * so the caller can restart frameCounter when the index changes or goes out of range.
 */
import java.util.Vector;

public class ListPanel {
    GameScreen owner = null;
    int index = 0;
    int state;
    Actor parent = null;
    boolean locked = false;
    boolean active = false;
    int count;
    int scrollOffset = 0;
    int selected = 0;
    boolean shown = true;
    int left = 0;
    int top = 0;
    Vector items;
    Vector rows;
    int width;
    int height;
    int spacing;
    int lastIndex = 0;  // Used to reset frame count
    int frameCounter = 0; // Reset whenever the index changes

    /**
     * Reset animation counter, if index changed
     */
    final void clampIndex(int currentIndex, Animation anAnim) {
        // An index at or past Animation.getActionCount(anAnim) resets both counters. With 4
        // actions, index 4 gives lastIndex 0 and frameCounter 0, while a move from 1 to 2 zeroes
        // frameCounter and stores 2.
        if (currentIndex >= Animation.getActionCount(anAnim)) {
            lastIndex = frameCounter = 0;
        } else {
            if (currentIndex != lastIndex) {
                frameCounter = 0;
            }
            lastIndex = currentIndex;
        }
    }

    /**
     * The rows table and the selection fields are not set here; rows stays null until assigned, so
     * findRow returns null.
     */
    public ListPanel(GameScreen anOwner, int aLeft, int aTop, int aWidth, int aHeight, Vector aList, int aSpacing)	{	// Constructor
        owner = anOwner;
        left = aLeft;
        top = aTop;
        items = aList;
        width = aWidth;
        height = aHeight;
        spacing = aSpacing;
    }

    final void setItems(Vector aList) {
        // The list is replaced only while GameScreen.state is 2; at any other time the call does nothing.
        if (GameScreen.state == 2) {
            items = aList;
        }
    }

    /**
     * Linear search over rows that returns the first row whose first cell equals id. Null rows and
     * empty rows are skipped, and null is returned when nothing matches.
     */
    final Vector findRow(int id) {
        if (rows == null) {
            return null;
        }

        int count = rows.size();
        Vector cols;

        for (int a = 0; a < count; a++) {
            cols = (Vector) rows.elementAt(a);
            if (cols != null) {
                int colCount = cols.size();
                if (colCount != 0) {
                    // The first cell must hold a decimal int; a non-numeric cell makes parseInt
                    // throw NumberFormatException out of this method.
                    int scan = Integer.parseInt((String) cols.elementAt(0));
                    if (scan == id) {
                        return cols;
                    }
                }
            }
        }
        return null;
    }
}
