import java.util.*;
import javax.microedition.lcdui.*;

public class ItemDetail {
	ItemDetail() {
	}
	int[] attributes;
	int blue;
	int green;
	int id;
	int imageId;
	String intro;
	StatusEffect magic;
	String name;
	int pieceCount;
	int price;
	int red;
	boolean shown;
	boolean stone;
	int useCount;
}
