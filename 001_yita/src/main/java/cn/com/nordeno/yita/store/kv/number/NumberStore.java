/*
 * Keyed store of numbers that merges each pushed value into the one already held under its key. A
 * constructor builds or takes a key-value container and picks NumberOps from its value class. sum
 * and product hand out push slots that do the merge inside a container partition. narrow brings
 * the Integer results of Byte and Short arithmetic back to the value class before they are put.
 */
package cn.com.nordeno.yita.store.kv.number;

import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.store.Container;
import cn.com.nordeno.yita.store.kv.HashContainer;
import cn.com.nordeno.yita.store.kv.HppcHashContainerPartition;
import cn.com.nordeno.yita.store.kv.KeyValueContainer;
import cn.com.nordeno.yita.store.kv.KeyValueContainerPartition;
import cn.com.nordeno.yita.store.kv.KeyValueStore;

import java.io.IOException;

@InterfaceAudience.Public
public class NumberStore<K, V extends Number> extends KeyValueStore<K, V> {

  /**
   * Typed <V, V> through an unchecked cast, though ByteOps and ShortOps return Integer, which is
   * why results pass through narrow before storage.
   */
  private final NumberOps<V, V> operators;

  public NumberStore(Class<K> keyClass, Class<V> numberClass) {
    this(new HashContainer<K, V>(keyClass, numberClass));
  }

  public NumberStore(Container.Type type, Class<K> keyClass, Class<V> numberClass) {
    this(new HashContainer<K, V>(type, keyClass, numberClass));
  }

  public NumberStore(KeyValueContainer<K, V> container) {
    // super runs first, then the slot field initializers below, then operators is assigned; the
    // slots read operators only when accept runs, so it is set by then.
    super(container);

    //noinspection unchecked
    operators = (NumberOps<V, V>) NumberOps.getOperators(container.getValueClass());
  }

  /**
   * An absent key stores the pushed value unchanged; later values are added to it. With Byte
   * values 100 and 100, add gives Integer 200 and narrow stores (byte) 200, which is -56.
   */
  private final PushSlot<K, V> addSlot = add(new KeyValueContainer.SymmetricPushSlot<K, V>() {

    @Override
    public void accept(K key, V value, Flow flow, KeyValueContainerPartition<K, V> partition) throws IOException {
      V number = partition.get(key);
      partition.put(key, number != null ? narrow(operators.add(value, number)) : value);
    }
  });

  private final PushSlot<K, V> hashAddSlot = add(new KeyValueContainer.SymmetricPushSlot<K, V>() {

    @Override
    public void accept(K key, V value, Flow flow, KeyValueContainerPartition<K, V> partition) throws IOException {
      ((HppcHashContainerPartition<K, V>) partition).addTo(key, value);
    }
  });

  /**
   * Hash containers get hashAddSlot, which adds in place through addTo instead of a get followed
   * by a put; hashAddSlot is handed out only here. BigInteger and BigDecimal values sit in
   * object-valued maps, whose addTo throws, so they add through the operators.
   */
  public PushSlot<K, V> sum() {
    if (getContainer() instanceof HashContainer
        && !(operators instanceof BigIntegerOps || operators instanceof BigDecimalOps)) {
      return hashAddSlot;
    }

    return addSlot;
  }

  /**
   * Same pattern as addSlot but multiplying: pushing 3 and then 5 under one key leaves 15.
   */
  private final PushSlot<K, V> multiplySlot = add(new KeyValueContainer.SymmetricPushSlot<K, V>() {

    @Override
    public void accept(K key, V value, Flow flow, KeyValueContainerPartition<K, V> partition) throws IOException {
      V number = partition.get(key);
      partition.put(key, number != null ? narrow(operators.multiply(value, number)) : value);
    }
  });

  public PushSlot<K, V> product() {
    return multiplySlot;
  }

  /**
   * ByteOps and ShortOps answer Integer; their results are narrowed back to the value class.
   */
  @SuppressWarnings("unchecked")
  private V narrow(Number number) {
    // Chosen by the container's value class, not the runtime type of number: Integer 300 becomes
    // Short 300 in a Short store and (byte) 300, which is 44, in a Byte store. Other classes pass
    // through the unchecked cast as they are.
    Class<?> type = getContainer().getValueClass();
    if (type == Byte.class) {
      return (V) Byte.valueOf(number.byteValue());
    } else if (type == Short.class) {
      return (V) Short.valueOf(number.shortValue());
    }
    return (V) number;
  }
}
