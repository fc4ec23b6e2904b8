import java.util.*;
import javax.microedition.lcdui.*;

public class ItemHelper {
	ItemHelper(GameScreen screen) {
	}
	GameScreen screen;
	static String attrLabel(int i) {
		return null;
	}
	static String getDescription(int detailId) {
		return null;
	}
	static String itemNote(int detailId) {
		return null;
	}
	int[] fetchAttributes(ItemManager m, int detailId) {
		return null;
	}
	StatusEffect fetchMagic(ItemManager m, int detailId) {
		return null;
	}
	int getStock(int detailId) {
		return 0;
	}
	int getValue(int detailId) {
		return 0;
	}
}
