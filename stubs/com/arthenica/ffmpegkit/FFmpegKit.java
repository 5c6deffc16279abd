package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for FFmpegKit (FFmpeg built into the app): a command runs the system's {@code ffmpeg}
 * binary with the same arguments. Every line it prints reaches the log callback and the session's
 * output; progress lines also reach the statistics callback. {@link #cancel()} stops all running
 * commands, whose sessions then end with {@link ReturnCode#CANCEL}.
 */
public class FFmpegKit {
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ffmpegkit");
        thread.setDaemon(true);
        return thread;
    });
    private static final Set<FFmpegSession> running = ConcurrentHashMap.newKeySet();

    public static FFmpegSession execute(String command) {
        FFmpegSession session = new FFmpegSession(parseArguments(command));
        run(session, null, null);
        return session;
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(parseArguments(command));
        executor.execute(() -> {
            run(session, logCallback, statisticsCallback);
            if (completeCallback != null) {
                completeCallback.apply(session);
            }
        });
        return session;
    }

    public static void cancel() {
        for (FFmpegSession session : running) {
            session.cancelled = true;
            if (session.process != null) {
                session.process.destroy();
            }
        }
    }

    private static void run(FFmpegSession session, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(session.arguments);
        running.add(session);
        try {
            session.process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectInput(new File("/dev/null")).start();
            readLines(new InputStreamReader(session.process.getInputStream(), StandardCharsets.UTF_8), line -> {
                session.output.append(line).append('\n');
                if (logCallback != null) {
                    logCallback.apply(new Log(line));
                }
                // Only lines that start with "frame=" count as progress, so an audio-only run,
                // whose ffmpeg progress lines begin with "size=", gets no statistics here, unlike
                // FFmpegKit, which reports them for any encoding.
                if (statisticsCallback != null && line.startsWith("frame=")) {
                    statisticsCallback.apply(new Statistics(line));
                }
            });
            int exit = session.process.waitFor();
            session.returnCode = new ReturnCode(session.cancelled ? ReturnCode.CANCEL : exit);
        } catch (IOException | InterruptedException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            session.failStackTrace = trace.toString();
            session.returnCode = new ReturnCode(session.cancelled ? ReturnCode.CANCEL : 1);
        } finally {
            running.remove(session);
        }
    }

    interface LineHandler {
        void line(String line);
    }

    /** FFmpeg ends its progress lines with a carriage return, its other lines with a newline. */
    static void readLines(Reader reader, LineHandler handler) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\n' || c == '\r') {
                if (line.toString().trim().length() > 0) {
                    handler.line(line.toString().trim());
                }
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
        if (line.toString().trim().length() > 0) {
            handler.line(line.toString().trim());
        }
    }

    /** Splits a command at spaces; text within double or single quotes is one argument, quotes removed. */
    static List<String> parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
        return arguments;
    }
}
