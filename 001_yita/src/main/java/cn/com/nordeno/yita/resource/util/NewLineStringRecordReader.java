/*
 * String reader variant that treats only line-feed, carriage-return and form-feed bytes as
 * delimiters, so tabs and spaces are not delimiters here.
 */
package cn.com.nordeno.yita.resource.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

/**
 * Splits strings on newline (\n, \r, \f) boundaries.
 */
@InterfaceAudience.Public
public class NewLineStringRecordReader extends WhitespaceStringRecordReader {

    @Override
    protected boolean isDelimiter(byte character) {
        // Each byte is tested on its own, so both bytes of a \r\n pair match.
        if (character == WhitespaceDelimiters.newline) {
            return true;
        } else if (character == WhitespaceDelimiters.carriage) {
            return true;
        } else if (character == WhitespaceDelimiters.feed) {
            return true;
        }
        return false;
    }

}
