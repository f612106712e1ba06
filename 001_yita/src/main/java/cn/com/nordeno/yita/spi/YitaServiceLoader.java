/*
 * Finds provider classes listed in classpath resources and configured packages, wraps each in a
 * RegisteredProvider, and maps each requested service class to one chosen provider. The
 * constructor fills registeredProviders and requiredServiceClasses. start() resolves and starts
 * every required class, and getService() calls start() before resolving and starting the class it
 * is asked for. Results are cached in resolvedProviders, where a sentinel marks classes that have
 * no provider. Per-slave start/stop and stopServices act only on providers that have been
 * resolved, and require and register are refused once start has completed.
 */
package cn.com.nordeno.yita.spi;

import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.spi.exceptions.InvalidProviderException;
import cn.com.nordeno.yita.spi.exceptions.ProviderCallbackException;
import cn.com.nordeno.yita.spi.exceptions.ProviderRegistrationException;
import cn.com.nordeno.yita.spi.exceptions.ProviderStartupException;
import cn.com.nordeno.yita.spi.exceptions.UnresolvedServiceException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class YitaServiceLoader {

	protected static final Logger LOG = 
		LoggerFactory.getLogger(YitaServiceLoader.class);

	public static final String CONTENTION_NOTICE_PARAM =
		"services.contention.warning";
	
	public static final String CONTENTION_ENABLE_PARAM =
		"services.contention.enable";
	
	// Cached in resolvedProviders for service classes that have no usable provider.
	private static final Object NO_PROVIDER = new Object();
	
	/**
	 * Keyed by the requested service class, each value is either the chosen RegisteredProvider or
	 * NO_PROVIDER; entries are written once through putIfAbsent and are never removed here, so one
	 * provider can appear under several service classes.
	 */
	final ConcurrentHashMap<Class<? extends YitaServiceProvider>, Object> resolvedProviders =
		new ConcurrentHashMap<Class<? extends YitaServiceProvider>, Object>();
	
	/**
	 * Keyed by the concrete provider class, so a class is registered at most once however many
	 * sources list it.
	 */
	final ConcurrentHashMap<Class<? extends YitaServiceProvider>,
			RegisteredProvider>
		registeredProviders =
			new ConcurrentHashMap<Class<? extends YitaServiceProvider>,
				RegisteredProvider>();
	
	final Configuration configuration;
	
	final String instanceId;
	
	/**
	 * Backed by a concurrent map so the constructor's listener and require() can both add to it;
	 * duplicates collapse.
	 */
	private final Set<Class<? extends YitaServiceProvider>> requiredServiceClasses;
	
	/**
	 * Volatile so the unlocked early checks in require, register and start see a value set inside
	 * the lock by another thread.
	 */
	private volatile boolean started = false;
	
	public YitaServiceLoader(String instanceId)
	throws ProviderRegistrationException, UnresolvedServiceException {
		this(new Configuration(), instanceId);
	}
	
	public YitaServiceLoader(Configuration configuration, String instanceId)
	throws ProviderRegistrationException, UnresolvedServiceException {
		
		if (configuration==null || instanceId==null)
			throw new IllegalArgumentException();
		
		this.requiredServiceClasses =
			Collections.newSetFromMap(
			new ConcurrentHashMap<Class<? extends YitaServiceProvider>, Boolean>());
		
		this.configuration = configuration;
		this.instanceId = instanceId;
		
		LOG.debug("Loading service configuration...");
		
		YitaServiceConfiguration.LoadListener loadListener =
			new YitaServiceConfiguration.LoadListener() {

			@Override
			public void require(Class<? extends YitaServiceProvider> clazz,
					String source) {
				// add returns false for a class already required, so each class is logged only the
				// first time.
				if (requiredServiceClasses.add(clazz))
					LOG.trace("{}: adding required service: {}", clazz, source);
			}

			@Override
			public void accept(Class<? extends YitaServiceProvider> loadedClass,
					String source) {
				try {
					RegisteredProvider provider =
						new RegisteredProvider(loadedClass, source);
					// putIfAbsent keeps the first source's registration; a later listing of the
					// same class is dropped without a message, while an invalid class is only
					// logged and skipped.
					registeredProviders.putIfAbsent(loadedClass, provider);
				} catch (InvalidProviderException ipe) {
					LOG.warn("{}: unable to register {}",
							source, loadedClass, ipe);
				}
			}
		};
		
		YitaServiceConfiguration serviceConfiguration =
			new YitaServiceConfiguration();
		
		LOG.debug("Loading service classes...");
		ClassLoader classLoader = getClass().getClassLoader();
		
		try {
			// getResources returns every matching resource on the class path, so each jar can
			// contribute its own list.
			Enumeration<URL> urls =
				classLoader.getResources("META-INF/yita/services");
			
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if (LOG.isTraceEnabled())
					LOG.trace("Searching service providers: {}", url);
				serviceConfiguration.loadClasses(url, loadListener);
			}
			
		} catch (IOException ie) {}
		
		try {
			Enumeration<URL> urls =
					classLoader.getResources("META-INF/yita/required-services");
				
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					if (LOG.isTraceEnabled())
						LOG.trace("Searching service providers: {}", url);
					serviceConfiguration.loadRequiredClasses(
							url, loadListener);
				}
				
			} catch (IOException ie) {}
		
		LOG.debug("Loading service packages...");
		
		// Packages are scanned after both resource passes, so a class already registered from a
		// list keeps that list as its source.
		serviceConfiguration.loadPackages(loadListener);
		
		LOG.debug("Service configuration loaded.");
	}
	
	/**
	 * Command-line dump of every registered provider with its source, dependencies and dependents,
	 * after starting all required services.
	 */
	public static void main(String[] args) {
		
		YitaServiceLoader loader = null;
		
		try {
			System.out.println("Instantiating service loader...");
			loader = new YitaServiceLoader(YitaServiceLoader.class.getName());
			System.out.println("Starting service loader...");
			
			loader.start();
			
			for (Map.Entry<Class<? extends YitaServiceProvider>, RegisteredProvider> e :
					loader.registeredProviders.entrySet()) {
				
				RegisteredProvider reg = e.getValue();
				
				System.out.println();
				System.out.println(e.getKey().getName());
				System.out.println("    Provider:   "+reg);
				
				if (reg.getSource()!=null)
					System.out.println("    Source:     "+reg.getSource());
				
				for (RegisteredProvider.Dependency dep : reg.getDependencies()) {
					
					System.out.println("    Dependency: "+dep);
					for (Field f : dep.getFields()) 
						System.out.println("        "+f);
				}
				
				for (RegisteredProvider dep : reg.getDependents())
					System.out.println("    Dependent:  "+dep);
			}
			
			System.out.println();
			
		} catch (Exception e) {
			LOG.error("Caught Exception", e);
		} finally {
			// Runs even when start() failed part way, so any providers already resolved are still
			// stopped.
			if (loader!=null) {
				try {
					System.out.println("Stopping services...");
					loader.stopServices();
					System.out.println("All services stopped.");
				} catch (Exception e) {
					LOG.warn("Service Shutdown Failure", e);
				}
			}
		}
	}
	
	public final List<Class<? extends YitaServiceProvider>> getRequiredServiceClasses() {
		
		// The unchecked cast is needed because the generic set cannot produce a typed array; the
		// result is a snapshot and does not follow later additions.
		Class<?>[] classes = new Class<?>[0];
		classes = requiredServiceClasses.toArray(classes);
		return Collections.unmodifiableList(
				Arrays.asList(
					(Class<? extends YitaServiceProvider>[]) classes));
	}
	
	public final List<RegisteredProvider> getRegisteredProviders() {
		
		return Collections.unmodifiableList(
				Arrays.asList(
					registeredProviders.values().toArray(new RegisteredProvider[0])));
	}
	
	public final boolean require(Class<? extends YitaServiceProvider> clazz) {
		
		// Cheap unlocked check, repeated under the lock because start() may set the flag between
		// the two.
		if (started) throw new IllegalStateException();
		
		synchronized (this) {
			if (started) throw new IllegalStateException();
			
			if (requiredServiceClasses.add(clazz))
				LOG.trace("Adding required service: {}", clazz);
		}
		// Returns true whether or not the class was already required.
		return true;
	}
	
	public final RegisteredProvider register(
			Class<? extends YitaServiceProvider> clazz)
	throws ProviderRegistrationException {
		
		if (clazz==null)
			throw new NullPointerException();
		
		if (started) throw new IllegalStateException();
		
		
		synchronized (this) {
			if (started) throw new IllegalStateException();
			
			// An existing registration is returned as is; the interface and abstract checks apply
			// only to classes not yet registered.
			RegisteredProvider mgr = registeredProviders.get(clazz);
			
			if (mgr==null) {
				
				int modifiers = clazz.getModifiers();
				
				if (Modifier.isInterface(modifiers))
					throw new ProviderRegistrationException(
							clazz.getName()+" is an interface");
				else if (Modifier.isAbstract(modifiers))
					throw new ProviderRegistrationException(
							clazz.getName()+" is abstract");
				
				try {
					mgr = new RegisteredProvider(clazz, null);
				} catch (InvalidProviderException ipe) {
					throw new ProviderRegistrationException(ipe);
				}
				
				registeredProviders.put(clazz, mgr);
			}
			return mgr;
		}
	}
	
	/**
	 * Resolves and starts each required class in the set's iteration order. If one has no provider
	 * or fails, the exception leaves started false and earlier providers already started, so a
	 * later call retries every class.
	 */
	public final void start()
	throws ProviderStartupException, UnresolvedServiceException, 
			InterruptedException {
		
		if (started) return;
		
		synchronized (this) {
			if (started) return;
			
			for (Class<? extends YitaServiceProvider> clazz : requiredServiceClasses) {
				
				LOG.trace("Resolving required service: {}...", clazz.getName());				
				RegisteredProvider mgr = resolve(clazz);
				
				if (mgr==null)
					throw new UnresolvedServiceException(
							"no providers available for "+clazz.getName());
				
				mgr.start(this); 
			}

			started = true;
			LOG.debug("All required services resolved.");
		}
	}
	

	/**
	 * Calls startJob on each resolved provider under the loader lock; an exception from one stops
	 * the loop, so later providers are not started for that slave.
	 */
	public void start(YitaSlave slave)
	throws ProviderCallbackException, InterruptedException {

		synchronized (this) {
			for (Object value : resolvedProviders.values()) {
				if (value != null && value != NO_PROVIDER) {
					RegisteredProvider provider = (RegisteredProvider) value;
					provider.startJob(slave);
				}
			}
		}
	}
	
	
	public final <T extends YitaServiceProvider>
	T getService(Class<T> clazz)
	throws ProviderStartupException, UnresolvedServiceException, InterruptedException {
		
		if (clazz==null)
			throw new NullPointerException();
		
		// Required services are resolved and started first, so a failure there surfaces here even
		// for an unrelated class.
		start();
		
		synchronized (this) {
			RegisteredProvider mgr = resolve(clazz);

			if (mgr==null)
				throw new UnresolvedServiceException(
					clazz.getName()+": unable to resolve provider");
	
			YitaServiceProvider provider = mgr.start(this);
			return clazz.cast(provider);
		}
	}
	
	public void stop(YitaSlave slave)
	throws ProviderCallbackException, InterruptedException {
		
		synchronized (this) {
			for (Object value : resolvedProviders.values()) {
				if (value != null && value != NO_PROVIDER) 
					((RegisteredProvider) value).stopJob(slave);
			}
		}
	}
	
	public void stopServices() throws InterruptedException {
		
		synchronized (this) {
			
			// Keeps only the first interruption so every provider still gets its stop call, then
			// rethrows it after the loop.
			InterruptedException interrupted = null;
			
			for (Object value : resolvedProviders.values()) {
				
				if (value != null && value != NO_PROVIDER) {
					
					RegisteredProvider provider = (RegisteredProvider) value;
					
					try {
						provider.stop(this);
					} catch (InterruptedException ie) {
						if (interrupted == null) interrupted = ie;
					}
				}
			}
			
			if (interrupted!=null)
				throw interrupted;
		}
	}
	
	public final Configuration getConfig() {
		return configuration;
	}
	
	public String getInstanceIdentifier() {
		return instanceId;
	}
	
	
	/**
	 * Returns the cached choice if any; otherwise takes the candidate list and picks the first
	 * candidate whose own resolve(this) succeeds. The outcome, including "none", is cached, so a
	 * class that once failed to resolve returns null from then on without retrying. Callers hold
	 * the loader lock.
	 */
	protected final RegisteredProvider resolve(
			Class<? extends YitaServiceProvider> clazz)
	throws UnresolvedServiceException {
		
		Object oldResolved = resolvedProviders.get(clazz);
	
		if (oldResolved==NO_PROVIDER)
			return null;
		else if (oldResolved!=null)
			return (RegisteredProvider) oldResolved;
		
		List<RegisteredProvider> candidates = getAvailableProviders(clazz);
		
		// Contention is rejected unless enabled: for example two assignable providers with
		// services.contention.enable unset throw here, and since nothing is cached each later call
		// throws again.
		if (candidates.size()>1) {
			
			if (configuration.getBoolean(CONTENTION_NOTICE_PARAM, false) &&
					LOG.isInfoEnabled()) {
				
				LOG.info("{}: multiple providers available.", clazz.getName());
				for (RegisteredProvider mgr : candidates)
					LOG.info("{}: also available: {}", clazz.getName(), mgr);
			}
			
			if (!configuration.getBoolean(CONTENTION_ENABLE_PARAM, false)) {
				LOG.error("Must configure {} to resolve provider conflict.",
						getImplParameter(clazz));
				throw new UnresolvedServiceException(
						"conflicting available providers");
			}
		}
		
		RegisteredProvider resolved = null;
		
		for (Iterator<RegisteredProvider> it=candidates.iterator();
				resolved==null && it.hasNext();) {
			
			RegisteredProvider mgr = it.next();
			if (mgr.resolve(this))
				resolved = mgr;
		}

		Object resolvedNew = (resolved==null) ? NO_PROVIDER : resolved;
		
		// Another thread may have resolved the same class meanwhile; its result wins.
		Object value = resolvedProviders.putIfAbsent(clazz, resolvedNew);
		
		// Null means this call stored its own result; otherwise the value already present is
		// returned instead.
		if (value==null) {
			
			if (resolved!=null)
				LOG.debug("Resolved {} ==> {}", clazz.getName(), resolved);
			return resolved;
		}
		
		RegisteredProvider providerMgr = 
			(value==NO_PROVIDER) ? null : (RegisteredProvider) value;
		
		if (providerMgr!=null)
			LOG.debug("Resolved {} ==> {}", clazz.getName(), providerMgr);
		
		return providerMgr;
	}
	
	/**
	 * Builds the ordered candidate list. A non-empty configured implementation name must match a
	 * registered class name exactly and becomes the only candidate, otherwise resolution fails.
	 * Without one, providers already resolved for any class and assignable to clazz come first,
	 * then the other registered assignable ones, each group sorted by ORDINAL_COMPARATOR;
	 * providers marked failed are left out.
	 */
	protected List<RegisteredProvider> getAvailableProviders(
			Class<? extends YitaServiceProvider> clazz)
	throws UnresolvedServiceException {
		
		String impl = getConfiguredImpl(clazz);
		
		if (impl!=null && !impl.isEmpty()) {
			
			for (Map.Entry<Class<? extends YitaServiceProvider>, RegisteredProvider> e :
					registeredProviders.entrySet()) {
				
				Class<? extends YitaServiceProvider> providerClazz = e.getKey();
				
				if (providerClazz.getName().equals(impl)) {
					
					return Collections.singletonList(e.getValue());
				}
			}
			
			throw new UnresolvedServiceException(clazz.getName()+
					" configured provider '"+impl+"' unavailable");
		}

		
		// Already resolved providers come first, then the remaining registered ones.
		List<RegisteredProvider> availProviders =
			new ArrayList<RegisteredProvider>();
		
		for (Object value : resolvedProviders.values()) {
			
			if (value != null && value != NO_PROVIDER) {
				
				RegisteredProvider mgr = (RegisteredProvider) value;
				
				// The contains check removes duplicates, because one provider can be cached under
				// several service classes.
				if (!mgr.isFailed() && clazz.isAssignableFrom(mgr.getProviderClass())
						&& !availProviders.contains(mgr))
					availProviders.add(mgr);
			}
		}
		
		Collections.sort(availProviders, RegisteredProvider.ORDINAL_COMPARATOR);
		
		List<RegisteredProvider> laterResolve =
			new ArrayList<RegisteredProvider>();
		
		for (RegisteredProvider mgr : registeredProviders.values()) {
			
			assert mgr!=null;
			
			// When clazz is itself a registered provider class it is returned alone, discarding
			// the already-resolved candidates gathered above.
			if (clazz.equals(mgr.getProviderClass()))
				return Collections.singletonList(mgr);
			
			else if (!mgr.isFailed() && clazz.isAssignableFrom(mgr.getProviderClass())
					&& !availProviders.contains(mgr))
				laterResolve.add(mgr);
		}
		
		Collections.sort(laterResolve, RegisteredProvider.ORDINAL_COMPARATOR);
		
		availProviders.addAll(laterResolve);
		return availProviders;
	}
	
	
	/**
	 * The key is the service class name plus ".impl"; for a class a.b.Cache it is
	 * "a.b.Cache.impl".
	 */
	protected final String getImplParameter(Class<? extends YitaServiceProvider> clazz) {
		
		return clazz.getName()+".impl";
	}
	
	protected final String getConfiguredImpl(
			Class<? extends YitaServiceProvider> clazz) {
		
		// The value read here is compared against provider class names in getAvailableProviders.
		return configuration.getString(getImplParameter(clazz));
	}
	
	
	
}
