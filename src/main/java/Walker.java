/**
 * A walker: the hero in the scene and on the world map, or a follower. Its sprite
 * (GameScreen.getAnimation) has two actions per direction, standing (one frame) then walking (two
 * frames), for up, sideways (facing right; mirrored for left) and down.
 */
public class Walker {
	int animAction;
	int animFrame;
	/** 0 up, -1 left, 1 right, 2 down. */
	int facing;
	int homeX;
	int homeY;
	int id;
	/** Ticks the walk still shows after the last step; at 0 the walker stands. */
	private int walkTicks;
	private int ticks;

	private static final int WALK_TICKS = 6;

	static void setStanding(Walker a) {
		a.walkTicks = 0;
		a.animAction = firstAction(a.facing);
		a.animFrame = 0;
	}

	static void setWalking(Walker a) {
		a.walkTicks = WALK_TICKS;
		// Each step resets walkTicks to 6, so steady steps keep walking. animFrame is left to
		// updateAnimation.
		a.animAction = firstAction(a.facing) + 1;
	}

	/** One tick: the walk frames alternate every 3 ticks, and a walk with no new step ends standing. */
	static void updateAnimation(Walker a) {
		if (a.walkTicks == 0) {
			return;
		}
		a.ticks++;
		// ticks is never reset, so the frame phase carries over from one walk to the next.
		a.animFrame = a.ticks / 3 % 2;
		// Six ticks with no new step end the walk, standing on frame 0.
		if (--a.walkTicks == 0) {
			setStanding(a);
		}
	}

	private static int firstAction(int facing) {
		// Up uses actions 0-1, sideways 2-3 and down 4-5; the even action stands and the odd one
		// walks.
		return facing == 0 ? 0 : facing == 2 ? 4 : 2;
	}
}
