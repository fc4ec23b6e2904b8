import java.util.*;
import javax.microedition.lcdui.*;

public class CacheEntry {
	Animation animation;
	String key;
}
