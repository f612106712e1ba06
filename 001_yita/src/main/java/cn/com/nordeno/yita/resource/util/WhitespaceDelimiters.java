/*
 * Byte constants for the five whitespace characters used as record delimiters, plus an array
 * holding all five.
 */
package cn.com.nordeno.yita.resource.util;

public class WhitespaceDelimiters {
    public static final byte newline = '\n';
    public static final byte carriage = '\r';
    public static final byte tab = '\t';
    public static final byte space = ' ';
    public static final byte feed = '\f';
    public static final byte[] delimiters = new byte[] { space, newline, tab, carriage, feed };
}
