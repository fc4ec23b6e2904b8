/**
 * One world-map destination filled by WorldMap.loadPoints: position, label, target scene and entry
 * data.
 */
public final class MapPoint {
   String name;
   int x;
   int y;
   int sceneId;
   int direction;
   int entryOffsetX;
   int entryOffsetY;
}
