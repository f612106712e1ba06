/*
 * Pulls a key and a value out of each incoming tuple, addressing each field by index or by name,
 * and can pass the raw field through a processor. Configuration lives in the outer reader. Each
 * partition reader freezes the chosen index or name into extractors when it is created, while the
 * processors are read again on every extraction. Streaming goes through produce once per tuple,
 * with an extra routing step for acknowledged Kafka input, and keyed lookups go through retrieve
 * on a pooled pull tuple.
 */
package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.DedicatedFlow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.Framer;
import cn.com.nordeno.yita.resource.PartitionRecordReader;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.kafka.KafkaResourceReader;
import cn.com.nordeno.yita.resource.tuple.AbstractPartitionTupleRecordReader;
import cn.com.nordeno.yita.resource.tuple.Tuple;
import cn.com.nordeno.yita.resource.tuple.TupleFramer;
import cn.com.nordeno.yita.resource.tuple.TupleReaderProvider;
import cn.com.nordeno.yita.resource.tuple.TupleRecordReader;

import java.io.IOException;

/**
 * A generic tuple record reader which generates {@link Tuple} entities from arbitrary data stream.
 * This implementation uses specified indices or field names into the tuple to access a key and value.
 * The values extracted from the tuple may optionally be converted to a different type
 * or calculated using a specified
 * {@link FieldProcessor field processor}.
 */
@InterfaceAudience.Public
public class TupleFieldRecordReader<K, V> implements TupleRecordReader<K, V> {
    /**
     * These converters are optional. When one is null, the raw field object is cast to K or V with
     * no conversion.
     */
    private FieldProcessor<K> keyProcessor;
    private FieldProcessor<V> valueProcessor;
    /**
     * Holds an Integer index or a String name, and its runtime type decides which lookup the
     * extractors use.
     */
    private Object keyField;
    /**
     * Uses the same encoding as keyField, and null here gives every record a null value.
     */
    private Object valueField;

    public TupleFieldRecordReader() {
        // Defaults to the key in field 0 and the value in field 1.
        this(0, 1);
    }

    public TupleFieldRecordReader(int keyField, int valueField) {
        this(keyField, valueField, null, null);
    }

    public TupleFieldRecordReader(int keyField,
                                  int valueField,
                                  FieldProcessor<K> keyProcessor,
                                  FieldProcessor<V> valueProcessor) {
        if (keyField < 0) {
            throw new IllegalArgumentException();
        }
        this.keyField = new Integer(keyField);
        this.valueField = new Integer(valueField);
        this.keyProcessor = keyProcessor;
        this.valueProcessor = valueProcessor;
    }

    public TupleFieldRecordReader(String keyField, String valueField) {
        this(keyField, valueField, null, null);
    }

    public TupleFieldRecordReader(String keyField,
                                  String valueField,
                                  FieldProcessor<K> keyProcessor,
                                  FieldProcessor<V> valueProcessor) {
        // A null key name is rejected, but a null value name is allowed and makes the value
        // extractor return null.
        if (keyField == null) {
            throw new IllegalArgumentException();
        }
        this.keyField = keyField;
        this.valueField = valueField;
        this.keyProcessor = keyProcessor;
        this.valueProcessor = valueProcessor;
    }

    public boolean isUsingKeyFieldIndex() {
        // Any Number counts as an index and anything else as a name, which is how one Object field
        // serves both modes.
        return keyField != null && Number.class.isAssignableFrom(keyField.getClass());
    }

    public boolean isUsingKeyFieldName() {
        return keyField != null && !Number.class.isAssignableFrom(keyField.getClass());
    }

    public boolean isUsingValueFieldIndex() {
        return valueField != null && Number.class.isAssignableFrom(valueField.getClass());
    }

    public boolean isUsingValueFieldName() {
        return valueField != null && !Number.class.isAssignableFrom(valueField.getClass());
    }

    /**
     * Throws IllegalStateException when the key is addressed by name, so check
     * isUsingKeyFieldIndex first.
     */
    public int getKeyFieldIndex() {
        if (!isUsingKeyFieldIndex()) {
            throw new IllegalStateException();
        }
        return ((Number)keyField).intValue();
    }

    public void setKeyFieldIndex(int idx) {
        if (idx < 0) {
            throw new IllegalArgumentException();
        }
        // Switching to an index discards any key name, while partition readers already built keep
        // their old extractor.
        keyField = new Integer(idx);
    }

    public int getValueFieldIndex() {
        if (!isUsingValueFieldIndex()) {
            throw new IllegalStateException();
        }
        return ((Number)valueField).intValue();
    }

    public void setValueFieldIndex(int idx) {
        valueField = new Integer(idx);
    }

    public String getKeyFieldName() {
        if (!isUsingKeyFieldName()) {
            throw new IllegalStateException();
        }
        return keyField.toString();
    }

    public void setKeyFieldName(String name) {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        this.keyField = name;
    }

    public String getValueFieldName() {
        if (!isUsingValueFieldName()) {
            throw new IllegalStateException();
        }
        return valueField.toString();
    }

    public void setValueFieldName(String name) {
        // Passing null switches the value off, so partition readers created afterwards push null
        // values.
        valueField = name;
    }

    public FieldProcessor<K> getKeyProcessor() {
        return keyProcessor;
    }

    public void setKeyProcessor(FieldProcessor<K> processor) {
        // Processor changes reach existing partition readers too, because the extractors read this
        // field on every call.
        this.keyProcessor = processor;
    }

    public FieldProcessor<V> getValueProcessor() {
        return valueProcessor;
    }

    public void setValueProcessor(FieldProcessor<V> processor) {
        this.valueProcessor = processor;
    }

    @Override
    @InterfaceAudience.Private
    public PartitionRecordReader<Tuple, K, V> newPartitionRecordReader() {
        return new TuplePartitionReader();
    }

    @Override
    public boolean isCompatibleReaderProvider(ReaderProvider<Tuple, K, V> p) {
        return p instanceof TupleReaderProvider;
    }

    @Override
    public boolean isCompatibleFramer(Framer<? super ReaderProvider<Tuple, K, V>> f) {
        // Only TupleFramer instances are accepted, and the check is by type rather than by
        // fragment info.
        return f instanceof TupleFramer;
    }

    private final class TuplePartitionReader extends AbstractPartitionTupleRecordReader<K, V> {

        final FieldExtractor<K> keyExtractor;
        final FieldExtractor<V> valueExtractor;

        TuplePartitionReader() {
            // A key field must be set, because there is no fallback extractor for a missing key.
            if (keyField == null) {
                throw new IllegalStateException();
            }
            if (isUsingKeyFieldIndex()) {
                keyExtractor = new FieldExtractor<K>() {
                    // The index is read once here, so later setter calls do not change this
                    // reader.
                    final int index = getKeyFieldIndex();

                    @Override
                    public K extract(Tuple t) {
                        // The processor gets the raw field and this outer reader, so it can
                        // consult the reader's configuration.
                        final Object f = t.get(index);
                        if (keyProcessor != null) {
                            return keyProcessor.process(f, TupleFieldRecordReader.this);
                        }
                        // This cast is unchecked, so a wrong field type is not caught here but
                        // only where the caller uses the key.
                        return (K)f;
                    }
                };
            } else {
                keyExtractor = new FieldExtractor<K>() {
                    final String name = getKeyFieldName();

                    @Override
                    public K extract(Tuple t) {
                        final Object f = t.get(name);
                        if (keyProcessor != null) {
                            return keyProcessor.process(f, TupleFieldRecordReader.this);
                        }
                        return (K)f;
                    }
                };
            }
            if (valueField == null) {
                // With no value field configured, each record gets a null value without the tuple
                // being touched.
                valueExtractor = new FieldExtractor<V>() {

                    @Override
                    public V extract(Tuple t) {
                        return null;
                    }
                };
            } else if (isUsingValueFieldIndex()) {
                valueExtractor = new FieldExtractor<V>() {
                    final int index = getValueFieldIndex();

                    @Override
                    public V extract(Tuple t) {
                        final Object f = t.get(index);
                        if (valueProcessor != null) {
                            return valueProcessor.process(f, TupleFieldRecordReader.this);
                        }
                        return (V)f;
                    }
                };
            } else {
                valueExtractor = new FieldExtractor<V>() {
                    final String name = getValueFieldName();

                    @Override
                    public V extract(Tuple t) {
                        final Object f = t.get(name);
                        if (valueProcessor != null) {
                            return valueProcessor.process(f, TupleFieldRecordReader.this);
                        }
                        return (V)f;
                    }
                };
            }
        }

        @Override
        public void produce(DedicatedFlow<K, V> connector) throws IOException {
            // Kafka tuples carry the streaming route in fields 2..4 when acknowledgement is enabled
            if (connector.getFlowlet() instanceof KafkaResourceReader && connector.getWorkflow().isEnableAck()) {
                // The casts expect Integer, Long and Long in those fields and throw
                // ClassCastException otherwise. The route is set before this same tuple is pushed.
                connector.setStreamingRoute((Integer) getTuple().get(2), (Long) getTuple().get(3),
                        (Long) getTuple().get(4));
            }
            // Both extractors read the current tuple, and the key extractor runs before the value
            // extractor.
            connector.push(keyExtractor.extract(getTuple()), valueExtractor.extract(getTuple()));
        }

        @Override
        public V retrieve(K key, int o) throws IOException {
            V value = null;
            // The pull tuple for operation o goes back in finally, even when the value processor
            // throws.
            final Tuple t = getPullTuple(o);
            try {
                value = valueExtractor.extract(t);
            } finally {
                releasePullTuple(o, t);
            }
            return value;
        }
    }

    /**
     * The strategy is chosen once per partition reader, so the index-or-name decision happens once
     * rather than for every tuple.
     */
    private interface FieldExtractor<T> {
        T extract(Tuple t);
    }

    @InterfaceAudience.Public
    public interface FieldProcessor<T> {
        T process(Object f, TupleFieldRecordReader<?, ?> reader);
    }
}
