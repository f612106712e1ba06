/*
 * Holds named, multi-valued configuration properties that are read lazily from XML resources and
 * can be changed in code. The constructors and addResource record resources: classpath names,
 * URLs, URIs, files or paths. The first read goes through getProperties, which parses the shared
 * default resources and then this instance's own, in order, into one map via the nested XML
 * helper. Each property element applies an action (set, set-if-unset, add, add-if-absent, unset)
 * to the values built up so far, and a final property makes later resources skip it. Adding a
 * default resource marks every live instance stale through a weak registry, so the typed getters,
 * setters, regex lookup, iteration, equality and XML export, which all use that map, see a reload
 * on their next call.
 */
package cn.com.nordeno.yita.conf;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * <p>
 * YITA provides an XML-based configuration system.
 * Properties are loaded lazily from the default resources ({@code yita-default.xml}, {@code yita-site.xml})
 * and from the resources added to a configuration, in order.
 * Each {@code <property>} element carries a {@code name} attribute, optional {@code final} and {@code action}
 * attributes and one or more {@code <value>} elements.
 * The {@code Configuration} class contains methods that let you manipulate and extract the configurations.
 * </p>
 */
@InterfaceAudience.Private
public class Configuration implements Cloneable, Iterable<Property> {
    /**
     * Classpath names of the two default resources. The static block registers them in this order,
     * so a non-final set in the site file replaces a value from the default file.
     */
    public static final String XML_DEFAULT_RESOURCE = "yita-default.xml";
    public static final String XML_DEFAULT_RESOURCE_SITE = "yita-site.xml";
    static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);
    /**
     * Default resource names shared by all instances. The copy-on-write set keeps insertion order,
     * which is the order getProperties parses them in, and lets a reload iterate it while another
     * thread adds a name.
     */
    static final CopyOnWriteArraySet<String> DEFAULT_RESOURCES = new CopyOnWriteArraySet<>();
    /**
     * Registry of live instances keyed by each one's instanceKey. Both the keys and the references
     * are weak, so an unreachable instance drops out. Every access shown holds the
     * Configuration.class lock.
     */
    static final WeakHashMap<Object, WeakReference<Configuration>> INSTANCES = new WeakHashMap<>();

    static {
        {
            // Runs once at class initialisation. No instance exists yet, so the stale-marking loop
            // in addDefaultResource finds nothing to mark.
            Configuration.addDefaultResource(XML_DEFAULT_RESOURCE);
            Configuration.addDefaultResource(XML_DEFAULT_RESOURCE_SITE);
        }
    }

    /**
     * Resources of this instance. They are parsed after the defaults, in list order and with
     * required set, so a missing one always throws; quiet mode only silences its warning.
     */
    private final ArrayList<Object> resources;
    /**
     * Parsed properties by name. getProperties fills this map, and the setters edit it in place
     * through getOrCreate and unset.
     */
    private final HashMap<String, Property> properties;
    /**
     * When false, getProperties skips DEFAULT_RESOURCES and reads only this instance's resources.
     */
    private boolean loadDefaults = true;
    /**
     * Quiet mode silences the warning for a missing required resource. It also turns a parse
     * IOException into a logged warning instead of a ConfigurationParserException.
     */
    private boolean quietMode = false;

    /**
     * Set when the resources changed and the properties have to be reloaded.
     */
    private boolean propertiesStale = true;

    /**
     * Key of this configuration in INSTANCES. hashCode and equals load and compare the properties,
     * so the configuration itself cannot be the key.
     */
    private final transient Object instanceKey = new Object();

    /**
     * Loads the default resources and has no resources of its own until addResource is called.
     */
    public Configuration() {
        this(true);
    }

    public Configuration(boolean loadDefaultResources, Object... resources) {
        // The varargs are wrapped in a fresh list and handed to the collection constructor, so
        // they too bypass the duplicate check.
        this(loadDefaultResources, new ArrayList<Object>(Arrays.asList(resources)));
    }

    /**
     * Resources are kept as given, including duplicates, without the check addResource applies. A
     * null collection gives none. Nothing is read until the first access.
     */
    public Configuration(boolean loadDefaultResources, Collection<?> resources) {
        this.loadDefaults = loadDefaultResources;
        this.resources = new ArrayList<>();
        this.properties = new HashMap<>();

        if (resources != null) {
            this.resources.addAll(resources);
        }

        // Registration takes the class lock because addDefaultResource, a static synchronized
        // method, walks INSTANCES under that same lock, and WeakHashMap is not thread-safe on its
        // own.
        synchronized (Configuration.class) {
            INSTANCES.put(instanceKey, new WeakReference<>(this));
        }
    }

    public Configuration(Configuration rhs) {
        // Locks rhs so that neither addResource nor a reload changes its list or map while they are
        // copied. HashMap.clone is shallow, so both configurations share the same Property
        // objects. Their substitutions still resolve against rhs, the instance that created them.
        synchronized (rhs) {
            this.resources = (ArrayList<Object>)rhs.resources.clone();
            this.loadDefaults = rhs.loadDefaults;
            this.properties = (HashMap<String, Property>)rhs.properties.clone();
            this.quietMode = rhs.quietMode;
            // Copying the stale flag keeps a pending reload pending. A clone of an already loaded
            // instance does not reparse until something marks it stale.
            this.propertiesStale = rhs.propertiesStale;
        }

        // The copy is registered under its own fresh instanceKey, so addDefaultResource marks it
        // stale independently of rhs.
        synchronized (Configuration.class) {
            INSTANCES.put(instanceKey, new WeakReference<>(this));
        }
    }

    /**
     * A name already present changes nothing. A new name is appended after the existing defaults
     * and every live instance is marked stale, so its next read reloads and the new file's set
     * entries replace earlier non-final defaults.
     */
    public static synchronized void addDefaultResource(final String resource) {
        if (!DEFAULT_RESOURCES.contains(resource)) {
            DEFAULT_RESOURCES.add(resource);

            for (final WeakReference<Configuration> reference : INSTANCES.values()) {
                final Configuration configuration = reference.get();
                if (configuration != null) {
                    configuration.propertiesStale = true;
                }
            }
        }
    }

    /**
     * For debugging: loads the given resources and prints the expanded properties to <code>System.out</code>.
     */
    public static void main(String[] args) {
        // Arguments are sorted into two lists. Names after -d go to the default resources; names
        // after -x, or before any switch, go to this instance's resources. For example, '-d a.xml
        // b.xml -x c.xml' gives defaults [a.xml, b.xml] and resources [c.xml].
        final ArrayList<String> defaultResourceNames = new ArrayList<>();
        final ArrayList<String> resourceNames = new ArrayList<>();

        boolean bDefaults = true;
        boolean bQuiet = false;
        {
            boolean bDefault = false;
            for (final String arg : args) {
                if (arg.equalsIgnoreCase("--help")
                        || arg.equalsIgnoreCase("-h")
                        || arg.equalsIgnoreCase("-?")) {
                    System.err.println("Usage: resources [-d default resources] [-x resources]");
                    System.err.println(" -!, --no-defaults Disable all default resources");
                    System.err.println(" -q, --quiet       Enable quiet mode");
                    // Help exits before anything is loaded.
                    System.exit(0);
                }

                if (arg.equalsIgnoreCase("--default") ||
                        arg.equalsIgnoreCase("-d")) {
                    bDefault = true;
                    continue;
                } else if (arg.equalsIgnoreCase("--regular") ||
                        arg.equalsIgnoreCase("-x")) {
                    bDefault = false;
                    continue;
                } else if (arg.equalsIgnoreCase("--no-defaults") ||
                        arg.equalsIgnoreCase("-!")) {
                    bDefaults = false;
                    continue;
                } else if (arg.equalsIgnoreCase("--quiet") ||
                        arg.equalsIgnoreCase("-q")) {
                    bQuiet = true;
                    continue;
                }

                if (bDefault) {
                    defaultResourceNames.add(arg);
                } else {
                    resourceNames.add(arg);
                }
            }
        }

        try {
            // Nothing is read yet, so the extra defaults, resources and quiet mode set below all
            // take effect on the first iteration, which triggers the load.
            final Configuration configuration = new Configuration(bDefaults);
            for (final String name : defaultResourceNames) {
                Configuration.addDefaultResource(name);
            }
            for (final String name : resourceNames) {
                configuration.addResource(name);
            }
            configuration.setQuietMode(bQuiet);

            System.out.println("[Expanded Properties]");
            // The for-each goes through iterator(), which calls getProperties and so performs the
            // load. A load failure lands in the catch below.
            for (final Property property : configuration) {
                System.out.println("Property: " + property.getName());

                for (final Value value : property.getAll()) {
                    System.out.println(" -- " + value.toString());
                }

                System.out.println();
            }
        } catch (Exception e) {
            System.err.println("Caught Exception: " + e);
            e.printStackTrace(System.err);
        }
    }

    public boolean isQuietMode() {
        return quietMode;
    }

    /**
     * Quiet mode is only consulted while resources are parsed, so it affects the next load, not
     * properties already in the map.
     */
    public void setQuietMode(boolean quietMode) {
        this.quietMode = quietMode;
    }

    /**
     * Duplicates are found with equals, so the same name or URL added twice is read once. A new
     * resource marks this instance stale, so the next read rebuilds the whole map rather than
     * appending just the new file.
     */
    public synchronized void addResource(Object resource) {
        if (!resources.contains(resource)) {
            resources.add(resource);
            propertiesStale = true;
        }
    }

    /**
     * True for any stored property, including one left empty by an unset action or by a set with
     * no values.
     */
    public boolean contains(String parameter) {
        return get(parameter) != null;
    }

    /**
     * A missing name gets an empty, non-final ConfiguredProperty with no source, stored at once so
     * later calls share it. The lock is this instance's, the same one getProperties holds, so a
     * reload cannot slip in between the lookup and the put.
     */
    public synchronized Property getOrCreate(String parameter) {
        Property property = getProperties().get(parameter);

        if (property == null) {
            property = new ConfiguredProperty(parameter, null, false);
            getProperties().put(parameter, property);
        }

        return property;
    }

    /**
     * Each lookup goes through getProperties, so the first call after a change of resources pays
     * for the reload.
     */
    public Property get(String parameter) {
        return getProperties().get(parameter);
    }

    @Override
    public Iterator<Property> iterator() {
        // Wraps the value iterator of the property map. getProperties runs once, when the iterator
        // is created, so the iterator walks the properties loaded at that point, in HashMap order.
        return new Iterator() {
            final Iterator<Property> valueIterator = getProperties().values().iterator();

            @Override
            public boolean hasNext() {
                return valueIterator.hasNext();
            }

            public Property nextProperty() {
                return valueIterator.next();
            }

            @Override
            public void remove() {
                // Removal is refused here; unset deletes a property and respects final.
                throw new UnsupportedOperationException();
            }

            @Override
            public Object next() {
                return nextProperty();
            }
        };
    }

    /**
     * Synchronised on this instance, the same lock as addResource, getOrCreate and the copy
     * constructor's lock on rhs. A reload therefore never runs while the list or map is being
     * changed or copied.
     */
    private synchronized final HashMap<String, Property> getProperties() {
        if (propertiesStale) {
            // Drops every property whose isOverride is false, so values from resources are rebuilt
            // from scratch. Properties reporting true stay, and the resources below apply their
            // actions on top of them.
            for (final Iterator iterator = properties.entrySet().iterator(); iterator.hasNext();) {
                final Map.Entry<String, Property> propertyEntry = (Map.Entry<String, Property>)iterator.next();
                final Property property = propertyEntry.getValue();

                if (!property.isOverride()) {
                    iterator.remove();
                }
            }

            // Classpath names are resolved through the thread's context class loader, falling back
            // to this class's loader when none is set.
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (null == classLoader) {
                classLoader = Configuration.class.getClassLoader();
            }

            if (loadDefaults) {
                for (final String resource : DEFAULT_RESOURCES) {
                    // Defaults are not required: one that cannot be found is skipped silently.
                    ConfigurationXml.loadResource(this, classLoader, resource, false);
                }
            }

            for (final Object resource : resources) {
                // This instance's resources are read after the defaults and with required true.
                // They can therefore override non-final defaults, and a missing one throws.
                ConfigurationXml.loadResource(this, classLoader, resource, true);
            }

            // Cleared only after every resource has loaded. If a load throws, the flag stays set
            // and the next read retries the whole reload.
            propertiesStale = false;
        }

        return properties;
    }

    /**
     * Returns null when the property does not exist. An existing but empty property is passed on
     * to get(0) rather than treated as missing.
     */
    public Value getValue(String parameter) {
        final Property property = get(parameter);
        return property == null ? null : property.get(0);
    }

    /**
     * Unlike the one-argument form, an empty property also yields a Value wrapping defaultValue,
     * so get(0) is never called on an empty property.
     */
    public <T> Value getValue(String parameter, T defaultValue) {
        final Property property = get(parameter);
        return property == null || property.isEmpty() ? new Value(defaultValue) : property.get(0);
    }

    public String getString(String parameter) {
        final Value value = getValue(parameter);
        return value == null ? null : value.get();
    }

    /**
     * The default is returned when the property is missing. For an existing value,
     * Value.get(defaultValue) makes the choice.
     */
    public String getString(String parameter, String defaultValue) {
        final Value value = getValue(parameter);
        return value == null ? defaultValue : value.get(defaultValue);
    }

    /**
     * The getters without a default throw NoSuchElementException naming the parameter when the
     * property is missing. The matching Value method converts a present value.
     */
    public byte getByte(String parameter) {
        final Value value = getValue(parameter);
        if (value == null) {
            throw new NoSuchElementException(parameter);
        }
        return value.getByte();
    }

    /**
     * The getters that take a default never throw for a missing property. They return defaultValue
     * directly and otherwise delegate to the Value overload for that type.
     */
    public byte getByte(String parameter, byte defaultValue) {
        final Value value = getValue(parameter);
        return value == null ? defaultValue : value.get(defaultValue);
    }

    public char getChar(String parameter) {
        final Value value = getValue(parameter);
        if (value == null) {
            throw new NoSuchElementException(parameter);
        }
        return value.getChar();
    }

    public char getChar(String parameter, char defaultValue) {
        final Value value = getValue(parameter);
        return value == null ? defaultValue : value.get(defaultValue);
    }

    public int getInt(String parameter) {
        final Value value = getValue(parameter);
        if (value == null) {
            throw new NoSuchElementException(parameter);
        }
        return value.getInt();
    }

    public int getInt(String parameter, int defaultValue) {
        final Value value = getValue(parameter);
        return value == null ? defaultValue : value.get(defaultValue);
    }

    public short getShort(String parameter) {
        final Value value = getValue(parameter);
        if (value == null) {
            throw new NoSuchElementException(parameter);
        }
        return value.getShort();
    }

    public short getShort(String parameter, short defaultValue) {
        final Value value = getValue(parameter);
        return value == null ? defaultValue : value.get(defaultValue);
    }

    public long getLong(String parameter) {
        final Value value = getValue(parameter);
        if (value == null) {
            throw new NoSuchElementException(parameter);
        }
        return value.getLong();
    }

    public long getLong(String parameter, long defaultValue) {
        final Value value = getValue(parameter);
        return value == null ? defaultValue : value.get(defaultValue);
    }

    public float getFloat(String parameter) {
        final Value value = getValue(parameter);
        if (value == null) {
            throw new NoSuchElementException(parameter);
        }
        return value.getFloat();
    }

    public float getFloat(String parameter, float defaultValue) {
        final Value value = getValue(parameter);
        return value == null ? defaultValue : value.get(defaultValue);
    }

    public double getDouble(String parameter) {
        final Value value = getValue(parameter);
        if (value == null) {
            throw new NoSuchElementException(parameter);
        }
        return value.getDouble();
    }

    public double getDouble(String parameter, double defaultValue) {
        final Value value = getValue(parameter);
        return value == null ? defaultValue : value.get(defaultValue);
    }

    public boolean getBoolean(String parameter) {
        final Value value = getValue(parameter);
        if (value == null) {
            throw new NoSuchElementException(parameter);
        }
        return value.getBoolean();
    }

    public boolean getBoolean(String parameter, boolean defaultValue) {
        final Value value = getValue(parameter);
        return value == null ? defaultValue : value.get(defaultValue);
    }

    /**
     * Throws NoSuchElementException for a missing property. Resolving the class, and any
     * ClassNotFoundException, comes from Value.getValueClass.
     */
    public Class<?> getClass(String parameter) throws ClassNotFoundException {
        final Value value = getValue(parameter);
        if (value == null) {
            throw new NoSuchElementException(parameter);
        }
        return value.getValueClass();
    }

    public Class<?> getClass(String parameter, Class<?> defaultValue) {
        final Value value = getValue(parameter);
        return value == null ? defaultValue : value.get(defaultValue);
    }

    /**
     * A missing property returns defaultValue unchanged; otherwise both xface and defaultValue are
     * passed to Value.get.
     */
    public <U> Class<? extends U> getClass(String parameter, Class<U> xface, Class<? extends U> defaultValue) {
        final Value value = getValue(parameter);
        return value == null ? defaultValue : value.get(xface, defaultValue);
    }

    /**
     * A missing property gives an empty immutable list, while getRawValues below gives null for
     * the same case.
     */
    public List<Value> getValues(String parameter) {
        final Property property = get(parameter);
        return property == null ? Collections.<Value>emptyList() : property.getAll();
    }

    public Value getRawValue(String parameter) {
        final Property property = get(parameter);
        return property == null ? null : property.getRaw(0);
    }

    public <T> Value getRawValue(String parameter, T defaultValue) {
        final Property property = get(parameter);
        // Same missing-or-empty rule as getValue with a default, but the value is read through
        // getRaw.
        return property == null || property.isEmpty() ? new Value(defaultValue) : property.getRaw(0);
    }

    public Collection<Value> getRawValues(String parameter) {
        final Property property = get(parameter);
        // Returns null, not an empty collection, when the property is missing.
        return property == null ? null : property.getAllRaw();
    }

    /**
     * Get all properties whose names contain a match of the given regular expression.
     */
    public Collection<Property> getMatchingRegex(String regularExpression) {
        final ArrayList<Property> result = new ArrayList<>();
        // The pattern is compiled on every call; the Pattern overload below takes a pre-compiled
        // one.
        final java.util.regex.Pattern p = java.util.regex.Pattern.compile(regularExpression);

        // Iterating this configuration triggers a load if it is stale.
        for (final Property property : this) {
            final java.util.regex.Matcher m = p.matcher(property.getName());

            // find, not matches, is used, so the pattern only has to occur somewhere in the name:
            // 'port' selects both 'port' and 'server.port'.
            if (m.find()) {
                result.add(property);
            }
        }

        return result;
    }

    public Collection<Property> getMatchingRegex(java.util.regex.Pattern pattern) {
        final ArrayList<Property> result = new ArrayList<>();

        for (final Property property : this) {
            final java.util.regex.Matcher m = pattern.matcher(property.getName());

            if (m.find()) {
                result.add(property);
            }
        }

        return result;
    }

    /**
     * getOrCreate runs first, so a null or empty collection still leaves an existing or newly
     * created empty property and returns true. A final property returns false and keeps its
     * values.
     */
    public <T> boolean set(final String parameter, final Collection<T> values) {
        final Property property = getOrCreate(parameter);

        if (property.isFinal()) {
            return false;
        }

        if (values != null && !values.isEmpty()) {
            property.set(values);
        }

        return true;
    }

    public <T> boolean set(final String parameter, final T value) {
        // A single value is wrapped in a one-element list. That list is never empty, so the
        // property's values are always replaced unless it is final.
        return set(parameter, Arrays.asList(value));
    }

    /**
     * Null or empty input returns true at once without creating the property. Otherwise each raw
     * object is wrapped in a new Value and appended in one call.
     */
    public <T> boolean add(final String parameter, final Collection<T> values) {
        if (values == null || values.isEmpty()) {
            return true;
        }

        final Property property = getOrCreate(parameter);

        if (property.isFinal()) {
            return false;
        }

        final ArrayList<Value> newValues = new ArrayList<>(values.size());
        for (final T value : values) {
            newValues.add(new Value(value));
        }

        property.add(newValues);
        return true;
    }

    public <T> boolean add(final String parameter, final T value) {
        return add(parameter, Arrays.asList(value));
    }

    /**
     * Any existing property, even an empty one, makes this return false. No final check is needed
     * because a missing property cannot be final. Empty input returns true without creating
     * anything.
     */
    public <T> boolean setIfUnset(final String parameter, final Collection<T> values) {
        if (get(parameter) != null) {
            return false;
        }

        if (values != null && !values.isEmpty()) {
            getOrCreate(parameter).set(values);
        }

        return true;
    }

    public <T> boolean setIfUnset(final String parameter, final T value) {
        return setIfUnset(parameter, Arrays.asList(value));
    }

    /**
     * Null or empty input returns true without creating the property. Otherwise each value is
     * wrapped and passed to addAbsent separately, which decides per value whether to append it.
     */
    public <T> boolean addIfAbsent(final String parameter, final Collection<T> values) {
        if (values == null || values.isEmpty()) {
            return true;
        }

        final Property property = getOrCreate(parameter);

        if (property.isFinal()) {
            return false;
        }

        for (final T value : values) {
            property.addAbsent(new Value(value));
        }

        return true;
    }

    public <T> boolean addIfAbsent(final String parameter, final T value) {
        return addIfAbsent(parameter, Arrays.asList(value));
    }

    /**
     * Removes the whole property, unlike the unset action in a resource, which only empties or
     * trims its values. A final or missing property returns false. The removal lasts only until
     * the next reload reparses the resources.
     */
    public boolean unset(final String parameter) {
        final Property property = get(parameter);

        if (property == null || property.isFinal()) {
            return false;
        }

        getProperties().remove(parameter);
        return true;
    }

    /**
     * Built from the loaded map, so a stale configuration loads first.
     */
    public Document asXmlDocument() throws IOException {
        return ConfigurationXml.toXmlDocument(this);
    }

    /**
     * An identity Transformer serialises the DOM unchanged to writer, and a TransformerException
     * is wrapped in an IOException.
     */
    public void write(final Writer writer) throws IOException {
        final Document doc = asXmlDocument();

        try {
            final DOMSource domSource = new DOMSource(doc);
            final StreamResult streamResult = new StreamResult(writer);
            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
            final Transformer transformer = transformerFactory.newTransformer();

            transformer.transform(domSource, streamResult);
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    public void write(OutputStream writer) throws IOException {
        // The encoding is fixed at UTF-8 rather than the platform default.
        write(new OutputStreamWriter(writer, StandardCharsets.UTF_8));
    }

    @Override
    public Configuration clone() {
        // Uses the copy constructor rather than super.clone, so the list and map are copied under
        // this instance's lock and the copy is registered in INSTANCES.
        return new Configuration(this);
    }

    @Override
    public int hashCode() {
        // hashCode and equals both force a load and compare the property maps, so two instances
        // loaded from different resources are equal when their properties are equal.
        return getProperties().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof Configuration)) {
            return false;
        }

        // Each side's getProperties takes that instance's lock in turn, never both at once.
        return getProperties().equals(((Configuration)object).getProperties());
    }

    /**
     * Property tied to the configuration that created it. It resolves substitutions through that
     * configuration's SelfSubstitutions, and that resolver cannot be replaced.
     */
    public final class ConfiguredProperty extends Property {
        private ConfiguredProperty(String name, Object source, boolean finalized) {
            this(name, source, finalized, null);
        }

        private ConfiguredProperty(String name, Object source, boolean finalized, Collection<? extends Value> values) {
            super(name, source, finalized, values);

            // The inner-class instance captures the enclosing configuration, so substitution
            // lookups go to that configuration's map.
            variableSubstitution = new VariableSubstitution(new SelfSubstitutions());
        }

        @Override
        public final void setVariableSubstitution(VariableSubstitution provider) {
            // Refused so that the binding made in the constructor stays in place.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Answers substitution lookups from the enclosing configuration. A known property supplies its
     * own substitutions, and any other name falls back to the default provider.
     */
    public final class SelfSubstitutions extends DefaultSubstitutionProvider {
        @Override
        public final List<? extends String> getSubstitutions(String property) {
            // Goes through getProperties, so a stale configuration reloads before answering.
            final Property self = getProperties().get(property);

            if (self != null) {
                return self.getSubstitutions(property);
            } else {
                return super.getSubstitutions(property);
            }
        }
    }

    /**
     * Action applied to a property's values when it is read from a resource.
     */
    public static enum PropertyAction {
        /**
         * The string in each constant is the text that parseAction matches, ignoring case, against
         * a property element's action attribute.
         */
        SET("set"),
        SETABSENT("set-if-unset"),
        ADD("add"),
        ADDABSENT("add-if-absent"),
        UNSET("unset");

        final String attributeValue;

        private PropertyAction(final String attributeValue) {
            this.attributeValue = attributeValue;
        }

        /**
         * Used when the action attribute is missing or empty.
         */
        static PropertyAction getDefault() {
            return PropertyAction.SET;
        }

        String getAttributeValue() {
            return attributeValue;
        }
    }

    /**
     * Stateless helpers that read resources into a configuration's map and write the map back as a
     * DOM document.
     */
    private static class ConfigurationXml {
        static final Logger LOG = LoggerFactory.getLogger(ConfigurationXml.class);

        static Document toXmlDocument(final Configuration config) throws IOException {
            // Reads through getProperties, so a stale configuration loads first.
            final HashMap<String, Property> properties = config.getProperties();
            Document doc = null;

            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch (ParserConfigurationException pe) {
                throw new IOException(pe);
            }

            final Element conf = doc.createElement("configuration");
            doc.appendChild(conf);
            // Newline text nodes before and after each property element keep one property per line
            // in the serialised output.
            conf.appendChild(doc.createTextNode("\n"));

            for (final Map.Entry<String, Property> propertyEntry : properties.entrySet()) {
                final Property property = propertyEntry.getValue();
                final Element propNode = doc.createElement("property");

                if (property.source != null) {
                    // When a source is set, it becomes a comment inside the property element.
                    // Properties created in code through getOrCreate have none.
                    propNode.appendChild(doc.createComment("Loaded from " + property.source));
                }

                propNode.setAttribute("name", property.name);

                if (property.isFinal()) {
                    // final is written only when true, and no action attribute is written, so
                    // reading the output back applies the default set action.
                    propNode.setAttribute("final", Boolean.TRUE.toString());
                }

                // Raw values are written, one value element each.
                for (final Value value : property.getAllRaw()) {
                    final Element valueNode = doc.createElement("value");
                    valueNode.appendChild(doc.createTextNode(value.toString()));
                    propNode.appendChild(valueNode);
                }

                conf.appendChild(propNode);
                conf.appendChild(doc.createTextNode("\n"));
            }

            return doc;
        }

        /**
         * A missing resource is ignored when optional; when required, it is logged unless quiet
         * and rethrown. Any other IOException is always logged and is rethrown as
         * ConfigurationParserException unless quiet, in which case the resource is skipped.
         */
        static void loadResource(final Configuration configuration,
                                 final ClassLoader classLoader,
                                 final Object resource,
                                 final boolean required) {
            try {
                // Parses straight into the configuration's own map. This is only reached from
                // getProperties, directly or through imports, which already holds the instance
                // lock.
                parseResource(configuration, classLoader, configuration.properties, resource, required);
            } catch (final ResourceNotFoundException e) {
                if (required) {
                    if (!configuration.quietMode && LOG.isWarnEnabled()) {
                        LOG.warn("Error parsing {}: {}", resource, e);
                    }

                    throw e;
                }
            } catch (final IOException e) {
                LOG.warn("Error parsing {}: {}", resource, e);

                if (!configuration.quietMode) {
                    throw new ConfigurationParserException(e);
                }
            }
        }

        static void parseResource(final Configuration configuration,
                                  final ClassLoader classLoader,
                                  final HashMap<String, Property> properties,
                                  final Object resource,
                                  final boolean required) throws IOException {
            final Element rootElement = loadRootElement(classLoader, resource, required);

            if (rootElement == null) {
                return;
            }

            final NodeList propertyNodes = rootElement.getChildNodes();
            final int nPropertyNodes = propertyNodes.getLength();

            // Only direct element children of the root are handled; elements other than import and
            // property are ignored.
            for (int iNode = 0; iNode < nPropertyNodes; ++iNode) {
                if (propertyNodes.item(iNode) instanceof Element) {
                    final Element element = (Element)propertyNodes.item(iNode);

                    if ("import".equals(element.getTagName())) {
                        // The import target is the trimmed text of the first child node. An empty
                        // or missing name skips the import.
                        final String resourceName = element.hasChildNodes() ? ((Text)element.getFirstChild()).getData().trim() : null;

                        if (resourceName == null || resourceName.isEmpty()) {
                            continue;
                        }

                        // Without a required attribute, an import inherits the parent's flag.
                        // Imports in default resources are therefore optional, and imports in this
                        // instance's resources are required, unless stated otherwise.
                        final boolean importRequired = parseBooleanAttribute(element, "required", required);

                        LOG.trace("Parsing {}: importing: '{}' (required: {})",
                                new Object[]{
                                        resource,
                                        resourceName,
                                        importRequired
                                });

                        // Imports load recursively at this point, so their properties are applied
                        // before the elements that follow the import in this file.
                        loadResource(configuration, classLoader, resourceName, importRequired);
                    } else if ("property".equals(element.getTagName())) {
                        // getAttribute gives an empty string for a missing attribute, so unnamed
                        // properties are skipped.
                        final String propertyName = element.getAttribute("name");

                        if (propertyName == null || propertyName.isEmpty()) {
                            LOG.trace("Parsing {}: skipping property: no name given", resource);
                            continue;
                        }

                        Property property = properties.get(propertyName);
                        // A property made final by an earlier resource ignores every later element
                        // for it, whatever that element's action.
                        if (property != null && property.finalized) {
                            LOG.trace("Parsing {}: skipping property {}: finalized in {}",
                                    new Object[]{
                                            resource,
                                            propertyName,
                                            property.source
                                    });
                            continue;
                        }

                        // A final attribute other than true, ignoring case, counts as false. An
                        // unrecognised action skips the element below.
                        final boolean isFinal = parseBooleanAttribute(element, "final", false);
                        final PropertyAction action = parseAction(element);

                        if (action == null) {
                            LOG.trace("Parsing {}: skipping property {}: unrecognized action", resource, propertyName);
                            continue;
                        }

                        LOG.trace("Parsing {}: processing property: {} action: {}",
                                new Object[]{
                                        resource,
                                        propertyName,
                                        action
                                });

                        // getElementsByTagName searches all descendants, not only direct children.
                        final NodeList valueNodes = element.getElementsByTagName("value");
                        ArrayList<Value> propertyValues = null;

                        // Two forms are accepted. Value elements, or no child nodes at all, give a
                        // list of value texts, dropping any value element without content.
                        // Otherwise the first child's trimmed text is the single value, as in a
                        // property element holding just 1.
                        if (valueNodes.getLength() > 0 || element.getChildNodes().getLength() <= 0) {
                            propertyValues = new ArrayList<>(valueNodes.getLength());
                            for (int iValue = 0, nValues = valueNodes.getLength(); iValue < nValues; ++iValue) {
                                assert valueNodes.item(iValue) instanceof Element;
                                final Element valueElement = (Element)valueNodes.item(iValue);

                                if (valueElement.hasChildNodes()) {
                                    propertyValues.add(new Value(((Text)valueElement.getFirstChild()).getData().trim()));
                                }
                            }
                        } else {
                            propertyValues = new ArrayList<>(1);
                            propertyValues.add(new Value(((Text)element.getFirstChild()).getData().trim()));
                        }

                        // A new property takes this resource as its source and this element's
                        // final flag. The flag is also applied below to existing properties.
                        final boolean isNewProperty = property == null;
                        if (isNewProperty) {
                            properties.put(propertyName,
                                    property = configuration.new ConfiguredProperty(propertyName, resource, isFinal));
                        }

                        // unset with no values empties the property but keeps it in the map. With
                        // values it removes only the equal ones, e.g. [a, b, c] minus [b] gives
                        // [a, c].
                        if (PropertyAction.UNSET.equals(action)) {
                            if (propertyValues == null || propertyValues.isEmpty()) {
                                property.values.clear();
                            } else {
                                property.values.removeAll(propertyValues);
                            }
                        } else {
                            // For a property already holding [1] and an element with [2]: set
                            // gives [2]; set-if-unset leaves [1], since it only fills a property
                            // created by this element; add gives [1, 2]; add-if-absent appends
                            // only values not already present.
                            switch (action) {
                                case SET:
                                    // set replaces the list object instead of clearing it, so an
                                    // empty value list leaves the property present but empty.
                                    property.values = new CopyOnWriteArrayList<>(propertyValues);
                                    break;
                                case SETABSENT:
                                    if (isNewProperty) {
                                        property.values.addAll(propertyValues);
                                    }
                                    break;
                                case ADD:
                                    property.values.addAll(propertyValues);
                                    break;
                                case ADDABSENT:
                                    property.values.addAllAbsent(propertyValues);
                                    break;
                                default:
                                    throw new IllegalStateException("Unhandled action " + action);
                            }
                        }

                        // Finalising after the action lets one element both set values and lock
                        // them; every later resource then skips this property.
                        if (isFinal) {
                            property.finalized = true;
                        }

                        // The source is updated for every action, including set-if-unset on an
                        // existing property that changed nothing.
                        property.source = resource;
                    }
                }
            }
        }

        /**
         * Parses the given resource and returns its root {@code configuration} element.
         */
        static final Element loadRootElement(final ClassLoader classLoader, final Object resource, boolean required) throws IOException {
            Document document = null;

            try {
                final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                // Comments are dropped at parse time, so they never appear as child nodes of a
                // property.
                builderFactory.setIgnoringComments(true);
                builderFactory.setNamespaceAware(true);
                // External entities stay unresolved; imports go through XInclude and <import>.
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                try {
                    // XInclude is switched on where the parser supports it. Otherwise parsing goes
                    // on without it, and the failure is only traced.
                    builderFactory.setXIncludeAware(true);
                } catch (UnsupportedOperationException e) {
                    LOG.trace("Failure: setXIncludeAware(true)", e);
                }

                final DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();

                if (resource instanceof String) {
                    // A String is a classpath name. When the loader cannot find it, document stays
                    // null and ResourceNotFoundException is thrown below.
                    final URL resourceURL = classLoader.getResource((String)resource);

                    if (resourceURL != null) {
                        LOG.trace("{}: loading YITA configuration...", resourceURL);

                        document = documentBuilder.parse(resourceURL.toString());
                    }
                } else if (resource instanceof URL) {
                    final URL resourceURL = (URL)resource;

                    if (resourceURL != null) {
                        LOG.trace("{}: loading YITA configuration...", resourceURL);

                        document = documentBuilder.parse(resourceURL.toString());
                    }
                } else if (resource instanceof URI) {
                    final URI resourceURI = (URI)resource;

                    if (resourceURI != null) {
                        LOG.trace("{}: loading YITA configuration...", resourceURI);

                        document = documentBuilder.parse(resourceURI.toString());
                    }
                } else if (resource instanceof File) {
                    final File resourceFile = (File)resource;

                    // A File that does not exist counts as not found, like an unknown classpath
                    // name.
                    if (resourceFile.exists()) {
                        // :NOTE: DocumentBuilder.parse does not close the input stream.
                        final InputStream is = new BufferedInputStream(new FileInputStream(resourceFile));

                        try {
                            LOG.trace("{}: loading YITA configuration...", resourceFile);

                            document = documentBuilder.parse(is);
                        } finally {
                            is.close();
                        }
                    }
                } else if (resource instanceof Path) {
                    final Path resourceFilePath = (Path)resource;
                    // :NOTE: DocumentBuilder.parse does not close the inputstream.
                    final InputStream is = Files.newInputStream(resourceFilePath);

                    try {
                        LOG.trace("{}: loading YITA configuration...", resourceFilePath);

                        document = documentBuilder.parse(is);
                    } finally {
                        is.close();
                    }
                }

            } catch (final ParserConfigurationException e) {
                // Parser setup and XML syntax errors are reported as ConfigurationParserException.
                throw new ConfigurationParserException(e);
            } catch (final SAXException e) {
                throw new ConfigurationParserException(e);
            }

            // No document means the resource was not found or is of a type not handled above, such
            // as an Integer.
            if (document == null) {
                throw new ResourceNotFoundException("Unable to locate resource " + resource);
            }

            final Element rootElement = document.getDocumentElement();

            // Any root element not named configuration rejects the whole resource.
            if (!"configuration".equals(rootElement.getTagName())) {
                throw new ConfigurationParserException("Illegal root element type " + rootElement.getTagName());
            }

            return rootElement;
        }

        /**
         * An empty or missing attribute means set. Otherwise the text is compared, ignoring case,
         * with each action's attribute value, so 'Add-If-Absent' gives ADDABSENT. Unknown text
         * gives null, which makes the caller skip the property.
         */
        static PropertyAction parseAction(final Element propertyElement) {
            final String result = propertyElement.getAttribute("action");

            if (!result.isEmpty()) {
                for (final PropertyAction action : PropertyAction.values()) {
                    if (action.getAttributeValue().equalsIgnoreCase(result)) {
                        return action;
                    }
                }

                return null;
            }

            return PropertyAction.getDefault();
        }

        /**
         * Only an empty or missing attribute yields the default. 'TRUE' gives true, and any other
         * text, such as 'yes' or '1', gives false.
         */
        static boolean parseBooleanAttribute(final Element propertyElement, final String attributeName, final boolean defaultValue) {
            final String result = propertyElement.getAttribute(attributeName);

            if (result != null && !result.isEmpty()) {
                if (result.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    return true;
                }
                return false;
            }

            return defaultValue;
        }
    }
}
