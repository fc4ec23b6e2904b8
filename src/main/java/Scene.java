public final class Scene 
{
	/**
	 * The map size is counted in tiles, and tileSize gives their pixel size; scrollX and scrollY
	 * give the view offset.
	 */
	int mapWidth;  
    int mapHeight; 
    int tileSize;  
       
    int[] tiles;  
    StatusEffect[] sprites;
    int scrollX;
    int scrollY;
    
    BattleUnit topLayer, bottomLayer;
    
    boolean visible = false;
}
