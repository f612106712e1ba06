package cn.com.nordeno.yita.conf;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each {@code ${name}} in a text with the first substitution its provider gives for
 * {@code name}. A variable the provider does not know is left as written. A variable whose value
 * refers back to itself, directly or through others, is reported as IllegalConfigurationException.
 */
@InterfaceAudience.Public
public class VariableSubstitution {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^${}]+)\\}");

    /**
     * Names being resolved on this thread, to detect circular references.
     */
    private static final ThreadLocal<Set<String>> RESOLVING = ThreadLocal.withInitial(HashSet::new);

    private final DefaultSubstitutionProvider provider;

    public VariableSubstitution(DefaultSubstitutionProvider provider) {
        this.provider = provider;
    }

    /**
     * Returns the text with its variables replaced; null stays null.
     */
    public String substitute(String text) {
        if (text == null || !text.contains("${")) {
            return text;
        }

        final Matcher matcher = VARIABLE.matcher(text);
        final StringBuilder result = new StringBuilder(text.length());

        while (matcher.find()) {
            final String replacement = resolve(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement == null ? matcher.group() : replacement));
        }
        matcher.appendTail(result);

        return result.toString();
    }

    private String resolve(String name) {
        final Set<String> resolving = RESOLVING.get();

        if (!resolving.add(name)) {
            throw new IllegalConfigurationException("Circular reference to variable " + name);
        }

        try {
            final List<? extends String> substitutions = provider.getSubstitutions(name);
            return substitutions == null || substitutions.isEmpty() ? null : substitutions.get(0);
        } finally {
            resolving.remove(name);
        }
    }
}
