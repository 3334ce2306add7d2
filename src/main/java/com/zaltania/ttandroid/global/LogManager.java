/*
 * Appends timestamped lines to one file per day under the app's files directory, and reads those
 * files back for display. The three level methods all go through one synchronized writer. That
 * writer creates the logs directory, opens the day's file in append mode and closes it after each
 * line. Readers list the directory newest first and address a file by its position in that list.
 * The shared instance must hold a Context before any call, because every path is built from
 * Context.getFilesDir().
 */
package com.zaltania.ttandroid.global;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * Process-wide app log. Lines go to one file a day, logs/yyyy-MM-dd.log in the app's private
 * storage, as "yyyy-MM-dd HH:mm:ss LEVEL text".
 */
public class LogManager {
    private static LogManager logManager;
    public Context Context;

    /**
     * Same singleton pattern as SessionManager: Context is replaced on every call.
     */
    public static synchronized LogManager sharedInstance(Context context) {
        if (logManager == null) {
            logManager = new LogManager();
        }

        logManager.Context = context;

        return logManager;
    }

    public void logInfo(String text) {
        this.log("INFO", text);
    }

    public void logError(String text) {
        this.log("ERROR", text);
    }

    public void logDebug(String text) {
        this.log("DEBUG", text);
    }

    /**
     * Log files, newest first. The date in the names makes their alphabetical order the day order.
     */
    public ArrayList<String> getLogFiles() {
        ArrayList<String> paths = new ArrayList<String>();
        File[] files = this.getLogDir().listFiles();
        if (files != null) {
            // File's natural order compares pathnames, so reversing it puts the latest day first.
            // A missing or unreadable directory makes listFiles return null, and the result is
            // then an empty list rather than an error.
            Arrays.sort(files, Collections.reverseOrder());
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    public int getLogCount() {
        return this.getLogFiles().size();
    }

    /**
     * Index 0 is today's (the newest) file. With no file at that index the text is empty.
     */
    public String getLogText(int index) {
        ArrayList<String> paths = this.getLogFiles();
        // Only the upper bound is checked. A negative index makes paths.get throw inside the try,
        // and the exception's text is returned as the log text.
        if (index >= paths.size()) {
            return "";
        }
        try {
            File file = new File(paths.get(index));
            // The buffer is sized from the file's length at this moment, and readFully then fills
            // exactly that many bytes.
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(bytes);
            in.close();
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            // Any failure while opening or reading is returned as text, so the caller always gets
            // a String to show.
            return e.toString();
        }
    }

    private File getLogDir() {
        return new File(this.Context.getFilesDir(), "logs");
    }

    // Synchronized because lines can come from more than one thread.
    private synchronized void log(String level, String text) {
        Date now = new Date();
        File dir = this.getLogDir();
        // mkdirs runs before every line so the directory exists on the first write, and again if
        // it was removed. Its result is not checked; a failure shows up as an exception from the
        // writer below.
        dir.mkdirs();
        try {
            // The file name and the line's stamp come from the same Date. A line written just
            // before midnight therefore lands in the file whose name matches its own stamp. The
            // true flag appends, keeping the day's earlier lines.
            FileWriter writer = new FileWriter(new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(now) + ".log"), true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + " " + level + " " + text + "\n");
            writer.close();
        } catch (Exception e) {
            // A line that can't be written is dropped; there is nowhere else to report it.
        }
    }
}
