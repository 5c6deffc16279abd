/*
 * Holds one weighing's fields and formats them as a comma-separated line that starts with a
 * timestamp.
 */
package logging;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import android.text.TextUtils;

public class LogRecord {

    public String serial;

    public String weight;

    public String tare;

    public String unit;

    public String note1;

    public String note2;

    public String note3;

    public LogRecord(String serial, String weight, String tare, String unit, String note1, String note2, String note3) {
        this.serial = serial;
        this.weight = weight;
        this.tare = tare;
        this.unit = unit;
        this.note1 = note1;
        this.note2 = note2;
        this.note3 = note3;
    }

    @Override
    public String toString() {
        // The timestamp is taken when toString runs, not at construction. A note is cut to its
        // first 20 characters when it is 20 or longer; empty or null notes pass unchanged, and any
        // null field prints as "null".
        String format = "yyyyMMddHHmmssSSS";
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        String time = dateFormat.format(Calendar.getInstance().getTime());
        StringBuffer buffer = new StringBuffer(time)
                .append("," + serial)
                .append("," + weight)
                .append("," + tare)
                .append("," + unit)
                .append("," + (TextUtils.isEmpty(note1) || (note1.length() < 20) ? note1 : note1.substring(0, 20)))
                .append("," + (TextUtils.isEmpty(note2) || (note2.length() < 20) ? note2 : note2.substring(0, 20)))
                .append("," + (TextUtils.isEmpty(note3) || (note3.length() < 20) ? note3 : note3.substring(0, 20)));
        return buffer.toString();
    }
}
