/*
 * Base for frame trailers: data and length stay unset until fill() runs, and length, being a byte,
 * holds at most 127.
 */
package packet;

/**
 * The part of a frame after its section; fill() sets its data and length.
 */
public abstract class Trailer {
    public abstract void fill();

    public byte[] data;
    public byte length;
}
