import java.util.*;
import javax.microedition.lcdui.*;

public class MonsterTemplate {
	MonsterTemplate() {
	}
	int[] baseStats;
	int[][] drops;
	int imageId;
	String name;
	int useWid;
}
