import java.util.*;
import javax.microedition.lcdui.*;

public class AiConfig {
	AiConfig(GameScreen g) {
	}
	Animation anim;
	int count;
	int frame;
	String mode;
	boolean myOwn;
}
