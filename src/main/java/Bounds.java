import java.util.*;
import javax.microedition.lcdui.*;

public class Bounds {
	Bounds() {
	}
	short bottom;
	short left;
	short right;
	short top;
}
