/**
 * Each instance draws three values from the shared GameScreen.random when created; yBase is
 * shifted up by 160 and yOffset is negated.
 */
public final class RandomPosition {
   int xOffset = Util.randomInt(GameScreen.random, 6);
   int yBase = Util.randomInt(GameScreen.random, 120) + 160;
   int yOffset = -Util.randomInt(GameScreen.random, 100);
}
