/*
 * Writes log lines to a single file set by setConfig. Each line is the header, then ", " and the
 * text. All methods lock on the class, so lines from different threads do not interleave.
 */
package logging;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import android.text.TextUtils;

public abstract class Logger {
    public static String logDir = "";
    public static String logFileName = "";
    public static String header = "";

    public static synchronized void log(String input) {
        List<String> list = new ArrayList<>();
        list.add(input);
        writeLog(list);
    }

    public static synchronized void setConfig(String dir, String filename, String lineHeader) {
        logDir = dir;
        logFileName = filename;
        header = lineHeader;
    }

    public static synchronized void logException(Throwable e) {
        List<String> list = new ArrayList<>();
        list.add(stackTraceToString(e));
        writeLog(list);
    }

    /**
     * Writes nothing until setConfig has given a non-empty filename and header. The directory and
     * file are created when missing. Any I/O failure is swallowed.
     */
    public synchronized static void writeLog(List<String> infos) {
        if (TextUtils.isEmpty(logFileName)) return;
        if (TextUtils.isEmpty(header)) return;

        StringBuffer sb = new StringBuffer();

        sb.append(header);
        for(String info : infos) {
            sb.append(", " + info);
        }
        sb.append("\n");

        try {
            Writer fw;
            File dir = new File(logDir);
            if (!dir.exists())
                dir.mkdirs();
            File logFile = new File(logDir, logFileName);
            if (!logFile.exists())
                logFile.createNewFile();
            long fileSize = logFile.length();
            // 超过大小上限时覆盖重写
            if (fileSize + sb.length() <= 51200L) {
                fw = new FileWriter(logFile, true);
            } else {
                fw = new FileWriter(logFile);
            }
            try {
                fw.write(sb.toString());
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A null throwable gives an empty string.
     */
    public static String stackTraceToString(Throwable e) {
        if (e != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            e.printStackTrace(pw);
            return sw.toString();
        } else {
            return "";
        }
    }

}
