/*
 * Checks the socket reader and writer against plain ServerSockets. The read test runs two servers
 * that send fixed text to each client and then close. One is read as whitespace-separated strings
 * through SocketResourceReader, the other as numbers through ResourceReader with a
 * WhitespaceLongRecordReader. The write test feeds forty file lines through SocketResourceWriter
 * and collects what each connection sends. All server tasks share one cached thread pool, and the
 * runtime is started once for the class and shut down after the pool.
 */
package cn.com.nordeno.yita.resource.socket;

import static org.junit.Assert.assertEquals;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.resource.Collect;
import cn.com.nordeno.yita.resource.ResourceReader;
import cn.com.nordeno.yita.resource.file.FileResourceReader;
import cn.com.nordeno.yita.resource.util.NewLineFileRecordReader;
import cn.com.nordeno.yita.resource.util.WhitespaceLongRecordReader;
import cn.com.nordeno.yita.sim.SimulationConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The socket reader and writer connect as clients to a server the test opens on 127.0.0.1. */
public class SocketResourceTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the accept loops and per-connection readers of both tests; shutdownNow in stop
     * interrupts whatever is left.
     */
    static final ExecutorService threads = Executors.newCachedThreadPool();

    @BeforeClass
    public static void start() throws Exception {
        BehindLicence.initialize(new SimulationConfig(2));
    }

    @AfterClass
    public static void stop() throws Exception {
        threads.shutdownNow();
        YITA.shutdown();
    }

    /** Serves the text to every client that connects, then closes the connection. */
    private static ServerSocket serve(String text) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back with getLocalPort; 50
        // is the backlog.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Submitted as a Callable (it returns null) so the lambda may throw the checked exceptions
        // of accept and write.
        threads.submit(() -> {
            while (!server.isClosed()) {
                // Closing the server in the test's try-with-resources makes a waiting accept
                // throw, which ends this task.
                try (Socket s = server.accept()) {
                    // The socket closes right after the write, so the client sees end of stream
                    // after the text.
                    s.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
                }
            }
            return null;
        });
        return server;
    }

    @Test
    public void readsWhitespaceStringsAndLongs() throws Exception {
        // Both servers stay open for the whole run and are closed when the block ends.
        try (ServerSocket strings = serve("one two\nthree  four\n"); ServerSocket longs = serve("1 2\n30\t0x10\n")) {
            Workflow w = new Workflow("socket-read");
            w.add(new SocketResourceReader<NullReference, String>("127.0.0.1", strings.getLocalPort()))
                    .out().bind(w.add(new Collect<NullReference, String>("strings")).in());
            w.add(new ResourceReader<NullReference, Long>(new SocketReaderProvider<NullReference, Long>("127.0.0.1", longs.getLocalPort()),
                    new WhitespaceLongRecordReader()))
                    .out().bind(w.add(new Collect<NullReference, Long>("longs")).in());
            w.execute();
        }
        // "three  four" has two spaces yet yields no empty word; the four words come back sorted.
        assertEquals(Arrays.asList("four", "one", "three", "two"), Collect.sorted("strings", 1));
        // 0x10 is read as 16 and the tab counts as whitespace; the numbers are sorted as strings,
        // so 16 comes before 2.
        assertEquals(Arrays.asList("1", "16", "2", "30"), Collect.sorted("longs", 1));
    }

    @Test
    public void writesFormattedLines() throws Exception {
        StringBuilder text = new StringBuilder();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            text.append("line").append(i).append('\n');
            expected.add("line" + i);
        }
        File in = tmp.newFile("in.txt");
        Files.write(in.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

        List<String> received = Collections.synchronizedList(new ArrayList<>());
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            threads.submit(() -> {
                while (!server.isClosed()) {
                    Socket s = server.accept();
                    // Each connection is read on its own task, so the accept loop can take the
                    // next connection at once.
                    threads.submit(() -> {
                        try (InputStream is = s.getInputStream()) {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            is.transferTo(bytes);
                            // The stream is read to its end and split on newlines, and empty
                            // pieces are dropped.
                            for (String l : bytes.toString(StandardCharsets.UTF_8).split("\n")) if (!l.isEmpty()) received.add(l);
                        }
                        return null;
                    });
                }
                return null;
            });
            Workflow w = new Workflow("socket-write");
            w.add(new FileResourceReader<Long, String>(new NewLineFileRecordReader(), in.getPath()))
                    .out().bind(w.add(new SocketResourceWriter<Long, String>("127.0.0.1", server.getLocalPort(), "<%2$s>\n")).in());
            w.execute();
            // Reading runs on other threads after execute returns, so this waits up to 50 × 100 ms
            // for all 40 lines.
            for (int i = 0; i < 50 && received.size() < expected.size(); i++) Thread.sleep(100);
        }
        List<String> values = new ArrayList<>();
        // Strips the angle brackets that the format "<%2$s>\n" puts around the second format
        // argument.
        for (String l : received) values.add(l.substring(1, l.length() - 1));
        // Both lists are sorted because the order in which lines arrive is not fixed.
        Collections.sort(values);
        Collections.sort(expected);
        assertEquals(expected, values);
    }
}
