package cn.com.nordeno.yita.conf;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.Objects;

/**
 * One value of a configuration property, kept as text. A class is kept by its name. The getters
 * with a default return it when the text is null or, except for get(String), empty; otherwise the
 * text is parsed.
 */
@InterfaceAudience.Public
public class Value {
    private final String text;

    public <T> Value(T value) {
        if (value == null) {
            this.text = null;
        } else if (value instanceof Value) {
            this.text = ((Value)value).text;
        } else if (value instanceof Class) {
            this.text = ((Class<?>)value).getName();
        } else {
            this.text = value.toString();
        }
    }

    public String get() {
        return text;
    }

    private boolean isUnset() {
        return text == null || text.isEmpty();
    }

    public String get(String defaultValue) {
        return text == null ? defaultValue : text;
    }

    public byte get(byte defaultValue) {
        return isUnset() ? defaultValue : getByte();
    }

    public char get(char defaultValue) {
        return isUnset() ? defaultValue : getChar();
    }

    public short get(short defaultValue) {
        return isUnset() ? defaultValue : getShort();
    }

    public int get(int defaultValue) {
        return isUnset() ? defaultValue : getInt();
    }

    public long get(long defaultValue) {
        return isUnset() ? defaultValue : getLong();
    }

    public float get(float defaultValue) {
        return isUnset() ? defaultValue : getFloat();
    }

    public double get(double defaultValue) {
        return isUnset() ? defaultValue : getDouble();
    }

    public boolean get(boolean defaultValue) {
        return isUnset() ? defaultValue : getBoolean();
    }

    /**
     * A class that cannot be loaded is reported as IllegalConfigurationException.
     */
    public Class<?> get(Class<?> defaultValue) {
        if (isUnset()) {
            return defaultValue;
        }

        try {
            return getValueClass();
        } catch (ClassNotFoundException e) {
            throw (IllegalConfigurationException)new IllegalConfigurationException("Class not found: " + text).initCause(e);
        }
    }

    /**
     * As get(Class), and the class must also be assignable to xface.
     */
    public <U> Class<? extends U> get(Class<U> xface, Class<? extends U> defaultValue) {
        if (isUnset()) {
            return defaultValue;
        }

        final Class<?> valueClass = get((Class<?>)null);

        if (!xface.isAssignableFrom(valueClass)) {
            throw new IllegalConfigurationException(valueClass.getName() + " is not a " + xface.getName());
        }

        return valueClass.asSubclass(xface);
    }

    public byte getByte() {
        return Byte.parseByte(text);
    }

    /**
     * The text must be exactly one character.
     */
    public char getChar() {
        if (text == null || text.length() != 1) {
            throw new IllegalConfigurationException("Not a single character: " + text);
        }

        return text.charAt(0);
    }

    public short getShort() {
        return Short.parseShort(text);
    }

    public int getInt() {
        return Integer.parseInt(text);
    }

    public long getLong() {
        return Long.parseLong(text);
    }

    public float getFloat() {
        return Float.parseFloat(text);
    }

    public double getDouble() {
        return Double.parseDouble(text);
    }

    /**
     * Only "true", in any case, is true.
     */
    public boolean getBoolean() {
        return Boolean.parseBoolean(text);
    }

    /**
     * Loads the named class through the thread's context class loader, or this class's loader.
     */
    public Class<?> getValueClass() throws ClassNotFoundException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (null == classLoader) {
            classLoader = Value.class.getClassLoader();
        }

        return Class.forName(text, true, classLoader);
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Value && Objects.equals(text, ((Value)object).text);
    }
}
