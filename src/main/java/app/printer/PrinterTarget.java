/*
 * Describes where to print: an address and an optional protocol derived from the print format.
 * isSameAs decides whether a new job needs a different connection, and treats an empty address as
 * matching any target. getDisplayAddress falls back to the saved default address when none is set.
 */
package app.printer;

import android.content.Context;
import android.text.TextUtils;

import java.util.Objects;

import types.PrintCommand;
import prefs.PrinterPrefs;
import app.common.PrinterLanguage;

public class PrinterTarget {
    private String address;
    private PrinterLanguage protocol = null;

    /**
     * This constructor leaves protocol null.
     */
    public PrinterTarget(String address) {
        this.address = address;
    }

    public PrinterTarget(String address, PrintCommand format) {
        this.address = address;
        // Formats that toLanguage does not map leave protocol null, the same as the one-argument
        // constructor.
        this.protocol = toLanguage(format);
    }

    private PrinterLanguage toLanguage(PrintCommand format) {
        switch (format) {
            case ESC:
            case IMAGE:
                return PrinterLanguage.ESC;
            case CPCL:
                return PrinterLanguage.CPCL;
            default:
                return null;
        }
    }

    // 地址为空时视为与任意目标相同
    public boolean isSameAs(PrinterTarget that) {
        // For example, "X" against "X" gives true, "X" against an empty address gives false, and
        // an empty address against anything non-null gives true.
        if (that == null) {
            return false;
        } else if (!TextUtils.isEmpty(this.address)) {
            return Objects.equals(this.address, that.address);
        } else {
            return true;
        }
    }

    public PrinterLanguage getProtocol() {
        return this.protocol;
    }

    public String getDisplayAddress(Context context) {
        if (TextUtils.isEmpty(this.address)) {
            // An empty or null address shows the preference default, not a blank.
            return PrinterPrefs.getDefaultAddress(context);
        } else {
            return this.address;
        }
    }
}
