package cn.com.nordeno.yita.resource;

import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.transform.Transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Test sink: keeps every pair it is pushed under its name. The slaves of a simulation are threads
 * of the test JVM, so the test reads them back after execute().
 */
public class Collect<K, V> extends Transform<K, V, K, V> {

    public static final Map<String, ConcurrentLinkedQueue<Object[]>> SEEN = new ConcurrentHashMap<>();

    private final String name;

    public Collect(String name) {
        this.name = name;
    }

    @Override
    protected void apply(K key, V value, Flow flow) {
        SEEN.computeIfAbsent(name, n -> new ConcurrentLinkedQueue<>()).add(new Object[] {key, value});
    }

    /** The keys (0) or values (1) pushed to the named sink, as sorted strings. */
    public static List<String> sorted(String name, int field) {
        List<String> list = new ArrayList<>();
        for (Object[] kv : SEEN.getOrDefault(name, new ConcurrentLinkedQueue<>())) list.add(String.valueOf(kv[field]));
        Collections.sort(list);
        return list;
    }

    public static List<Object[]> pairs(String name) {
        return new ArrayList<>(SEEN.getOrDefault(name, new ConcurrentLinkedQueue<>()));
    }
}
