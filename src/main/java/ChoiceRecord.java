/**
 * One (id, picked, locked) record of GameScreen.choices and choices2: saved and loaded as it is.
 */
public class ChoiceRecord {
	int id;
	boolean locked;
	boolean picked;

	/**
	 * picked and locked start false, and g is not kept.
	 */
	ChoiceRecord(GameScreen g, int id) {
		this.id = id;
	}
}
