/*
 * Sets up java.util.logging by adding handlers to the root logger: a size-capped log file in a
 * local app-data directory, when that directory can be used, and an in-memory stream handler whose
 * text can be read back. init fills the static fields, so it must run before getTextLog or the
 * no-argument getLogFile. getLogFile reads FileHandler's private "files" array by reflection to
 * find the path of the open log file.
 */
package galvovan.logg;

import galvovan.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * Application specific initialization of logging.
 */
public class LoggZookeeper {

    private static ByteArrayOutputStream outputStream;
    private static StreamHandler handler;
    private static FileHandler fileHandler;

    public static void init() {
        try {
            // Any failure while setting up the file log is only printed, so the in-memory handler
            // below is still installed.
            addFileLogger();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        outputStream = new ByteArrayOutputStream();
        handler = new StreamHandler(outputStream, new MtLogFormatter());
        Logger.getLogger("").addHandler(handler);

        // Sets FINEST and the same formatter on every root handler, including any handler that
        // LogManager configuration added before init ran.
        for (Handler h : LogManager.getLogManager().getLogger("").getHandlers()) {
            h.setLevel(Level.FINEST);
            h.setFormatter(new MtLogFormatter());
        }
        Logger.getLogger(LoggZookeeper.class.getName()).log(Level.INFO, "Starting 2c8 Modeling Tool " + Application.getVersionName());
        // The hook adds one last line when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            public void run() {
                Logger.getLogger("").info("Shutting down.");
            }
        });
    }

    private static void addFileLogger() throws IOException {
        // If the property is unset, new File(null) throws NullPointerException, which the catch in
        // init reports.
        File dir = new File(System.getProperty("2c8.appdata.local"));
        if (!dir.exists()) {
            // mkdir creates only the last path level, so a missing parent directory means no file
            // handler is added.
            if (!dir.mkdir()) {
                return;
            }
        }

        // Limit 1024 * 1024 = 1,048,576 bytes and count 1 give a single log file, and append mode
        // keeps the entries from earlier runs.
        fileHandler = new FileHandler(dir.getAbsolutePath() + "/2conciliate.log", 1024 * 1024, 1, true);
        fileHandler.setEncoding("UTF-8");
        fileHandler.setLevel(Level.FINEST);
        fileHandler.setFormatter(new MtLogFormatter());
        Logger.getLogger("").addHandler(fileHandler);
    }

    /**
     * Returns a string with what has been written in to the temp log.
     */
    public static String getTextLog() {
        String log = "<<encoding not found when creating log>>";
        // StreamHandler buffers its output, so it is flushed before the byte stream is read.
        handler.flush();
        try {
            // If decoding fails, the placeholder text above is returned instead.
            log = outputStream.toString("UTF-8");
        } catch (Exception e) {
        }
        return log;
    }

    public static Path getLogFile() {
        try {
            Field f = FileHandler.class.getDeclaredField("files");
            f.setAccessible(true);	
            // FileHandler synchronizes its own methods on itself, so holding its lock keeps the
            // files array from changing while index 0 is read.
            synchronized (fileHandler) {
				return ((File[]) f.get(fileHandler))[0].toPath();
			}
        } catch (ReflectiveOperationException roe) {
            throw new RuntimeException(roe);
        }
    }
    
    /**
     * Reads the same private field from any FileHandler, without taking its lock.
     */
    public static Path getLogFile(FileHandler fileHandler) {
        try {
            Field f = FileHandler.class.getDeclaredField("files");
            f.setAccessible(true);	
			return ((File[]) f.get(fileHandler))[0].toPath();
        } catch (ReflectiveOperationException roe) {
            throw new RuntimeException(roe);
        }
    }
}
