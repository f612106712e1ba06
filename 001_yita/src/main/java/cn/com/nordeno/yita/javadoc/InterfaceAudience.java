package cn.com.nordeno.yita.javadoc;

import java.lang.annotation.Documented;

/**
 * Marks who a class or member is meant for: users of the API ({@link Public}) or the framework
 * itself ({@link Private}).
 */
public final class InterfaceAudience
{
    /** Meant for users of the framework. */
    @Documented
    public @interface Public {}

    /** Meant only for the framework itself. */
    @Documented
    public @interface Private {}

    private InterfaceAudience() {}
}
