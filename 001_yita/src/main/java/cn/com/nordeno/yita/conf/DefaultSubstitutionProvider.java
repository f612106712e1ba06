package cn.com.nordeno.yita.conf;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.Collections;
import java.util.List;

/**
 * Supplies the texts a variable {@code ${name}} may be replaced with. The default looks the name up
 * as a Java system property, then as an environment variable. Subclasses may add other sources.
 */
@InterfaceAudience.Public
public class DefaultSubstitutionProvider {
    public DefaultSubstitutionProvider() {
    }

    /**
     * Returns the candidate texts for the variable, first one used, or an empty list when the name
     * is unknown.
     */
    public List<? extends String> getSubstitutions(String property) {
        String value = System.getProperty(property);

        if (value == null) {
            value = System.getenv(property);
        }

        return value == null ? Collections.<String>emptyList() : Collections.singletonList(value);
    }
}
