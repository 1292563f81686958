/*
 * Ensures the local web server and the OCR/account server are listening before tests use them.
 * ensureRunning probes each port with a TCP connect, and only when a port is closed does it wipe
 * that server's data directory, start the server process and wait for the port to answer. The web
 * server is first compiled with the running JDK's javac, while the OCR server is launched straight
 * from its source file. The static started flag, guarded by the class lock, makes later calls
 * return at once, and a server that already listens is reused with its existing data.
 */
package com.fenvidex.businesscardreader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Starts the stand-in servers of stubs/server (web on 127.0.0.1:443 and :80, OCR/account socket on
 * 127.0.0.1:7001) with fresh data under target/stubs (system property stubs.dir), unless they already run.
 */
public final class StandIns {
    /**
     * Resolved against the working directory when no stubs.dir property is given.
     */
    public static final Path DIR = Paths.get(System.getProperty("stubs.dir", "target/stubs"));
    public static final Path WEB_DATA = DIR.resolve("web-data");
    public static final Path OCR_DATA = DIR.resolve("ocr-data");
    /**
     * Set only after both servers are up, so a failed start is retried on the next call.
     */
    private static boolean started;

    private StandIns() {
    }

    public static synchronized void ensureRunning() throws Exception {
        if (started) {
            return;
        }
        // Uses the tools of the running JVM rather than whatever is on the PATH.
        String bin = System.getProperty("java.home") + "/bin/";
        if (!isOpen(443)) {
            // Data is wiped only when a new process starts, so each fresh server begins empty.
            delete(WEB_DATA);
            List<String> javac = new ArrayList<>(List.of(bin + "javac", "-nowarn", "-d", DIR.resolve("web").toString()));
            try (Stream<Path> s = Files.list(Paths.get("stubs/server/web"))) {
                s.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
            }
            if (new ProcessBuilder(javac).inheritIO().start().waitFor() != 0) {
                throw new IllegalStateException("stubs/server/web does not compile");
            }
            start(443, bin + "java", "-cp", DIR.resolve("web").toString(), "WebServer", WEB_DATA.toString());
        }
        if (!isOpen(7001)) {
            delete(OCR_DATA);
            // Launching a .java file directly uses the source-file mode of the java launcher; the
            // port and the data directory are passed as arguments.
            start(7001, bin + "java", "stubs/server/OcrServer.java", "7001", OCR_DATA.toString());
        }
        started = true;
    }

    private static void start(int port, String... command) throws Exception {
        // stderr is merged into stdout so one reader drains both; an undrained pipe could block
        // the child once its buffer fills.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println("[stand-in " + port + "] " + line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so the echo loop never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
        while (!isOpen(port)) {
            // Polls every 200 ms for up to 60 s and fails early if the process has already exited.
            if (!p.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException(String.join(" ", command) + " did not start");
            }
            Thread.sleep(200);
        }
    }

    private static void delete(Path dir) throws Exception {
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                // Reverse order deletes the children before their parents, because File.delete
                // cannot remove a non-empty directory.
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    private static boolean isOpen(int port) {
        try (Socket s = new Socket()) {
            // A 300 ms timeout; any exception, such as a refused connection, counts as closed.
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
