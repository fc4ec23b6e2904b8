/** One piece of .ani section 7: cells[action][frame]; type is the rect index, x/y an extra offset. */
public class Cell {
	Cell() {
	}
	short type;
	short x;
	short y;
}
