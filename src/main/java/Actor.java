/**
 * Base of the script actors (Choice, Item, TextItem, Trigger, Marker2). A scene event is an Item,
 * and its kind is the type.
 */
public class Actor {
	/**
	 * For a scene event this is one of the GameScreen EVENT_ kinds, or 0 when the kind name is
	 * unknown.
	 */
	int type;
	int value;

	Actor() {
	}

	Actor(int type) {
		this.type = type;
	}
}
