/**
 * Actor subtype with no fields or behaviour of its own.
 */
public final class Marker2 extends Actor {
}
