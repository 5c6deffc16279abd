/*
 * Section with type 2, no payload and zero length.
 */
package packet;

public final class EmptySection extends Section {
    @Override
    public void fill() {
        this.type = 2;
        this.data = new byte[0];
        this.length = 0;
    }
}
