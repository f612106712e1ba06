/*
 * Tests JdbcResourceReader and JdbcResourceWriter against an in-memory H2 database that one TCP
 * server serves for the whole class. start() creates four tables, fills people and cities with 25
 * rows each, records the expected "id=name" strings in sorted static lists, and initializes YITA
 * once; stop() shuts YITA down and then the server. Read tests push rows into Collect sinks with
 * distinct names and compare the sorted pairs with those lists. Write tests read the copy or wide
 * table back over a separate JDBC connection. The database and YITA instance outlive each test, so
 * each test uses its own sink name or target table.
 */
package cn.com.nordeno.yita.resource.jdbc;

import static org.junit.Assert.assertEquals;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.PullPort;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.resource.Collect;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.transform.Transform;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** JDBC readers and writers against an H2 database the test serves over TCP on 127.0.0.1. */
public class JdbcResourceTest {

    /**
     * The driver class name passed to every reader and writer here and in JdbcUnreachableTest.
     */
    static final String DRIVER = "org.h2.Driver";
    static Server server;
    static String url;
    /**
     * Filled by insert during start() and sorted there; tests only read these lists.
     */
    static List<String> people = new ArrayList<>();
    static List<String> cities = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        // Set before the server is created, so H2 listens only on the loopback address.
        System.setProperty("h2.bindAddress", "127.0.0.1");
        // -ifNotExists lets a TCP client create the mem:yita database on first connect, which H2
        // otherwise refuses for remote clients.
        server = Server.createTcpServer("-tcpPort", String.valueOf(freePort()), "-ifNotExists").start();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so the tables created below survive until the server stops.
        url = "jdbc:h2:tcp://127.0.0.1:" + server.getPort() + "/mem:yita;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(20))");
                s.execute("CREATE TABLE cities (id INT PRIMARY KEY, name VARCHAR(20))");
                s.execute("CREATE TABLE copy (id INT PRIMARY KEY, name VARCHAR(20))");
                s.execute("CREATE TABLE wide (id INT PRIMARY KEY, name VARCHAR(20), note VARCHAR(20), extra VARCHAR(20))");
            }
            // Only people and cities are filled; copy and wide start empty and are written by one
            // test each.
            insert(c, "people", "p", people);
            insert(c, "cities", "c", cities);
        }
        // Done once for the class, so every test runs its workflows in the same YITA instance.
        BehindLicence.initialize(new SimulationConfig(2));
    }

    /**
     * Inserts ids 0 to 24 with names prefix+id and appends matching strings such as "7=p7". The
     * list is sorted as strings, so "10=p10" comes before "2=p2"; rows() sorts the same way, so
     * the comparisons still hold.
     */
    private static void insert(Connection c, String table, String prefix, List<String> rows) throws Exception {
        try (PreparedStatement p = c.prepareStatement("INSERT INTO " + table + " (id, name) VALUES (?, ?)")) {
            for (int i = 0; i < 25; i++) {
                p.setInt(1, i);
                p.setString(2, prefix + i);
                p.executeUpdate();
                rows.add(i + "=" + prefix + i);
            }
        }
        Collections.sort(rows);
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port. The socket closes before the number is returned,
        // so the caller can bind to it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // YITA is shut down before the database server stops.
        YITA.shutdown();
        server.stop();
    }

    /** Key=value strings of the pairs pushed to the named sink, sorted. */
    private static List<String> rows(String name) {
        List<String> rows = new ArrayList<>();
        // Each collected pair is an Object[] with the key at 0 and the value at 1, formatted like
        // the people and cities strings.
        for (Object[] kv : Collect.pairs(name)) rows.add(kv[0] + "=" + kv[1]);
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void readsOneQuery() throws Exception {
        Workflow w = new Workflow("jdbc-one");
        // A single-query reader; all 25 people rows must reach the "one" sink.
        w.add(new JdbcResourceReader<Integer, String>(url, "sa", "", DRIVER, "SELECT id, name FROM people"))
                .out().bind(w.add(new Collect<Integer, String>("one")).in());
        w.execute();
        assertEquals(people, rows("one"));
    }

    /** One fragment per query; a second run of the same workflow reads each query once again. */
    @Test
    public void readsAQueryListThroughTheFramer() throws Exception {
        Workflow w = new Workflow("jdbc-list");
        // The list overload takes several queries; the class doc says each query becomes one
        // fragment.
        w.add(new JdbcResourceReader<Integer, String>(url, "sa", "", DRIVER,
                new ArrayList<>(Arrays.asList("SELECT id, name FROM people", "SELECT id, name FROM cities"))))
                .out().bind(w.add(new Collect<Integer, String>("list")).in());
        // Expects 50 strings, people and cities merged and sorted.
        List<String> expected = new ArrayList<>(people);
        expected.addAll(cities);
        Collections.sort(expected);
        for (int run = 0; run < 2; run++) {
            // Clears the sink before each run so that run 1 is compared only with its own pairs. A
            // skipped or repeated query on the second execute would change the counts.
            Collect.SEEN.remove("list");
            w.execute();
            assertEquals("run " + run, expected, rows("list"));
        }
    }

    /**
     * Each id read from one reader is looked up in others through their $KEY$ pull queries: one
     * that selects key and value, one that selects the value alone.
     */
    @Test
    public void pullsARowByKey() throws Exception {
        Workflow w = new Workflow("jdbc-pull");
        // Supplies the keys: ids 0 to 24, each with a people name that the Lookup ignores.
        JdbcResourceReader<Integer, String> ids = w.add(new JdbcResourceReader<Integer, String>(url, "sa", "", DRIVER, "SELECT id, name FROM people"));
        // The null query leaves this reader serving pulls only. The cast selects the String
        // constructor over the list overload.
        JdbcResourceReader<Integer, String> both = w.add(new JdbcResourceReader<Integer, String>(url, "sa", "", DRIVER, (String) null));
        both.setPullQueryStatement("SELECT id, name FROM cities WHERE id = $KEY$");
        JdbcResourceReader<Integer, String> name = w.add(new JdbcResourceReader<Integer, String>(url, "sa", "", DRIVER, (String) null));
        name.setPullQueryStatement("SELECT name FROM cities WHERE id = $KEY$");
        // The query returns only the name column, so the value is read from field 0.
        name.getTupleFieldRecordReader().setValueFieldIndex(0);
        // Each lookup reader gets its own Lookup fed by the same ids reader, so both sinks receive
        // all 25 keys.
        for (JdbcResourceReader<Integer, String> lookup : Arrays.asList(both, name)) {
            Lookup pull = w.add(new Lookup());
            ids.out().bind(pull.in());
            pull.port.bind(lookup.get());
            pull.out().bind(w.add(new Collect<Integer, String>(lookup == both ? "pulled" : "pulledName")).in());
        }
        w.execute();
        // Id 3 pulls "c3" and pushes 3="c3", so each sink must match the cities list exactly.
        assertEquals(cities, rows("pulled"));
        assertEquals(cities, rows("pulledName"));
    }

    /**
     * A transform with one pull port, registered through add so the workflow knows it. apply
     * pushes each incoming key with the value pulled for that key, dropping the incoming value.
     */
    static class Lookup extends Transform<Integer, String, Integer, String> {
        final PullPort<Integer, String> port = add(new PullPort<Integer, String>("lookup"));

        @Override
        protected void apply(Integer key, String value, Flow flow) throws IOException {
            flow.push(key, flow.pull(port, key));
        }
    }

    @Test
    public void writesRowsInBatches() throws Exception {
        Workflow w = new Workflow("jdbc-write");
        // Placeholder 1 takes the tuple key (id) and placeholder 2 the value (name).
        JdbcResourceWriter<Integer, String> writer = new JdbcResourceWriter<>(url, "sa", "", DRIVER, "INSERT INTO copy (id, name) VALUES (?, ?)");
        // With 25 rows and batches of 4, there are six full batches and one row left over; the
        // assertion needs that last partial batch written too.
        writer.setBatchInsertSize(4);
        w.add(new JdbcResourceReader<Integer, String>(url, "sa", "", DRIVER, "SELECT id, name FROM people"))
                .out().bind(w.add(writer).in());
        w.execute();
        List<String> copied = new ArrayList<>();
        // A separate connection reads back what the workflow's writer stored.
        try (Connection c = DriverManager.getConnection(url, "sa", "");
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT id, name FROM copy")) {
            while (rs.next()) copied.add(rs.getInt(1) + "=" + rs.getString(2));
        }
        Collections.sort(copied);
        assertEquals(people, copied);
    }

    /** A processing size below one row's width still lets every partition read all its rows. */
    @Test(timeout = 120000)
    public void readsRowsWiderThanTheProcessingSize() throws Exception {
        Workflow w = new Workflow("jdbc-narrow");
        // The same query four times over a 25-row table, so 100 rows are expected, each people row
        // four times.
        List<String> queries = Collections.nCopies(4, "SELECT id, name FROM people");
        JdbcResourceReader<Integer, String> reader = w.add(new JdbcResourceReader<Integer, String>(url, "sa", "", DRIVER, new ArrayList<>(queries)));
        // Four partitions and a processing size of 16. The timeout turns a reader that stalls on a
        // row wider than the processing size into a failure instead of a hang.
        reader.setPartitionCount(4);
        reader.setProcessingSize(16);
        reader.out().bind(w.add(new Collect<Integer, String>("narrow")).in());
        w.execute();
        List<String> expected = new ArrayList<>();
        // The loop variable is unused; the loop adds people once per query.
        for (String query : queries) expected.addAll(people);
        Collections.sort(expected);
        assertEquals(expected, rows("narrow"));
    }

    /** The two key/value fields of each tuple fill the first two parameters; the rest are written as null. */
    @Test
    public void writesNullToParametersBeyondTheTuple() throws Exception {
        Workflow w = new Workflow("jdbc-wide");
        // The insert has four placeholders but each tuple fills only two.
        w.add(new JdbcResourceReader<Integer, String>(url, "sa", "", DRIVER, "SELECT id, name FROM people"))
                .out().bind(w.add(new JdbcResourceWriter<Integer, String>(url, "sa", "", DRIVER, "INSERT INTO wide (id, name, note, extra) VALUES (?, ?, ?, ?)")).in());
        w.execute();
        List<String> copied = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url, "sa", "");
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT id, name, note, extra FROM wide")) {
            while (rs.next()) copied.add(rs.getInt(1) + "=" + rs.getString(2) + rs.getString(3) + rs.getString(4));
        }
        Collections.sort(copied);
        List<String> expected = new ArrayList<>();
        // getString returns null for the empty columns, and string concatenation prints that as
        // "null", so row "7=p7" is expected as "7=p7nullnull".
        for (String row : people) expected.add(row + "nullnull");
        Collections.sort(expected);
        assertEquals(expected, copied);
    }
}
