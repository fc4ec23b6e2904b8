/**
 * Mutable record of a source rectangle, a destination point and a frame size.
 */
public final class Frame 
{ 
    public short srcX;
    public short srcY;
    public int srcW;
    public int srcH;
    public int dstX;
    public int dstY;
    
    public short frameW;
    public short frameH;
}
