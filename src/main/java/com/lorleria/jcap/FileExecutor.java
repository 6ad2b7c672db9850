/*
 * Opens a file on its own thread, which the constructor starts, through a command picked from
 * os.name: command.com or cmd.exe with /C on Windows, open on Mac, and a fixed viewer command
 * elsewhere. The process's output and error streams are drained by gobbler threads, and launch
 * failures are recorded in the error gobbler for getErrorMsg.
 */
package com.lorleria.jcap;

import java.io.File;

public class FileExecutor extends Thread {

    private String fileName = "";
    private int exitValue = -1;
    private volatile boolean isRunning = false;
    private StreamErrorGobbler errorGobbler = null;

    public FileExecutor(File file) {
        if (file != null) {
            fileName = file.getAbsolutePath();
        }
        isRunning = true;
        start();
    }

    public void run() {
        isRunning = true;
        // Placeholder gobbler with no stream, so the catch block and getErrorMsg have somewhere to
        // record an exec failure.
        errorGobbler = new StreamErrorGobbler(null, "ERROR");
        try {
            String osName = System.getProperty("os.name");
            String[] cmd = new String[3];
            if (osName.equals("Windows 95")) {
                cmd[0] = "command.com";
                cmd[1] = "/C";
                cmd[2] = fileName;
            } else if (osName.startsWith("Windows")) {
                cmd[0] = "cmd.exe";
                cmd[1] = "/C";
                cmd[2] = fileName;
            } else if (osName.startsWith("Mac")) {
                cmd = new String[] {"open", fileName};
            } else {
                cmd = new String[] {"googleearth", fileName};
            }

            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(cmd);

            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");
            errorGobbler = new StreamErrorGobbler(proc.getErrorStream(), "ERROR");
            errorGobbler.start();
            outputGobbler.start();
        } catch (Throwable t) {
            t.printStackTrace();
            errorGobbler.appendErrorMsg(new StringBuffer(t.getMessage() != null ? t.getMessage() : t.toString()));
        }
        // Cleared once the process is launched and the gobblers started, not when the process
        // exits.
        isRunning = false;
    }

    public int getExitValue() {
        return exitValue;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public StringBuffer getErrorMsg() {
        if (errorGobbler != null) {
            return errorGobbler.getErrorMsg();
        } else {
            return new StringBuffer();
        }
    }
}
