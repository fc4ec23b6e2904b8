import java.util.*;
import javax.microedition.lcdui.*;

public class FlagTable {
	static Object[] entries;
}
