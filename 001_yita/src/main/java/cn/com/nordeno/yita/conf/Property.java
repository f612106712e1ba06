package cn.com.nordeno.yita.conf;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named configuration property holding an ordered list of values. The raw values are kept as
 * read or set; get and getAll return them with their {@code ${name}} variables replaced through
 * the property's VariableSubstitution. A property whose source is null was created or last changed
 * by the program rather than by a resource, and survives a reload (see isOverride).
 */
@InterfaceAudience.Public
public class Property {
    final String name;
    Object source;
    boolean finalized;
    CopyOnWriteArrayList<Value> values;
    protected VariableSubstitution variableSubstitution;

    /**
     * A null collection gives no values. Variables resolve through a DefaultSubstitutionProvider
     * until setVariableSubstitution replaces it.
     */
    public Property(String name, Object source, boolean finalized, Collection<? extends Value> values) {
        this.name = name;
        this.source = source;
        this.finalized = finalized;
        this.values = values == null ? new CopyOnWriteArrayList<Value>() : new CopyOnWriteArrayList<Value>(values);
        this.variableSubstitution = new VariableSubstitution(new DefaultSubstitutionProvider());
    }

    public String getName() {
        return name;
    }

    public boolean isFinal() {
        return finalized;
    }

    /**
     * True when no resource set the property last, so a reload keeps it.
     */
    public boolean isOverride() {
        return source == null;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int count() {
        return values.size();
    }

    /**
     * Returns the value at the index with its variables replaced, or null if there is none.
     */
    public Value get(int index) {
        final Value raw = getRaw(index);

        if (raw == null) {
            return null;
        }

        final String text = variableSubstitution.substitute(raw.get());
        return Objects.equals(text, raw.get()) ? raw : new Value(text);
    }

    /**
     * Returns the value at the index as stored, or null if there is none.
     */
    public Value getRaw(int index) {
        final List<Value> current = values;
        return index >= 0 && index < current.size() ? current.get(index) : null;
    }

    /**
     * Returns a new list of all values with their variables replaced.
     */
    public List<Value> getAll() {
        final List<Value> current = values;
        final ArrayList<Value> result = new ArrayList<>(current.size());

        for (final Value raw : current) {
            final String text = variableSubstitution.substitute(raw.get());
            result.add(Objects.equals(text, raw.get()) ? raw : new Value(text));
        }

        return result;
    }

    /**
     * Returns a read-only view of the values as stored.
     */
    public List<Value> getAllRaw() {
        return Collections.unmodifiableList(values);
    }

    /**
     * Replaces the values, each wrapped in a Value.
     */
    public <T> void set(Collection<T> newValues) {
        final ArrayList<Value> list = new ArrayList<>(newValues.size());

        for (final T value : newValues) {
            list.add(new Value(value));
        }

        values = new CopyOnWriteArrayList<>(list);
        source = null;
    }

    public void add(Collection<Value> newValues) {
        values.addAll(newValues);
        source = null;
    }

    public void addAbsent(Value value) {
        values.addIfAbsent(value);
        source = null;
    }

    /**
     * Returns the texts of this property's values, with variables replaced, for the variable of
     * the given name; a provider calls it on the property that has that name.
     */
    public List<? extends String> getSubstitutions(String property) {
        final List<Value> all = getAll();
        final ArrayList<String> result = new ArrayList<>(all.size());

        for (final Value value : all) {
            result.add(value.get());
        }

        return result;
    }

    public void setVariableSubstitution(VariableSubstitution provider) {
        variableSubstitution = provider;
    }

    /**
     * Equal when name, final flag and raw values are equal; the source is not compared.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Property)) {
            return false;
        }

        final Property other = (Property)object;
        return Objects.equals(name, other.name) && finalized == other.finalized && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, finalized, values);
    }
}
