import java.util.*;
import javax.microedition.lcdui.*;

public class ImageCache {
	ImageCache() {
	}
	byte kind;
	String path;
}
