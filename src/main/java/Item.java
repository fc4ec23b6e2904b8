/*
 * Holds the data for several kinds of Actor: each overloaded constructor stores one group of
 * fields (a value, an origin point, point arrays, parts, child items, a ListPanel, a label or
 * text) and leaves the rest at their defaults. Several constructors pass a fixed number to Actor
 * rather than their id argument, so the overload chosen decides what Actor receives. No methods
 * are defined, so other code reads and writes the fields directly.
 */
import java.util.Vector;

public final class Item extends Actor {

	int value;
	ListPanel listPanel;
	int originX;
	int originY;
	/**
	 * Stay null unless the Vector or point-array constructor sets them.
	 */
	Vector items = null;
	int[] xs = null;
	int[] ys = null;
	BattleUnit owner = null;
	boolean solid;
	Part[] parts;
	/**
	 * Both flags start true; only the Vector constructor can set visible to false.
	 */
	boolean visible = true;
	boolean active = true;
	ListPanel[] subTargets;
	String label;
	/**
	 * Stays 2 unless the text constructor supplies a layer.
	 */
	int layer = 2;
	/**
	 * Starts empty rather than null, so code reading text gets a String even when no text was
	 * given.
	 */
	String text = "";
	int spanX;
	int spanY;


	Item(int id, BattleUnit unit) {
		super(36);
		this.owner = unit;
	}

	Item(int id, boolean solid) {
		super(204);
		this.solid = solid;
	}

	Item(int id, int[] xs, int[] ys, int originX, int originY) {
		super(id);
		// The arrays are stored as given, so later changes made by the caller show through here.
		this.xs = xs;
		this.ys = ys;
		this.originX = originX;
		this.originY = originY;
	}

	Item(int id, Part[] parts) {
		super(89);
		this.parts = parts;
	}

	Item(int id, Vector items, int originX, int originY, boolean visible) {
		super(38);
		this.items = items;
		this.originX = originX;
		this.originY = originY;
		this.visible = visible;
	}

	Item(int id, int value) {
		super(id);
		this.value = value;
	}

	Item(int id, ListPanel[] subTargets) {
		super(200);
		this.subTargets = subTargets;
	}

	Item(int id, String label) {
		super(id);
		this.label = label;
	}

	Item(int id, int value, ListPanel listPanel) {
		super(id);
		this.value = value;
		this.listPanel = listPanel;
	}

	Item(int id, int originX, int originY) {
		super(id);
		this.originX = originX;
		this.originY = originY;
	}

	Item(int id, int ignored, int originX, int originY, int layer, String text) {
		super(35);
		this.value = 0;
		this.originX = originX;
		this.originY = originY;
		this.layer = layer;
		this.text = text;
	}

	Item(int id, int value, int originX, int originY) {
		super(id);
		this.value = value;
		this.originX = originX;
		this.originY = originY;
	}

	Item(int id, int originX, int originY, int spanX, int spanY) {
		super(76);
		this.originX = originX;
		this.originY = originY;
		this.spanX = spanX;
		this.spanY = spanY;
	}

	Item(int id, int value, int originX, int originY, ListPanel listPanel, boolean ignored) {
		super(22);
		this.value = value;
		this.originX = originX;
		this.originY = originY;
		this.listPanel = listPanel;
	}
}
