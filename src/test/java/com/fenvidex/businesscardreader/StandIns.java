package com.fenvidex.businesscardreader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/** Starts the stand-in servers of stubs/server (web on 443/80, OCR/account socket on 7001) unless they already run. */
public final class StandIns {
    private static boolean started;

    private StandIns() {
    }

    public static synchronized void ensureRunning() throws Exception {
        if (started) {
            return;
        }
        start("stubs/server/WebServer.java", 443);
        start("stubs/server/OcrServer.java", 7001);
        started = true;
    }

    private static void start(String source, int port) throws Exception {
        if (isOpen(port)) {
            return;
        }
        String java = System.getProperty("java.home") + "/bin/java";
        Process p = new ProcessBuilder(java, source).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println("[" + source + "] " + line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
        while (!isOpen(port)) {
            if (!p.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException(source + " did not start");
            }
            Thread.sleep(200);
        }
    }

    private static boolean isOpen(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
