package com.amazon.dcp.framework;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Looks at native processes: the running ones by name (from /proc), and child processes.
 */
public final class ProcessHelpers {
    static File sProcDir = new File("/proc");

    private ProcessHelpers() {
    }

    public static class ProcessInfo {
        public int pid;
        public int uid;
    }

    /** The running processes whose command (first word of cmdline, without path) is the name. */
    public static List<ProcessInfo> getRunningProcesses(String name) {
        List<ProcessInfo> result = new ArrayList<ProcessInfo>();
        File[] entries = sProcDir.listFiles();
        if (entries == null) {
            return result;
        }
        for (File dir : entries) {
            Integer pid = StringConversionHelpers.toInteger(dir.getName());
            if (pid == null) {
                continue;
            }
            try {
                String command = FileHelpers.readAll(new File(dir, "cmdline"));
                int end = command.indexOf('\0');
                command = end < 0 ? command : command.substring(0, end);
                command = command.substring(command.lastIndexOf('/') + 1);
                if (!command.equals(name)) {
                    continue;
                }
                ProcessInfo info = new ProcessInfo();
                info.pid = pid;
                info.uid = readUid(new File(dir, "status"));
                result.add(info);
            } catch (IOException e) {
                // the process ended while being read
            }
        }
        return result;
    }

    /**
     * Waits for the process to end; one still running after the timeout is destroyed.
     * @return its exit value, or -1 if it had to be destroyed or the wait was interrupted
     */
    public static int waitForProcessComplete(Process process, int timeoutMs) {
        try {
            if (process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                return process.exitValue();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        process.destroy();
        return -1;
    }

    private static int readUid(File status) throws IOException {
        for (String line : FileHelpers.readAll(status).split("\n")) {
            if (line.startsWith("Uid:")) {
                return StringConversionHelpers.toInt(line.substring(4).trim().split("\\s+")[0], -1);
            }
        }
        return -1;
    }
}
