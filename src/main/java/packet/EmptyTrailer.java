/*
 * A trailer with no bytes: fill() sets an empty array and a length of 0.
 */
package packet;

public final class EmptyTrailer extends Trailer {
    @Override
    public void fill() {
        this.data = new byte[0];
        this.length = 0;
    }
}
