/*
 * Keeps the server's trace and log settings in one static property set shared by every instance.
 * load() or the constructor fills it from jservertrace.properties in the base directory's bin
 * folder. The static getters read single keys from it, the setters overwrite them, and store()
 * writes the whole set out. Getters return only what was loaded or set, so load must run first.
 * The log level is kept in the file as an integer and translated to and from java.util.logging
 * levels.
 */
package com.ws.wbem.jserver;

import com.ws.utilities.PropertiesWithComments;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.logging.Level;

public class JServerTraceProperties {

    private static final PropertiesWithComments mProperties = new PropertiesWithComments();
    private static final String mFilename = "jservertrace.properties";

    public static String getLogFileDirectory() {
        String basedir = JServerProperties.getBasedir();
        // The stored directory is a MessageFormat pattern whose {0} is the base directory; for
        // example "{0}/logs" with base "/opt/ws" gives "/opt/ws/logs".
        return (MessageFormat.format(mProperties.getProperty("com.ws.jserver.logdirectory"), basedir));
    }
    public static String getLogFileName() {
        return (mProperties.getProperty("com.ws.jserver.log.filename"));
    }
    public static String getLogFormat() {
        return (mProperties.getProperty("com.ws.jserver.log.format"));
    }
    public static Level getLogLevel() {
        return (getLogLevelFromIntString(mProperties.getProperty("com.ws.jserver.loglevel")));
    }
    private static Level getLogLevelFromIntString(String lvl) {
        // OFF is the result for any number not in the switch, such as 600, and for a missing or
        // non-numeric value, which makes parseInt throw.
        Level retLevel = Level.OFF;
        try {
            int ll = Integer.parseInt(lvl);
            switch (ll) {
                // The case values follow Level.intValue for the standard levels, except ALL and
                // OFF, whose real intValues are the int extremes, so 0 and 10000 stand for them
                // instead.
                case 0:
                    retLevel = Level.ALL;
                    break;
                case 300:
                    retLevel = Level.FINEST;
                    break;
                case 400:
                    retLevel = Level.FINER;
                    break;
                case 500:
                    retLevel = Level.FINE;
                    break;
                case 700:
                    retLevel = Level.CONFIG;
                    break;
                case 800:
                    retLevel = Level.INFO;
                    break;
                case 900:
                    retLevel = Level.WARNING;
                    break;
                case 1000:
                    retLevel = Level.SEVERE;
                    break;
                case 10000:
                    retLevel = Level.OFF;
                    break;
            }
        } catch (Exception e) {
            retLevel = Level.OFF;
        }
        return retLevel;
    }
    public static String getMaxLogFileSize() {
        return (mProperties.getProperty("com.ws.jserver.log.maxfilesize"));
    }
    public static String getNumberOfLogs() {
        return (mProperties.getProperty("com.ws.jserver.log.numfiles"));
    }
    public static void load() throws IOException {
        mProperties.load(new FileInputStream(JServerProperties.getBasedir()
                                             + File.separator + "bin" + File.separator + mFilename));
    }
    public static void setLogFileDirectory(String dir) {
        mProperties.setProperty("com.ws.jserver.logdirectory", dir);
    }
    public static void setLogFileName(String logFile) {
        mProperties.setProperty("com.ws.jserver.log.filename", logFile);
    }
    public static void setLogFormat(String format) {
        mProperties.setProperty("com.ws.jserver.log.format", format);
    }
    public static void setLogLevel(Level logLevel) {
        // A custom level is written as its own intValue; one that matches no case in
        // getLogLevelFromIntString, such as 600, reads back as OFF.
        String strLevel = Integer.toString(logLevel.intValue());
        if (logLevel == Level.OFF) // 10000 is what we use for OFF
        {
            strLevel = "10000";
        } else if (logLevel == Level.ALL) {
            strLevel = "0";
        }
        mProperties.setProperty("com.ws.jserver.loglevel", strLevel);
    }
    public static void setMaxLogFileSize(String size) {
        mProperties.setProperty("com.ws.jserver.log.maxfilesize", size);
    }
    public static void setNumberOfLogs(String numFiles) {
        mProperties.setProperty("com.ws.jserver.log.numfiles", numFiles);
    }

    /**
     * Every construction reloads the file into the shared set, overwriting keys that were set but
     * not yet stored.
     */
    public JServerTraceProperties()
    throws IOException {
        load();
    }
    /**
     * Writes the file that load() reads.
     */
    public void store()
    throws IOException {
        store(JServerProperties.getPropertiesDirectory() + File.separator + mFilename);
    }
    public void store(String filename)
    throws IOException {
        mProperties.store(new FileOutputStream(filename), "");
    }
}
