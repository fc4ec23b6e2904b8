/**
 * Element type of Item.parts; nothing reads a member of it.
 */
public class Part {
}
