package logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDM log. Text goes to the log file while one is started or opened, and to every listener.
 * Its callers name the same three kinds of entry in many ways: plain text, formatted text (a
 * format string with its arguments) and bytes (written as hex).
 */
public class Logger2 {
    private static final String FILE_NAME = "sdm_log.txt";

    private final List<LogListener> listeners = new CopyOnWriteArrayList<>();
    private FileOutputStream out;
    private String fileName;
    private String logPath;

    /** Starts the log in the file {@value #FILE_NAME} of the given folder. */
    public synchronized boolean start(String dir, boolean append) {
        logPath = dir;
        return open(new File(dir, FILE_NAME).getPath(), append);
    }

    public boolean isStarted() {
        return isOpened();
    }

    /** Opens the given log file; a name without a folder lies in the folder the log was started in. */
    public synchronized boolean open(String name, boolean append) {
        close();
        File file = new File(name);
        if (!file.isAbsolute() && logPath != null) file = new File(logPath, name);
        try {
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            out = new FileOutputStream(file, append);
            fileName = file.getPath();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean isOpened() {
        return out != null;
    }

    public synchronized void close() {
        if (out == null) return;
        try {
            out.close();
        } catch (IOException ignored) {
        }
        out = null;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLogPath() {
        return logPath;
    }

    public void addListener(LogListener listener) {
        listeners.add(listener);
    }

    // text; given format arguments, the text is their format
    public void log(String text, Object... args) {
        if (args.length > 0) text = String.format(Locale.US, text, args);
        byte[] data = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            if (out != null) {
                try {
                    out.write(data);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }
        for (LogListener listener : listeners) listener.write(data);
    }

    public void print(String text, Object... args) { log(text, args); }
    public void info(String text, Object... args) { log(text, args); }
    public void write(String text, Object... args) { log(text, args); }
    public void writeLine(String text, Object... args) { log(text, args); }
    public void logLine(String text, Object... args) { log(text, args); }
    public void logMessage(String text, Object... args) { log(text, args); }

    // formatted text
    public void logf(String format, Object... args) {
        log(String.format(Locale.US, format, args));
    }

    public void printf(String format, Object... args) { logf(format, args); }
    public void infof(String format, Object... args) { logf(format, args); }
    public void writef(String format, Object... args) { logf(format, args); }
    public void writeFormat(String format, Object... args) { logf(format, args); }
    public void writeFormatted(String format, Object... args) { logf(format, args); }
    public void logFormat(String format, Object... args) { logf(format, args); }

    // bytes, as hex; a negative count writes them all
    public void logBytes(byte[] data, int count) {
        if (data == null) {
            log("null\n");
            return;
        }
        int n = count < 0 ? data.length : Math.min(count, data.length);
        StringBuilder hex = new StringBuilder(n * 3 + 1);
        for (int i = 0; i < n; i++) hex.append(String.format("%02X ", data[i]));
        log(hex.append('\n').toString());
    }

    public void logBytes(byte[] data) { logBytes(data, -1); }
    public void printBytes(byte[] data) { logBytes(data, -1); }
    public void dump(byte[] data) { logBytes(data, -1); }
    public void dumpBytes(byte[] data) { logBytes(data, -1); }
    public void dumpBytesLimited(byte[] data) { logBytes(data, -1); }
    public void dumpBytesLimited(byte[] data, int count) { logBytes(data, count); }
    public void hexDump(byte[] data) { logBytes(data, -1); }
    public void printHex(byte[] data) { logBytes(data, -1); }
    public void printHexCount(byte[] data, int count) { logBytes(data, count); }
    public void writeHex(byte[] data) { logBytes(data, -1); }
    public void writeHexLine(byte[] data) { logBytes(data, -1); }
    public void traceBytes(byte[] data) { logBytes(data, -1); }
    public void logReceived(byte[] data) { logBytes(data, -1); }
    public void logSent(byte[] data) { logBytes(data, -1); }
}
