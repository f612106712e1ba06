/*
 * Marker annotation for fields, declared inside a final holder class; runtime retention keeps it
 * visible to reflection while the program runs.
 */
package cn.com.nordeno.yita.spi.annotations;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@InterfaceAudience.Private
public final class YitaService {

    /**
     * Applies only to fields, and reflection can read it at run time because of its RUNTIME
     * retention.
     */
    @Documented
    @Inherited
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Inject {
    }
}
