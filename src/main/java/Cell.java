import java.util.*;
import javax.microedition.lcdui.*;

public class Cell {
	Cell() {
	}
	short type;
	short x;
	short y;
}
