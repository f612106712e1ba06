package cn.com.nordeno.yita.transform;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * A transform whose output pairs have the same key and value types as its input pairs.
 *
 * @param <K> the type of key
 * @param <V> the type of value
 */
@InterfaceAudience.Public
public abstract class SymmetricTransform<K, V> extends Transform<K, V, K, V> {

    public SymmetricTransform() {
        super();
    }
}
