import java.util.*;
import javax.microedition.lcdui.*;

public class AnimFrame {
	int height;
	int width;
}
