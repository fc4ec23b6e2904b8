import java.util.*;
import javax.microedition.lcdui.*;

public class Choice2 {
	Choice2(GameScreen g, int id) {
	}
	int id;
	boolean locked;
	boolean picked;
}
