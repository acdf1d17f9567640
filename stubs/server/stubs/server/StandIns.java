// Starts the stand-ins the app talks to on loopback: the backend REST server, S3, the weather API
// and an MQTT broker (Debian's mosquitto as a child process, anonymous access).
// Ports: -Dstubs.backend.port (18080), -Dstubs.s3.port (18081), -Dstubs.weather.port (80),
// -Dstubs.mqtt.port (18830); bucket -Dstubs.s3.bucket (calvofen); -Dstubs.log prints each request.
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

public class StandIns {

    private static boolean started;
    private static Process mosquitto;

    /** Starts everything once per JVM; later calls do nothing. */
    public static synchronized void startAll() {
        if (started) return;
        int backendPort = Integer.getInteger("stubs.backend.port", 18080);
        int s3Port = Integer.getInteger("stubs.s3.port", 18081);
        int weatherPort = Integer.getInteger("stubs.weather.port", 80);
        int mqttPort = Integer.getInteger("stubs.mqtt.port", 18830);
        String bucket = System.getProperty("stubs.s3.bucket", "calvofen");
        try {
            S3.start(s3Port);
            Backend.start(backendPort, "http://127.0.0.1:" + s3Port, bucket);
            try {
                Weather.start(weatherPort);
            } catch (BindException e) {
                System.err.println("[stand-ins] weather stand-in not started, port " + weatherPort + " refused: " + e.getMessage());
            }
            startMosquitto(mqttPort);
        } catch (IOException e) {
            throw new IllegalStateException("stand-ins failed to start: " + e, e);
        }
        started = true;
    }

    /** Empties the backend store and the S3 stand-in, then seeds the catalogue data again. */
    public static void reset() {
        synchronized (Backend.store()) {
            S3.clear();
            Backend.store().reset();
        }
    }

    private static void startMosquitto(int port) throws IOException {
        if (listening(port)) return; // a broker from an earlier run is still there
        Path dir = Files.createTempDirectory("stubs-mosquitto");
        Path conf = dir.resolve("mosquitto.conf");
        Files.writeString(conf, "listener " + port + " 127.0.0.1\n"
                + "allow_anonymous true\n"
                + "persistence false\n"
                + "log_dest stderr\n");
        String binary = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        mosquitto = new ProcessBuilder(binary, "-c", conf.toString())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("mosquitto.log").toFile())
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> mosquitto.destroy()));
        for (int i = 0; i < 100 && !listening(port); i++) {
            if (!mosquitto.isAlive()) throw new IOException("mosquitto exited, see " + dir.resolve("mosquitto.log"));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        startAll();
        System.out.println("stand-ins running: backend :" + Integer.getInteger("stubs.backend.port", 18080)
                + ", s3 :" + Integer.getInteger("stubs.s3.port", 18081)
                + ", weather :" + Integer.getInteger("stubs.weather.port", 80)
                + ", mqtt :" + Integer.getInteger("stubs.mqtt.port", 18830));
        new CountDownLatch(1).await();
    }
}
