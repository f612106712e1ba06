/*
 * Reads Yita service configuration entries from jar resources and reports provider classes to a
 * LoadListener. loadClasses and loadRequiredClasses each parse one "class=" or "package=" entry
 * file through parseEntries. Named classes are reported to the listener immediately, while named
 * packages are only recorded, together with the jar that named them. A later call to loadPackages
 * scans those jars and reports the classes in the recorded packages, so it must come after the
 * load calls whose packages it should cover. The two package maps and the jar set are shared by
 * all calls on one instance.
 */
package cn.com.nordeno.yita.spi;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.spi.exceptions.ProviderRegistrationException;
import cn.com.nordeno.yita.spi.exceptions.ServiceConfigurationException;
import cn.com.nordeno.yita.spi.exceptions.UnresolvedServiceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class YitaServiceConfiguration
{
	public static final String COMMENT = "#";
	public static final String DELIM = "=";
	public static final String PACKAGE = "package";
	public static final String CLASS = "class";
    public static final String SERVICE_PROVIDERS = "META-INF/yita/services";
	public static final String REQUIRED_SERVICES = "META-INF/yita/required-services";
    
    static final Logger logger = LoggerFactory.getLogger(YitaServiceConfiguration.class);
    
    /**
     * Maps each package name to the origin of the entry that named it; if a later entry names the
     * same package, its origin replaces the earlier one.
     */
    private final Map<String,String> providerPackages = new HashMap<>();
    private final Map<String,String> requiredPackages = new HashMap<>();
	/**
	 * Holds the jar files that named at least one package; loadPackages scans only these.
	 */
	private final Set<URL> jarUrls = new HashSet<>();
    
    /**
     * accept receives concrete provider classes, while require receives required classes, whether
     * or not they are concrete.
     */
    public static interface LoadListener
    {
    	void accept(Class<? extends YitaServiceProvider> providerClass, String source);
    	
    	void require(Class<? extends YitaServiceProvider> providerClass, String source);
    }
    
    public static final class IllegalProviderClassException extends ServiceConfigurationException {}
    public static final class ListenerAcceptException extends ServiceConfigurationException {}
    
    public void loadClasses(URL configUrl, LoadListener listener)
    	throws ProviderRegistrationException, UnresolvedServiceException
    {
    	// A configuration that is not inside a jar, such as one in a plain directory, is skipped
    	// with only a trace log.
    	if (!configUrl.getProtocol().equals("jar"))
    	{
    		logger.trace("'{}' is not a jar: skipping.", configUrl);
    		return;
    	}
    	
		try {
			JarURLConnection jarUrlConnection = (JarURLConnection) configUrl.openConnection();
			URL jarFileUrl = jarUrlConnection.getJarFileURL();
			
			try (JarFile jarFile = jarUrlConnection.getJarFile()) {
				
				loadEntry(jarFile, jarUrlConnection.getJarEntry(), configUrl, new EntryHandler()
				{
					@Override
					public void handleClass(String specification, String origin)
						throws ServiceConfigurationException
					{
						try {
							Class<?> providerClass = Class.forName(specification);
							
							if (!YitaServiceProvider.class.isAssignableFrom(providerClass))
							{
								logger.warn("{}: invalid provider: {} does not extend {}", origin, providerClass, YitaServiceProvider.class);
								return;
							}
							
							int modifiers = providerClass.getModifiers();
							
							if (Modifier.isAbstract(modifiers) || Modifier.isInterface(modifiers))
							{
								logger.warn("{}: invalid provider: {} is not concrete", origin, providerClass);
								return;
							}
							
							// The asSubclass cast cannot fail here, because the assignability
							// check above has already passed.
							listener.accept(providerClass.asSubclass(YitaServiceProvider.class), origin);
							
						} catch (ClassNotFoundException e) {
							// A missing class only logs a warning, so the rest of the entries are
							// still processed.
							logger.warn("{}: invalid provider '{}': {}", origin, specification, e.getMessage());
						}
					}
					
					@Override
					public void handlePackage(String specification, String origin)
						throws ServiceConfigurationException
					{
						// Records the whole jar file rather than the entry URL, so the later
						// package scan covers every class in that jar.
						jarUrls.add(jarFileUrl);
						providerPackages.put(specification, origin);
					}
				});
			}
			catch (ServiceConfigurationException e)
			{
				throw new ProviderRegistrationException(e);
			}
		}
		catch (IOException e)
		{
			// An unreadable configuration is logged and swallowed, so the caller moves on to its
			// next URL.
			logger.debug("Unable to open {}: {}", configUrl, e.getMessage());
		}
    }
    
    public void loadRequiredClasses(URL configUrl, LoadListener listener)
    	throws ProviderRegistrationException, UnresolvedServiceException
    {
    	if (!configUrl.getProtocol().equals("jar"))
    	{
    		logger.trace("'{}' is not a jar: skipping.", configUrl);
    		return;
    	}
    	
		try {
			JarURLConnection jarUrlConnection = (JarURLConnection) configUrl.openConnection();
			URL jarFileUrl = jarUrlConnection.getJarFileURL();
			
			try (JarFile jarFile = jarUrlConnection.getJarFile()) {
				
				loadEntry(jarFile, jarUrlConnection.getJarEntry(), configUrl, new EntryHandler()
				{
					@Override
					public void handleClass(String specification, String origin)
						throws ServiceConfigurationException
					{
						try {
							Class<?> providerClass = Class.forName(specification);
							
							if (!YitaServiceProvider.class.isAssignableFrom(providerClass))
							{
								// Unlike loadClasses, a bad or missing required class is fatal and
								// surfaces as an UnresolvedServiceException. Abstract types are
								// not rejected here.
								throw new ServiceConfigurationException(origin + ": required service "
									+ providerClass + " does not extend " + YitaServiceProvider.class);
							}
							
							listener.require(providerClass.asSubclass(YitaServiceProvider.class), origin);
						} catch (ClassNotFoundException e) {
							throw new ServiceConfigurationException(origin + ": unable to load "
								+ specification, e);
						}
					}
					
					@Override
					public void handlePackage(String specification, String origin)
						throws ServiceConfigurationException
					{
						jarUrls.add(jarFileUrl);
						requiredPackages.put(specification, origin);
					}
				});
			}
			catch (ServiceConfigurationException e)
			{
				throw new UnresolvedServiceException(e);
			}
		}
		catch (IOException e)
		{
			logger.debug("Unable to open {}: {}", configUrl, e.getMessage());
		}
    }
    
    private void loadEntry(JarFile jarFile, JarEntry jarEntry, URL jarEntryUrl, EntryHandler entryHandler)
    	throws ServiceConfigurationException
    {
    	// InputStreamReader without a charset argument decodes with the platform default charset.
    	try (BufferedReader reader = new BufferedReader(new InputStreamReader(jarFile.getInputStream(jarEntry)))) {
    		
    		parseEntries(reader, jarEntryUrl.toString(), entryHandler);
    		
		} catch (IOException e) {
			// Read failures are only logged, but format errors and handler exceptions still
			// propagate to the caller.
			logger.info("Unable to load {}: {}", jarEntryUrl, e.getMessage());
		}
    }
    
 	public static final class IllegalFormatException extends ServiceConfigurationException
 	{
 		IllegalFormatException(String description)
 		{
 			super(description);
 		}
 	}

 	private static interface EntryHandler
 	{
 		public void handleClass(String classSpecification, String entryOrigin)
 			throws ServiceConfigurationException;
 		
 		public void handlePackage(String packageSpecification, String entryOrigin)
 			throws ServiceConfigurationException;
 	}
 	
 	/**
 	 * Each entry line has the form "specifier=name", with an optional "#" comment. The handler is
 	 * called once per valid line, and the first bad line stops the parse by throwing.
 	 */
 	private void parseEntries(BufferedReader reader, String entryPath, EntryHandler handler)
 		throws IOException, ServiceConfigurationException
 	{
 		String line;
 		int entry = 0;
 		
 		/* Only lines holding an entry advance the entry index.
 		 */
 		while ((line = reader.readLine()) != null)
 		{
 			// The origin is the entry path plus the index of the entry, e.g. "…/services:0" for
 			// the first entry. Blank and comment-only lines do not advance the index.
 			String entryOrigin = entryPath + ":" + entry;
 			
			// Everything from the first "#" onward is dropped, so "class=a.B # note" becomes
			// "class=a.B ".
			String option = line.indexOf(COMMENT) < 0 ? line : line.substring(0, line.indexOf(COMMENT));
			
			if (!option.contains(DELIM))
				continue;
			
			// String.split drops trailing empty strings, so "class=" yields one token and
			// "class=a=b" yields three. Both fail the length check with "invalid entry format".
			String[] tokens = option.split(DELIM);
			
			if (tokens.length != 2)
				throw new IllegalFormatException(entryOrigin + ": invalid entry format");
			
			tokens[0] = tokens[0].trim();
			tokens[1] = tokens[1].trim();
			
			// This is reached only when the name is blank after trimming, e.g. "class=   " gives
			// the tokens "class" and "".
			if (tokens[1] == null || tokens[1].isEmpty())
				throw new IllegalFormatException(entryOrigin + ": no entity named following delimiter");
			
			// The specifier is matched case-insensitively, so "Package" and "CLASS" are accepted.
			if (PACKAGE.equalsIgnoreCase(tokens[0]))
			{
				handler.handlePackage(tokens[1], entryOrigin);
			}
			else if (CLASS.equalsIgnoreCase(tokens[0]))
			{
				handler.handleClass(tokens[1], entryOrigin);
			}
			else
			{
				throw new IllegalFormatException(entryOrigin + ": unrecognized specifier '" + tokens[0] + "'");
			}
			
			entry++;
 		}
 	}
    
    /**
     * Scans only the jars recorded by earlier handlePackage calls for subtypes of
     * YitaServiceProvider. It matches each subtype's package name exactly against the recorded
     * packages, so subpackages are not included.
     */
    public void loadPackages(LoadListener listener)
    {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		
		builder.setScanners(new SubTypesScanner());
		builder.addUrls(jarUrls);
				    	
		Reflections reflections = new Reflections(builder);
		
		/* Get all discovered provider subtypes.
		 */
		Set<Class<? extends YitaServiceProvider>> childClasses = reflections.getSubTypesOf(YitaServiceProvider.class);
		
		for (Class<? extends YitaServiceProvider> childClass : childClasses)
		{
			String packageName = childClass.getPackage().getName();
			
			// The required check runs before the provider-package and concreteness checks. As a
			// result, a class in a required package is reported even if it is abstract, and even
			// if its package was never named as a provider package.
			if (requiredPackages.containsKey(packageName))
				listener.require(childClass, requiredPackages.get(packageName));
			
			if (!providerPackages.containsKey(packageName))
				continue;
			
			int modifiers = childClass.getModifiers();
			
			// Abstract types and interfaces in provider packages are skipped without a warning,
			// unlike class entries in loadClasses, which log one.
			if (Modifier.isAbstract(modifiers) || Modifier.isInterface(modifiers))
				continue;
			
			listener.accept(childClass, providerPackages.get(packageName));
		}
    }
}
