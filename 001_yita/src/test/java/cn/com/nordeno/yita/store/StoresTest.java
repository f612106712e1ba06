/*
 * Runs each store kind (key-value, number, key-list, multi-value and single-value) inside small
 * workflows. Each test checks what the store pushes and what it answers to pulls, and for MASTER
 * containers what the test thread reads from it after execute returns. Input comes from source,
 * which writes "key=value" words to a fresh temporary file and parses them into typed pairs.
 * Output goes to FileResourceWriters in the shared folder, whose part files lines gathers and
 * sorts. Because all tests share that folder, sink names must stay distinct.
 */
package cn.com.nordeno.yita.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.nordeno.yita.BehindLicence;
import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.io.NullReference;
import cn.com.nordeno.yita.resource.file.FileResourceReader;
import cn.com.nordeno.yita.resource.file.FileResourceWriter;
import cn.com.nordeno.yita.sim.SimulationConfig;
import cn.com.nordeno.yita.store.exceptions.ContainerOversubscribedException;
import cn.com.nordeno.yita.store.kv.HashContainer;
import cn.com.nordeno.yita.store.kv.KeyValueStore;
import cn.com.nordeno.yita.store.kv.TreeContainer;
import cn.com.nordeno.yita.store.kv.list.KeyListStore;
import cn.com.nordeno.yita.store.kv.number.NumberStore;
import cn.com.nordeno.yita.store.multiple.FlatMultiContainer;
import cn.com.nordeno.yita.store.multiple.MultiStore;
import cn.com.nordeno.yita.store.single.PartitionValueContainer;
import cn.com.nordeno.yita.store.single.ValueStore;
import cn.com.nordeno.yita.transform.Transform;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each store kind inside a workflow, run behind the licence check with two simulated slaves. */
public class StoresTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        BehindLicence.initialize(new SimulationConfig(2));
    }

    @AfterClass
    public static void stop() throws Exception {
        YITA.shutdown();
    }

    /** Turns a "key=value" word into (key, value as the given class). */
    public static final class Parse<V> extends Transform<Long, String, String, V> {
        /**
         * Must have a public constructor taking one String; Integer, BigDecimal and the other
         * number classes tested here do.
         */
        private final Class<V> type;

        Parse(Class<V> type) {
            this.type = type;
        }

        @Override
        protected void apply(Long offset, String word, Flow flow) throws IOException {
            // "x=7" splits into x and 7; a word without "=" has no kv[1] and fails with
            // ArrayIndexOutOfBoundsException.
            String[] kv = word.split("=");
            try {
                flow.push(kv[0], type.getConstructor(String.class).newInstance(kv[1]));
            } catch (ReflectiveOperationException e) {
                // Wraps reflection failures, such as a missing String constructor, because apply
                // may only throw IOException.
                throw new IOException(e);
            }
        }
    }

    /** Pushes (key, what the pull slot gives for the key). */
    public static final class Lookup<K> extends Transform<K, String, K, String> {
        @Override
        protected void apply(K key, String value, Flow flow) throws IOException {
            // String.valueOf turns a missing key's null into the text "null", as the key-value
            // test expects for d.
            flow.push(key, String.valueOf(flow.<K, Object>pull(key)));
        }
    }

    /** Pushes (NullReference.INSTANCE, value). */
    public static final class Unkeyed<V> extends Transform<String, V, NullReference, V> {
        @Override
        protected void apply(String key, V value, Flow flow) throws IOException {
            // Drops the key, so unkeyed stores such as MultiStore and ValueStore can take the
            // values.
            flow.push(NullReference.INSTANCE, value);
        }
    }

    /** A reader of the given "key=value" words and the Parse behind it. */
    static <V> Parse<V> source(Workflow w, String words, Class<V> type) throws IOException {
        // A fresh, uniquely named file per call lets one workflow hold several sources.
        File f = tmp.newFile();
        Files.write(f.toPath(), words.getBytes(StandardCharsets.UTF_8));
        FileResourceReader<Long, String> reader = w.add(new FileResourceReader<Long, String>(f.getPath()));
        Parse<V> parse = w.add(new Parse<V>(type));
        reader.out().bind(parse.in());
        return parse;
    }

    static <K, V> PushSlot<K, V> sink(Workflow w, String name) {
        // The writer produces name.partNNNN files in the folder root, which lines reads back; its
        // default line looks like "key value".
        return w.add(new FileResourceWriter<K, V>(new File(tmp.getRoot(), name).getPath())).in();
    }

    /** The sorted lines of every name.partNNNN file. */
    static List<String> lines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        // Every file in the folder is scanned, so the ".part" suffix is what keeps prefixes such
        // as "kv-out" and "kv-pulled" apart.
        for (File f : tmp.getRoot().listFiles()) {
            if (f.getName().startsWith(name + ".part")) lines.addAll(Files.readAllLines(f.toPath()));
        }
        lines.removeIf(String::isEmpty);
        // Sorted because the split into part files and the order within them are not fixed.
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void keyValueStorePutsPushesAllEntriesAndAnswersPulls() throws Exception {
        Workflow w = new Workflow("kv");
        KeyValueStore<String, Integer> kv = w.add(new KeyValueStore<String, Integer>(String.class, Integer.class));
        source(w, "a=1 b=2 c=3", Integer.class).out().bind(kv.put());
        kv.out().bind(sink(w, "kv-out"));
        Lookup<String> lookup = w.add(new Lookup<String>());
        source(w, "a=0 c=0 d=0", String.class).out().bind(lookup.in());
        // Lookup gets each key's value through the store's get slot, bound as a pull rather than a
        // push.
        lookup.bindPull(kv.get());
        lookup.out().bind(sink(w, "kv-pulled"));
        w.execute();
        assertEquals(Arrays.asList("a 1", "b 2", "c 3"), lines("kv-out"));
        // a and c were put and come back with their values; d never was, so it reads as null.
        assertEquals(Arrays.asList("a 1", "c 3", "d null"), lines("kv-pulled"));
    }

    @Test
    public void masterHashAndTreeContainersAreReadAfterTheRun() throws Exception {
        Workflow w = new Workflow("master");
        // MASTER containers can be queried from the test after execute returns, as the asserts
        // below do.
        KeyValueStore<String, Integer> hash = w.add(new KeyValueStore<String, Integer>(Container.Type.MASTER, String.class, Integer.class));
        KeyValueStore<String, Integer> tree = w.add(new KeyValueStore<String, Integer>(
                new TreeContainer<String, Integer>(Container.Type.MASTER, String.class, Integer.class)));
        Parse<Integer> parse = source(w, "b=2 c=3 a=1", Integer.class);
        parse.out().bind(hash.put());
        parse.out().bind(tree.put());
        w.execute();
        assertEquals(Integer.valueOf(2), hash.get("b"));
        assertNull(hash.get("z"));
        assertTrue(hash.contains("a"));
        assertFalse(hash.contains("z"));
        List<String> entries = new ArrayList<>();
        for (Map.Entry<String, Integer> e : tree) entries.add(e.getKey() + e.getValue());
        // The tree container iterates in key order, so the input order b, c, a comes out as a1,
        // b2, c3.
        assertEquals(Arrays.asList("a1", "b2", "c3"), entries);
        int n = 0;
        for (Map.Entry<String, Integer> e : hash) n += e.getValue();
        // Summing the hash container's values gives 1 + 2 + 3 = 6, whatever order it iterates in.
        assertEquals(6, n);
        hash.clear();
        // After clear the container holds no keys.
        assertFalse(hash.contains("a"));
    }

    @Test
    public void numberStoresSumAndMultiplyEachNumberType() throws Exception {
        Workflow w = new Workflow("numbers");
        List<Class<? extends Number>> types = Arrays.asList(Integer.class, Long.class, Float.class, Double.class,
                BigInteger.class, BigDecimal.class, Byte.class, Short.class);
        List<NumberStore<String, Number>> sums = new ArrayList<>();
        List<NumberStore<String, Number>> products = new ArrayList<>();
        for (Class<? extends Number> type : types) {
            @SuppressWarnings("unchecked")
            Class<Number> t = (Class<Number>) type;
            NumberStore<String, Number> sum = w.add(new NumberStore<String, Number>(Container.Type.MASTER, String.class, t));
            NumberStore<String, Number> product = w.add(new NumberStore<String, Number>(Container.Type.MASTER, String.class, t));
            // Each type gets its own source and its own pair of stores, so results don't mix
            // across types.
            Parse<Number> parse = source(w, "a=2 a=3 a=4 b=5", t);
            parse.out().bind(sum.sum());
            parse.out().bind(product.product());
            sums.add(sum);
            products.add(product);
        }
        w.execute();
        for (int i = 0; i < types.size(); i++) {
            String type = types.get(i).getSimpleName();
            // For a, the sum is 2 + 3 + 4 = 9 and the product 2 × 3 × 4 = 24; b has one value, so
            // its product is 5. intValue lets all eight types be compared the same way.
            assertEquals(type, 9, sums.get(i).get("a").intValue());
            assertEquals(type, 24, products.get(i).get("a").intValue());
            assertEquals(type, 5, products.get(i).get("b").intValue());
        }
    }

    @Test
    public void keyListStoreAddsListsSetsPushesAndAnswersPulls() throws Exception {
        Workflow w = new Workflow("keylist");
        KeyListStore<String, Integer> list = w.add(new KeyListStore<String, Integer>(String.class, Integer.class));
        KeyListStore<String, Integer> copy = w.add(new KeyListStore<String, Integer>(Container.Type.MASTER, String.class, Integer.class));
        // Two values are added under a, first 1 and then 2.
        source(w, "a=1 b=3 a=2", Integer.class).out().bind(list.add());
        list.out().bind(sink(w, "kl-out"));
        // list() pushes each whole list, and set stores it in the MASTER copy under its key.
        list.list().bind(copy.set());
        Lookup<String> lookup = w.add(new Lookup<String>());
        source(w, "b=0", String.class).out().bind(lookup.in());
        lookup.bindPull(list.get());
        lookup.out().bind(sink(w, "kl-pulled"));
        w.execute();
        // out pushes one line per element, not one per list.
        assertEquals(Arrays.asList("a 1", "a 2", "b 3"), lines("kl-out"));
        // The pull for b answers the whole list, printed as [3].
        assertEquals(Arrays.asList("b [3]"), lines("kl-pulled"));
        List<Integer> a = new ArrayList<>(copy.get("a"));
        // Sorted because the list for a may hold 1 and 2 in either order.
        Collections.sort(a);
        assertEquals(Arrays.asList(1, 2), a);
        assertEquals(Arrays.asList(3), copy.get("b"));
    }

    @Test
    public void multiStoreAddsAndPushesEveryValue() throws Exception {
        Workflow w = new Workflow("multi");
        MultiStore<Integer> multi = w.add(new MultiStore<Integer>(Integer.class));
        MultiStore<Integer> master = w.add(new MultiStore<Integer>(new FlatMultiContainer<Integer>(Container.Type.MASTER, Integer.class)));
        Unkeyed<Integer> unkeyed = w.add(new Unkeyed<Integer>());
        source(w, "a=1 b=2 c=3", Integer.class).out().bind(unkeyed.in());
        unkeyed.out().bind(multi.add());
        // Every value the first store pushes is added to the MASTER store read below.
        multi.out().bind(master.add());
        w.execute();
        List<Integer> values = new ArrayList<>();
        for (Integer v : master) values.add(v);
        Collections.sort(values);
        assertEquals(Arrays.asList(1, 2, 3), values);
        // contains checks for a value, here 2, since the multi store is typed by value alone.
        assertTrue(master.contains(2));
    }

    @Test
    public void valueStoreSetsPushesAndAnswersPulls() throws Exception {
        Workflow w = new Workflow("value");
        ValueStore<Integer> value = w.add(new ValueStore<Integer>(Integer.class));
        value.setPartitionCount(1);
        ValueStore<Integer> master = w.add(new ValueStore<Integer>(new PartitionValueContainer<Integer>(Container.Type.MASTER, Integer.class)));
        Unkeyed<Integer> unkeyed = w.add(new Unkeyed<Integer>());
        source(w, "x=7", Integer.class).out().bind(unkeyed.in());
        unkeyed.out().bind(value.set());
        // The value set into the first store is pushed on into the MASTER store read below.
        value.out().bind(master.set());
        Unkeyed<String> keys = w.add(new Unkeyed<String>());
        source(w, "q=0", String.class).out().bind(keys.in());
        Lookup<NullReference> lookup = w.add(new Lookup<NullReference>());
        keys.out().bind(lookup.in());
        lookup.bindPull(value.get());
        // The format writes only the second argument, so the line is "7" rather than a key and a
        // value.
        lookup.out().bind(w.add(new FileResourceWriter<NullReference, String>(new File(tmp.getRoot(), "value").getPath(), "%2$s\n")).in());
        w.execute();
        assertEquals(Integer.valueOf(7), master.getValue());
        assertEquals(Arrays.asList("7"), lines("value"));
    }

    @Test
    public void persistentContainerKeepsItsContentsUntilDiscarded() throws Exception {
        Workflow w = new Workflow("persistent");
        NumberStore<String, Integer> count = w.add(new NumberStore<String, Integer>(Container.Type.PERSISTENT, String.class, Integer.class));
        KeyValueStore<String, Integer> seen = w.add(new KeyValueStore<String, Integer>(Container.Type.MASTER, String.class, Integer.class));
        // Each execute reads a=1 again and adds 1 to the PERSISTENT count, which then pushes its
        // total to seen.
        source(w, "a=1", Integer.class).out().bind(count.sum());
        count.out().bind(seen.put());
        w.execute();
        assertEquals(Integer.valueOf(1), seen.get("a"));
        w.execute();
        // The second run counts on from 1 to 2, because the container kept its contents between
        // runs.
        assertEquals(Integer.valueOf(2), seen.get("a"));
        assertTrue(count.getContainer().scheduleDiscard(w));
        w.execute();
        // scheduleDiscard empties the count before the next run, so that run starts again at 1.
        assertEquals(Integer.valueOf(1), seen.get("a"));
        // scheduleDiscardOnCleanup keeps the contents through the next run, which counts on to 1 +
        // 1 = 2, and discards them when that run is cleaned up, so the run after it gives 1 again.
        assertTrue(count.getContainer().scheduleDiscardOnCleanup(w));
        w.execute();
        assertEquals(Integer.valueOf(2), seen.get("a"));
        w.execute();
        assertEquals(Integer.valueOf(1), seen.get("a"));
    }

    @Test(expected = ContainerOversubscribedException.class)
    public void aContainerSharedByTwoStoresIsRefused() throws Exception {
        Workflow w = new Workflow("shared");
        HashContainer<String, Integer> container = new HashContainer<String, Integer>(String.class, Integer.class);
        KeyValueStore<String, Integer> one = w.add(new KeyValueStore<String, Integer>(container));
        // The same container instance goes into two stores; the test expects
        // ContainerOversubscribedException while this workflow is built or run.
        KeyValueStore<String, Integer> two = w.add(new KeyValueStore<String, Integer>(container));
        Parse<Integer> parse = source(w, "a=1", Integer.class);
        parse.out().bind(one.put());
        parse.out().bind(two.put());
        w.execute();
    }
}
