package com.amazon.dcp.metrics;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

/** Test helpers: fresh process-wide holders, and the device programs/files this machine lacks. */
final class MetricsTestSupport {
    private static final Deque<File> CREATED = new ArrayDeque<>();

    private MetricsTestSupport() {
    }

    static void resetHolders() throws Exception {
        Field db = MetricsDBHolder.class.getDeclaredField("sMetricsDB");
        db.setAccessible(true);
        db.set(null, null);
        MetricsCollectorHolder.setInstance(null);
    }

    /** Puts a stand-in at path (a shell script if script != null, else an empty file) unless one is there. */
    static void standIn(String path, String script) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            return;
        }
        Deque<File> dirs = new ArrayDeque<>();
        for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
            dirs.push(dir);
        }
        for (File dir : dirs) {
            if (!dir.mkdir()) {
                throw new IOException("cannot create " + dir);
            }
            CREATED.push(dir);
        }
        Files.write(file.toPath(), (script == null ? "" : "#!/bin/sh\n" + script + "\n").getBytes(StandardCharsets.UTF_8));
        CREATED.push(file);
        if (script != null && !file.setExecutable(true)) {
            throw new IOException("cannot make " + file + " executable");
        }
    }

    /** Removes the stand-ins standIn created, newest first. */
    static void removeStandIns() {
        while (!CREATED.isEmpty()) {
            CREATED.pop().delete();
        }
    }
}
