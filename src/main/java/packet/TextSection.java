/*
 * Text payload of type 1, encoded as UTF-8 when filled.
 */
package packet;

import java.io.UnsupportedEncodingException;

public final class TextSection extends Section {
    public TextSection(final String text) {
        this.text = text;
    }

    @Override
    public void fill() throws UnsupportedEncodingException {
        this.type = 1;
        this.data = this.text.getBytes("UTF-8");
        // The cast keeps only the low 8 bits, so a 300-byte text stores length 44.
        this.length = (byte)this.data.length;
    }

    public final String text;
}
