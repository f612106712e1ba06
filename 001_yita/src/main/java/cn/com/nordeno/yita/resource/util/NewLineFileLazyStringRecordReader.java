/*
 * Lazy string reader variant that treats only line-feed, carriage-return and form-feed bytes as
 * delimiters, so tabs and spaces are not delimiters here.
 */
package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Splits files on newline (\n, \r, \f) boundaries.
 */
@InterfaceAudience.Public
public class NewLineFileLazyStringRecordReader extends WhitespaceFileLazyStringRecordReader {

    @Override
    protected boolean isDelimiter(byte c) {
        // Each byte is tested on its own, so both bytes of a \r\n pair match.
        if (c == WhitespaceDelimiters.newline) {
            return true;
        } else if (c == WhitespaceDelimiters.carriage) {
            return true;
        } else if (c == WhitespaceDelimiters.feed) {
            return true;
        }
        return false;
    }

}
