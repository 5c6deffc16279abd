/*
 * Encodes page text into printer bytes. A null convertGbk counts as false, so the text goes out as
 * UTF-8.
 */
package utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The bytes of a text job (ESC/POS text or CPCL) as the page sent it.
 */
public class CommandBuilder {
    /**
     * The content in GBK, which Chinese printers read, when convertGbk is set; else in UTF-8.
     */
    public static byte[] build(String content, Boolean convertGbk) {
        Charset charset = Boolean.TRUE.equals(convertGbk) ? Charset.forName("GBK") : StandardCharsets.UTF_8;
        return content.getBytes(charset);
    }
}
