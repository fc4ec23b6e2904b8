/**
 * One (id, picked, locked) record of GameScreen.choices and choices2: saved and loaded as it is.
 */
public class Choice2 {
	int id;
	boolean locked;
	boolean picked;

	Choice2(GameScreen g, int id) {
		this.id = id;
	}
}
