import java.util.*;
import javax.microedition.lcdui.*;

public class ItemType {
	ItemType() {
	}
	ItemDetail[] details;
	boolean droppable;
	boolean equippable;
	int id;
	int imageId;
	String name;
	boolean shopShow;
	boolean usable;
	boolean wearable;
	ItemDetail findDetail(int detailId) {
		return null;
	}
}
