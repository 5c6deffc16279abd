/*
 * Turns a printer's reply bytes into a status code, given the language the reply is expected in.
 */
package app.print;

import app.common.PrinterLanguage;

/**
 * Reads a printer's answer to a status query of one language.
 */
public class StatusParser {
    /**
     * The status the answer carries, or -1 when it is no status answer of that language. An
     * ESC/POS real-time status byte has bits 1 and 4 set and bits 0 and 7 clear; TSC and CPCL
     * answer one status byte; a ZPL host status starts with STX.
     */
    public static int parse(byte[] answer, PrinterLanguage language) {
        if (answer == null || answer.length == 0 || language == null) {
            return -1;
        }
        int first = answer[0] & 0xFF;
        switch (language) {
            case ESC:
                // Mask 0x93 keeps bits 0, 1, 4 and 7. For example, 0x16 masks to 0x12 and is
                // returned as 22, while 0x92 masks to 0x92 and gives -1.
                return (first & 0x93) == 0x12 ? first : -1;
            case TSC:
            case CPCL:
                // Any single byte counts and is returned as it is; a longer answer gives -1.
                return answer.length == 1 ? first : -1;
            case ZPL:
                // A ZPL answer only ever yields 0, not a decoded status.
                return first == 0x02 ? 0 : -1;
            default:
                return -1;
        }
    }
}
