/*
 * Starts ZooKeeper on an OS-chosen loopback port and one Kafka broker on a probed free port,
 * keeping all their data in a temporary directory. Instance methods create topics and wait for
 * leaders, produce, consume, and look up committed group offsets. close() stops the broker, then
 * ZooKeeper, then deletes the directory, so instances belong in try-with-resources. The static
 * helpers run a streaming workflow until a condition holds and then stop it through the master's
 * kill route, and format Collect sink pairs as strings.
 */
package cn.com.nordeno.yita.resource.kafka;

import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.YitaForMaster;
import cn.com.nordeno.yita.monitoring.MasterServer;
import cn.com.nordeno.yita.resource.Collect;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import kafka.admin.AdminUtils;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import kafka.utils.SystemTime$;
import kafka.utils.ZkUtils;

import org.apache.commons.io.FileUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import scala.Option;

/** A ZooKeeper server and one Kafka broker on 127.0.0.1, for the tests of this package. */
final class EmbeddedKafka implements AutoCloseable {
    final String zkConnect;
    /**
     * The broker's "host:port", used as bootstrap.servers by every client here.
     */
    final String brokerList;
    private final File dir;
    private final NIOServerCnxnFactory zkFactory;
    private final KafkaServer broker;

    EmbeddedKafka() throws Exception {
        dir = Files.createTempDirectory("kafka-test").toFile();
        // Snapshots and transaction logs share one directory, with a 500 ms tick.
        ZooKeeperServer zk = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500);
        zkFactory = new NIOServerCnxnFactory();
        // Port 0 lets the OS pick the port; at most 60 client connections are accepted.
        zkFactory.configure(new InetSocketAddress("127.0.0.1", 0), 60);
        zkFactory.startup(zk);
        // Read after startup, when the real bound port is known.
        zkConnect = "127.0.0.1:" + zkFactory.getLocalPort();

        int port;
        // The broker config needs a concrete port, so a free one is found and released before the
        // broker binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        brokerList = "127.0.0.1:" + port;
        Properties p = new Properties();
        p.setProperty("broker.id", "0");
        p.setProperty("zookeeper.connect", zkConnect);
        p.setProperty("listeners", "PLAINTEXT://" + brokerList);
        p.setProperty("log.dirs", new File(dir, "logs").getPath());
        // With a single broker the internal offsets topic must have one replica; otherwise group
        // commits, which committed() reads, could not be stored.
        p.setProperty("offsets.topic.replication.factor", "1");
        p.setProperty("offsets.topic.num.partitions", "1");
        // There are no other brokers to hand leadership to, so controlled shutdown is skipped.
        p.setProperty("controlled.shutdown.enable", "false");
        // Uses system time and no thread-name prefix.
        broker = new KafkaServer(KafkaConfig.fromProps(p), SystemTime$.MODULE$, Option.<String>empty());
        broker.startup();
    }

    /** Creates a topic with the given partition count and waits until each partition has a leader. */
    void createTopic(String topic, int partitions) throws Exception {
        // 10 s session and connection timeouts, without ZooKeeper security.
        ZkUtils zkUtils = ZkUtils.apply(zkConnect, 10000, 10000, false);
        try {
            // Replication factor 1, the only value one broker can satisfy.
            AdminUtils.createTopic(zkUtils, topic, partitions, 1, new Properties());
            for (int i = 0; i < partitions; i++) {
                // Each partition gets its own 10 s deadline, checked every 50 ms until the
                // broker's metadata cache reports the partition.
                long end = System.currentTimeMillis() + 10000;
                while (broker.metadataCache().getPartitionInfo(topic, i).isEmpty()) {
                    if (System.currentTimeMillis() > end) throw new IllegalStateException("no leader for " + topic + "/" + i);
                    Thread.sleep(50);
                }
            }
        } finally {
            // Closed even if creation or the wait fails.
            zkUtils.close();
        }
    }

    /** Sends the records (key, value; a null key sends a keyless record) to the given partition. */
    void send(String topic, int partition, String... keysAndValues) throws Exception {
        Properties p = new Properties();
        p.put("bootstrap.servers", brokerList);
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(p, new StringSerializer(), new StringSerializer())) {
            // Arguments are read in pairs, so send(t, 0, "a", "1", "b", "2") sends a=1 then b=2;
            // an odd count throws on the missing value.
            for (int i = 0; i < keysAndValues.length; i += 2)
                producer.send(new ProducerRecord<>(topic, partition, keysAndValues[i], keysAndValues[i + 1])).get();
        }
    }

    /** Reads the topic from its start until n records came: "key=value" each. */
    List<String> read(String topic, int n) {
        Properties p = new Properties();
        p.put("bootstrap.servers", brokerList);
        // A fixed group; earliest reset starts from offset 0 only when the group has no committed
        // offset.
        p.put("group.id", "test-reader");
        p.put("auto.offset.reset", "earliest");
        List<String> records = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList(topic));
            // Polls in 200 ms steps for at most 15 s. The result can hold fewer than n records on
            // timeout, or more when the last poll returns extra ones.
            long end = System.currentTimeMillis() + 15000;
            while (records.size() < n && System.currentTimeMillis() < end)
                for (ConsumerRecord<String, String> r : consumer.poll(200)) records.add(r.key() + "=" + r.value());
        }
        return records;
    }

    /** The offset committed by the group for the partition, or -1. */
    long committed(String group, String topic, int partition) {
        Properties p = new Properties();
        p.put("bootstrap.servers", brokerList);
        p.put("group.id", group);
        // The consumer never subscribes; it only asks the group coordinator for the stored offset.
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(p, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            OffsetAndMetadata committed = consumer.committed(new TopicPartition(topic, partition));
            // committed returns null when the group has stored nothing, which becomes -1.
            return committed == null ? -1 : committed.offset();
        }
    }

    /**
     * Executes a streaming workflow until done() holds, then asks the master for a graceful stop
     * through its monitoring route, as the web UI's stop link does. The master ends the process
     * with System.exit(0) after a graceful stop: that call is caught here and its status returned.
     */
    static int executeUntil(Workflow workflow, Callable<Boolean> done) throws Exception {
        NoExit noExit = new NoExit();
        // Checks done every 100 ms for up to 15 s, then sends the graceful stop whether or not
        // done held, so execute always gets a stop request.
        Thread stopper = new Thread(() -> {
            try {
                long end = System.currentTimeMillis() + 15000;
                while (!done.call() && System.currentTimeMillis() < end) Thread.sleep(100);
                MasterServer server = YitaForMaster.getInstance().getServer();
                // The job id is the YITA instance ID of the workflow being run.
                URL kill = new URL("http://127.0.0.1:" + server.getPort() + "/kill?graceful=true&jobid="
                        + YITA.getInstance().getYitaInstanceID());
                // Reading the whole response waits until the master has handled the request.
                try (InputStream in = kill.openStream()) {
                    in.readAllBytes();
                }
            } catch (Exception e) {
                // This surfaces only on the stopper thread; the test sees the failure as a wrong
                // status or an execute that does not stop.
                throw new RuntimeException(e);
            }
        });
        // Installed before the stopper starts and before execute, so a System.exit from any thread
        // throws instead of ending the JVM.
        System.setSecurityManager(noExit);
        try {
            stopper.start();
            workflow.execute();
        } catch (SecurityException e) {
            // A SecurityException with no recorded status did not come from an exit, so it is
            // rethrown.
            if (noExit.status == null) throw e;
        } finally {
            // Removed before joining, so later code in the JVM can exit normally again.
            System.setSecurityManager(null);
            stopper.join();
        }
        // Returns -1 when execute returned without any exit call.
        return noExit.status == null ? -1 : noExit.status;
    }

    /**
     * Both checkPermission overrides allow everything, so exit is the only blocked action.
     */
    private static final class NoExit extends SecurityManager {
        volatile Integer status;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // Recorded before throwing, and volatile because the exit may come from a thread other
            // than the one that reads status.
            this.status = status;
            throw new SecurityException("System.exit(" + status + ")");
        }
    }

    /** The pairs pushed to the named Collect sink, as "key=value". */
    static List<String> records(String sink) {
        List<String> records = new ArrayList<>();
        // Kept in the order Collect.pairs returns them, unsorted.
        for (Object[] kv : Collect.pairs(sink)) records.add(kv[0] + "=" + kv[1]);
        return records;
    }

    @Override
    public void close() throws Exception {
        // The broker stops first, while ZooKeeper is still up, and awaitShutdown waits until it
        // has fully stopped.
        broker.shutdown();
        broker.awaitShutdown();
        zkFactory.shutdown();
        // Deletes the ZooKeeper and broker log directories; a deletion error is ignored.
        FileUtils.deleteQuietly(dir);
    }
}
