package cn.com.nordeno.yita.spi;

import cn.com.nordeno.yita.YitaSlave;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.spi.annotations.YitaService;
import cn.com.nordeno.yita.spi.exceptions.DependencyInjectionException;
import cn.com.nordeno.yita.spi.exceptions.InvalidDependencyException;
import cn.com.nordeno.yita.spi.exceptions.InvalidProviderException;
import cn.com.nordeno.yita.spi.exceptions.ProviderCallbackException;
import cn.com.nordeno.yita.spi.exceptions.ProviderStartupException;
import cn.com.nordeno.yita.spi.exceptions.UnresolvedServiceException;
import cn.com.nordeno.yita.util.GrowableObjectArray;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * YitaServiceProviders form an acyclic directed graph with vertices representing YitaServiceProviders
 * and directed arcs from dependencies to dependents.
 * @see      YitaServiceLoader
 *
 */
@InterfaceAudience.Private
public class RegisteredProvider
{
	/**
	 * Compares providers by their assigned ordinals.
	 */
	public static final Comparator<RegisteredProvider> ORDINAL_COMPARATOR = new Comparator<RegisteredProvider>()
	{	
		/**
		 * Order two objects based on interger ordinals.
		 * @param provider1
		 * @param provider2
		 * @return
		 */
		public int compareOrdinals(RegisteredProvider provider1, RegisteredProvider provider2)
		{
			// Explicit comparisons instead of subtracting ordinals, since a long difference cast
			// to int can overflow and flip the sign.
			return (provider1.ordinal < provider2.ordinal) ? -1 : (provider2.ordinal < provider1.ordinal) ? 1 : 0;
		}
		
		@Override
		public int compare(RegisteredProvider provider1, RegisteredProvider provider2)
		{
			return compareOrdinals(provider1, provider2);
		}
	};
	
	/**
	 * The common logger for the RegisteredProvider class.
	 */
	static final Logger logger = LoggerFactory.getLogger(RegisteredProvider.class);
	
	/**
	 * Next ordinal to assign.
	 */
	private static final AtomicLong ordinalCounter = new AtomicLong(0);
	
	/**
	 * The dependencies of the referenced service provider.  These dependencies provide read access
	 * to cached resolved providers and prove hooks for the injection of provider fields.
	 */
	private final Collection<Dependency> dependencies;
	
	/**
	 * The dependents of the referenced service provider, i.e. the providers which have a dependency upon
	 * this registered provider.  A newly constructed registered provider has an empty dependents collection.
	 */
	private final Collection<RegisteredProvider> dependents;
	
	/**
	 * A text string describing why the provider can no longer be used owing to an error condition in the
	 * registration, resolution, or run-time of the reference provider and it dependencies.
	 */
	private final AtomicReference<String> status = new AtomicReference<String>("OK");
	
	/**
	 * Where the service provider may have come from (here an URL and an entry index separated by a colon).
	 */
	private final String source;
	
	/**
	 * The order in which this provider was registered.
	 */
	private final long ordinal;
	
	/**
	 * A Class which extents YitaServiceProvider.
	 */
	private Class<? extends YitaServiceProvider> providerClass = null;
	
	/**
	 * An instance of the providerClass or null if it has not been started.
	 */
	private volatile YitaServiceProvider provider = null;
	
	/**
	 * True if the registered provider is resolved or false if it has not been resolved.
	 */
	private volatile boolean resolved = false;
	
	/**
	 * True if the registered provider is running (i.e. started and inside an active job) or false if it is
	 * not running.
	 */
	private volatile boolean running = false;
	
	/**
	 * A RegisteredProvider is constructed in an uninitialized state.  It can then be resolved and started.
	 * @param providerClass
	 * @param source
	 * @throws InvalidProviderException
	 */
	RegisteredProvider(Class<? extends YitaServiceProvider> providerClass, String source)
		throws InvalidProviderException
	{
		// Checked first because every later step, and hashCode and equals, dereference
		// providerClass.
		if (providerClass == null)
			throw new NullPointerException();
		
		this.source = source;
		this.providerClass = providerClass;
		
		logger.trace("{}: computing dependencies...", providerClass.getName());
		
		/* Collect and combine dependencies across the inheritance hierarchy, producing
		 * a single dependency object-of-interest for each dependency class with any
		 * and all tagged fields contained in a singular object-of-interest array.
		 */
		GrowableObjectArray<Dependency> dependencyList = new GrowableObjectArray<Dependency>(Dependency.class);
		// Recurses to the superclass first, so inherited fields are added before this class's own
		// fields.
		collectDependencies(providerClass, dependencyList);
		
		/* Trim the fields arrays and, recognizing these objects will be read concurrently, publish
		 * the fields arrays.
		 */
		for (Dependency dependency : dependencyList)
		{
			// Trimmed once here because the arrays are never added to after construction and are
			// later read by several threads.
			dependency.fields.trimToSize();
		}
		dependencyList.trimToSize();
		
		// Published as a read-only view; the set of dependencies is fixed for the life of this
		// provider.
		dependencies = Collections.unmodifiableCollection(dependencyList);
		
		/* Create a thread-safe set of dependents.
		 */
		dependents = Collections.newSetFromMap(new ConcurrentHashMap<RegisteredProvider,Boolean>(16, 0.75f,
			Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), 16))));

		// Assigned last, so a constructor that throws (for example on an invalid dependency field)
		// never uses up an ordinal.
		ordinal = ordinalCounter.getAndIncrement();
	}
	
	/**
	 * Scans the reference class for YitaService-Inject-annotated fields and adds them to dependency objects-of-interest
	 * contained in the supplied list.  If additional service providers of a dependency class are discovered, in addition
	 * to a field tagged for injection, while traversing the class registered provider class hierarchy, they shall be
	 * aggregated within the same object-of-interest (for a particular dependency class).
	 * @param providerClass 
	 * @param container
	 * @throws InvalidDependencyException 
	 */
	private void collectDependencies(Class<?> providerClass, List<Dependency> container)
		throws InvalidDependencyException
	{
		// The recursion stops at null, which getSuperclass returns above Object and for interfaces
		// and primitives.
		if (providerClass != null)
		{
			collectDependencies(providerClass.getSuperclass(), container);
		
			for (Field field : providerClass.getDeclaredFields())
			{
			    if (field.isAnnotationPresent(YitaService.Inject.class))
			    {
			    	Iterator<Dependency> iterator = container.iterator();
			    	boolean appended = false;
			    	
			    	/* Iterate through the existing container.
			    	 * If an appropriate combination object-of-interest exists, we add the classes
			    	 * field to that object-of-interest.  If no appropriate combination field-holding
			    	 * object-of-interest is found, we create and append a new object-of-interest to
			    	 * the container.
			    	 */
			    	while (!appended && iterator.hasNext())
			    	{
			    		Dependency dependency = iterator.next();
			    		
			    		// Fields are grouped only by exact declared type; a field whose type is a
			    		// subtype gets its own Dependency.
			    		if (dependency.getDependencyClass().equals(field.getType()))
			    		{
			    			dependency.addField(field);
			    			appended = true;
			    		}
			    	}
			    	
			    	if (!appended)
			    	{
			    		// May throw InvalidDependencyException when the field type does not extend
			    		// YitaServiceProvider, which aborts construction.
			    		container.add(new Dependency(field));
			    	}
			    }
			}
		}
	}
	
	/**
	 * Returns the reference service provider class.
	 * @return a non-null service provider class if the reference provider was either resolved
	 * or uninitialized.  A non-null constant result is guaranteed.
	 */
	public final Class<? extends YitaServiceProvider> getProviderClass()
	{
		return providerClass;
	}
	
	/**
	 * Returns the source from which the provider was found/discovered.
	 * @return a non-null string containing the reference provider specification.  A non-null
	 * constant result is guaranteed.
	 */
	public final String getSource()
	{
		return source;
	}
	
	public final long getOrdinal()
	{
		return ordinal;
	}
	
	/**
	 * Returns true if the referenced RegisteredProvider has been resolved and has not failed.
	 * @return true if the RegisteredProvider has been resolved and has not failed.
	 */
	public boolean isResolved() { return !isFailed() && resolved; }
	
	/**
	 * Returns true if the referenced RegisteredProvider has been started and instantiated a
	 * provider.
	 */
	public boolean isStarted() { return !isFailed() && provider != null; }
	
	/**
	 * Returns true if the referenced RegisteredProvider experienced a fault durning resolution and/or run-time.
	 */
	public boolean isFailed() { return status.get() != "OK"; }
	
	/**
	 * Marks the referenced registered provider as failed from the reported throwable.
	 * @param throwable
	 */
	private final void recordFailure(Throwable throwable)
	{
		if (throwable == null)
			throw new NullPointerException();
		
		// Builds a report such as "java.lang.IllegalStateException: reason", or just the class
		// name when the message is null or empty.
		StringBuilder builder = new StringBuilder();
		builder.append(throwable.getClass().getName());
		
		String message = throwable.getLocalizedMessage();
		
		if (message != null && !message.isEmpty())
			builder.append(": ").append(message);
		
		markFailed(builder.toString());
	}
	
	/**
	 * Internal call to mark the registered provider as failed with the supplied report.
	 * @param report
	 */
	private final void markFailed(String report)
	{
		// compareAndSet compares references, so it succeeds only while status still holds the
		// initial "OK" literal. The first failure report wins and later ones are dropped.
		if (status.compareAndSet("OK", report))
		{
			logger.debug("{}: provider failure.", this);
		}
	}
	
	/**
	 * A failure report takes precedence over every lifecycle state; otherwise the most advanced
	 * state is shown (running, started, resolved, uninit).
	 */
	private final String describeState()
	{
		String description = status.get();
		
		// An identity test against the initial literal; reports built at run time are never that
		// same object.
		if (description == "OK")
		{
			if (running)
			{
				description = "running";
			}
			else if (provider != null)
			{
				description = "started";
			}
			else if (resolved)
			{
				description = "resolved";
			}
			else
			{
				description = "uninit";
			}
		}
		
		return description;
	}
	
	/**
	 * Returns the dependency objects-of-interest of the referenced service provider.
	 * @return the dependencies of the underlying managed service provider.  A non-null
	 * constant result is guaranteed.
	 */
	public final Collection<Dependency> getDependencies() { return dependencies; }
	
	/**
	 * Returns an unmodifiable set of the dependents of the referenced service provider.  That is to say that
	 * each RegisteredProvider in the returned set is dependent upon the referenced RegisteredProvider.
	 * @return an unmodifiable collection dependents of the underlying managed service provider.  A non-null
	 * constant result is guaranteed.
	 */
	public final Collection<RegisteredProvider> getDependents() { return Collections.unmodifiableCollection(dependents); }
	
	/**
	 * Adds the supplied provider as a dependent.
	 * @param registeredProvider
	 */
	private final void addDependent(RegisteredProvider registeredProvider)
	{
		dependents.add(registeredProvider);
	}
	
	/**
	 * Resolves the state of the referenced RegisteredProvider referring it to the supplied YitaServiceLoader in
	 * order to map dependencies to RegisteredProviders.
	 * @param resolver
	 * @return
	 * @throws UnresolvedServiceException
	 */
	final boolean resolve(YitaServiceLoader resolver) throws UnresolvedServiceException
	{
		// Unlocked fast path; the check is repeated under the lock before any work is done.
		boolean result = (resolved || isFailed());
	
		if (!result)
		{
			synchronized (this)
			{
				result = (resolved || isFailed());
				
				if (!result)
				{
					logger.trace("{}: resolving...", this);
					
					// Set before the dependencies are visited, so a reentrant call from this
					// thread returns at once instead of resolving again.
					resolved = true;
					result = true;
					
					/* Resolve and record dependencies
					 */
					for (Dependency dependency : dependencies)
					{
						RegisteredProvider provider;
						
						try
						{
							logger.trace("{}: resolving dependency: {}...", this, dependency);
							provider = resolver.resolve(dependency.getDependencyClass());
						}
						catch(RuntimeException | UnresolvedServiceException e)
						{
							recordFailure(e);
							
							// The failure is recorded before rethrowing. resolved stays true, but
							// isResolved now reports false because the provider has failed.
							throw e;
						}
						
						if (provider == null)
						{
							// The remaining dependencies are left unresolved; a failed provider is
							// never resolved again.
							markFailed("unresolved dependency: " + dependency.getDependencyClass().getName());
							
							result = false;
							break;
						}
						else
						{
							/* Recursively set dependencies
							 */
							dependency.setResolvedProvider(provider);
							// Registering as a dependent is what lets stop and stopJob on the
							// dependency cascade to this provider.
							provider.addDependent(this);
						}						
					}
				}
			}
		}
		
		// The status is read again because another thread may have failed this provider after the
		// checks above.
		return !isFailed() && result;
	}
	
	/**
	 * Starts dependencies first, then instantiates, injects and starts this provider. The instance
	 * is published only after all of these succeed, so a failed start leaves provider null.
	 */
	final YitaServiceProvider start(final YitaServiceLoader resolver) throws ProviderStartupException, InterruptedException
	{
		YitaServiceProvider result = provider;
		
		if (result == null)
		{
			synchronized (this)
			{
				result = provider;
				
				if (result == null)
				{
					// Thrown when the provider was never resolved or has since failed.
					if (!isResolved())
						throw new IllegalStateException();
					
					/* First we need to ensure the providers on which the provider depends
					 * for successful execution are started.  Capture exceptions and report
					 * any error condition to our status.
					 */
					logger.trace("{}: starting dependencies...", this);
					
					for (Dependency dependency : dependencies)
					{
						try {
							// Every dependency has a resolved provider here, because a resolve
							// that stops early leaves this provider failed and the check above
							// throws.
							dependency.getResolvedProvider().start(resolver);
						}
						catch (RuntimeException | ProviderStartupException e) {
							recordFailure(e);
							throw e;
						}
					}
					
					/* Instantiate the new provider.
					 */
					logger.trace("{}: instantiating...", this);
					
					try
					{
						// getConstructor finds only a public no-argument constructor; without one,
						// startup fails with NoSuchMethodException.
						result = providerClass.getConstructor().newInstance();
					}
					catch (InvocationTargetException e)
					{
						recordFailure(e);
						// Unwraps the exception thrown by the provider's own constructor.
						throw new ProviderStartupException(e.getCause());
					}
					catch (NoSuchMethodException | IllegalAccessException | InstantiationException e)
					{
						recordFailure(e);
						throw new ProviderStartupException(e);
					}
					catch (RuntimeException e)
					{
						recordFailure(e);
						throw e;
					}
					
					/* Inject provider dependencies.
					 */
					logger.trace("{}: injecting dependencies...", this);
					
					for (Dependency dependency : dependencies)
					{
						try
						{
							dependency.injectInto(result);
						}
						catch(RuntimeException | DependencyInjectionException e)
						{
							recordFailure(e);
							// The instance exists but was never started, so it is aborted rather
							// than stopped.
							result.abortProvider();
							throw e;
						}
					}
					
					/* Start the provider.
					 */
					try
					{
						logger.debug("{}: starting...", this);
						result.startProvider(resolver);
					}
					catch (RuntimeException | ProviderStartupException | InterruptedException e)
					{
						recordFailure(e);
						result.abortProvider();
						throw e;
					}
					catch (Exception e)
					{
						/* Other checked exceptions thrown by the provider's startup code.
						 */
						recordFailure(e);
						result.abortProvider();
						throw new ProviderStartupException(e);
					}
					
					// Published last, so the unlocked read at the top never sees a partly started
					// instance.
					provider = result;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Does nothing when the provider is not started or has failed. Dependencies run their job
	 * start before this provider does.
	 */
	final void startJob(YitaSlave support) throws ProviderCallbackException, InterruptedException
	{
		if (!running)
		{
			synchronized (this)
			{
				if (!running && !isFailed())
				{
					YitaServiceProvider result = provider;
					
					if (result != null)
					{
						for (Dependency dependency : dependencies)
						{
							try
							{
								dependency.getResolvedProvider().startJob(support);
							}
							catch (RuntimeException | ProviderCallbackException | InterruptedException e)
							{
								recordFailure(e);
								throw e;
							}
						}
						
						try
						{
							logger.debug("{}: {}: job starting...", support, this);
							result.start(support);
						}
						catch (RuntimeException | ProviderCallbackException | InterruptedException e)
						{
							recordFailure(e);
							throw e;
						}
						catch (Exception e)
						{
							/* Other checked exceptions thrown by the provider's job code.
							 */
							recordFailure(e);
							throw new ProviderCallbackException(e);
						}
						finally
						{
							// Set even when start throws, so a later stopJob still reaches this
							// provider. It is not set if a dependency's job start fails above.
							running = true;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Dependents are stopped before this provider, the reverse of start order. This provider is
	 * stopped even when a dependent fails.
	 */
	final void stop(YitaServiceLoader resolver) throws InterruptedException
	{
		YitaServiceProvider result = provider;
		
		if (result != null)
		{
			synchronized (this)
			{
				result = provider;
				
				if (result != null)
				{
					try
					{
						logger.trace("{}: stopping dependents...", this);
						
						/* Keeps the first interruption, otherwise the latest failure.
						 */
						Exception pending = null;
						
						for (RegisteredProvider dependent : dependents)
						{
							try
							{
								dependent.stop(resolver);
							}
							catch (RuntimeException | InterruptedException e)
							{
								// A dependent's failure is also recorded on this provider, marking
								// it failed.
								recordFailure(e);
								
								if (!(pending instanceof InterruptedException))
									pending = e;
							}
						}
						
						try
						{
							logger.debug("{}: stopping...", this);
							result.stopProvider();
						}
						catch (RuntimeException | InterruptedException e)
						{
							recordFailure(e);
							result.abortProvider();
							// An exception from this provider's own stop takes the place of any
							// pending dependent failure.
							throw e;
						}
						
						if (pending != null)
						{
							if (pending instanceof InterruptedException)
								throw (InterruptedException) pending;
							
							assert pending instanceof RuntimeException;
							// Only RuntimeException and InterruptedException are caught above, so
							// this cast holds.
							throw (RuntimeException) pending;
						}
					}
					finally
					{
						result = null;
						// Cleared even when stopping fails, so a later start creates a fresh
						// instance; a failed status, though, blocks any restart.
						provider = null;
					}
				}
			}
		}
	}
	
	final void stopJob(YitaSlave support) throws ProviderCallbackException, InterruptedException
	{
		if (running)
		{
			synchronized (this)
			{
				if (running)
				{
					try
					{
						/* Keeps the first interruption, otherwise the latest failure.
						 */
						Exception pending = null;
						
						for (RegisteredProvider dependent : dependents)
						{
							try
							{
								// A dependent's job is stopped before this provider's own job.
								dependent.stopJob(support);
							}
							catch (RuntimeException | ProviderCallbackException | InterruptedException e) {
								recordFailure(e);
								if (!(pending instanceof InterruptedException))
									pending = e;
							}
						}
						
						YitaServiceProvider result = provider;
						
						// The provider may already be null if stop ran while the job was still
						// marked running.
						if (result != null)
						{
							try
							{
								logger.debug("{}: {}: job stopping...", support, this);
								result.stop(support);
							}
							catch (RuntimeException | ProviderCallbackException | InterruptedException e)
							{
								recordFailure(e);
								throw e;
							}
							catch (Exception e)
							{
								/* Other checked exceptions thrown by the provider's job code.
								 */
								recordFailure(e);
								throw new ProviderCallbackException(e);
							}
						}
						
						if (pending != null)
						{
							if (pending instanceof InterruptedException)
								throw (InterruptedException) pending;
							if (pending instanceof ProviderCallbackException)
								throw (ProviderCallbackException) pending;
							
							assert pending instanceof RuntimeException;
							throw (RuntimeException) pending;
						}
					}
					finally
					{
						// Cleared in finally so the job is never stopped twice, even after a
						// failure.
						running = false;
					}
				}
			}
		}
	}
	
	/**
	 * Injection relies on this throwing when the dependency was not started.
	 */
	final YitaServiceProvider getProvider()
	{
		YitaServiceProvider result = provider;
		
		if (result == null)
			throw new IllegalStateException();
		
		return result;
	}
	
	/**
	 * Identity is the provider class alone, so two registrations of the same class from different
	 * sources are equal and collapse to one entry in a dependents set.
	 */
	@Override
	public int hashCode() { return providerClass.hashCode(); }
	
	@Override
	public boolean equals(Object object)
	{
		if (object instanceof RegisteredProvider)
		{
		    RegisteredProvider registeredProvider = (RegisteredProvider) object;
		    
		    return providerClass.equals(registeredProvider.providerClass);
		}
		
		return false;
	}
	
	@Override
	public String toString()
	{
		return "[" + providerClass.getName() + ":" + describeState() + "]";
	}
	
	public final class Dependency
	{		
		/**
		 * The dependency class of the referenced service provider.
		 */
		private final Class<? extends YitaServiceProvider> dependencyClass;
		
		/**
		 * The fields of the referenced service provider (combined across the inheritance
		 * hierarchy) into which this dependency shall be injected.
		 */
		private final GrowableObjectArray<Field> fields = new GrowableObjectArray<Field>(Field.class);
		
		/**
		 * The service provider which is resolved for this dependency.
		 */
		private volatile RegisteredProvider resolvedProvider = null;
		
		/**
		 * 
		 * @param field
		 * @throws InvalidDependencyException
		 */
		private Dependency(Field field) throws InvalidDependencyException
		{
			if (field == null)
				throw new NullPointerException();
			
			Class<?> type = field.getType();
			
			// Rejects fields whose type is not a YitaServiceProvider when the provider is
			// constructed, rather than at injection.
			if (!YitaServiceProvider.class.isAssignableFrom(type))
				throw new InvalidDependencyException(field.toString() + " type does not extend "
					+ YitaServiceProvider.class.getName());
			
			dependencyClass = type.asSubclass(YitaServiceProvider.class);
			
			if (!field.isAccessible())
			{
				// Allows injection into private and otherwise inaccessible fields.
				field.setAccessible(true);
			}
			
			fields.add(field);
		}
		
		public final Class<? extends YitaServiceProvider> getDependencyClass() { return dependencyClass; }
		
		public final boolean isResolved() { return resolvedProvider != null; }
		
		public final RegisteredProvider getResolvedProvider()
		{
			RegisteredProvider result = resolvedProvider;
			
			if (result == null)
				throw new IllegalStateException();
			
			return result;
		}
		
		/**
		 * 
		 * @param field
		 * @throws InvalidDependencyException 
		 */
		private final void addField(Field field) throws InvalidDependencyException
		{
			// Exact type match, the same rule collectDependencies uses to choose this Dependency.
			if (!dependencyClass.equals(field.getType()))
				throw new InvalidDependencyException(field.toString()
					+ " incompatible with " + dependencyClass.getName());
			
			if (!field.isAccessible())
			{
				field.setAccessible(true);
			}
			
			fields.add(field);
		}
		
		private final void setResolvedProvider(RegisteredProvider providerCache)
		{
			// A dependency is resolved at most once; a second call throws.
			if (resolvedProvider != null)
				throw new IllegalStateException();
			
			resolvedProvider = providerCache;
		}
		
		/**
		 * Injects a dependency into the supplied provider.
		 * @throws DependencyInjectionException 
		 */
		private final void injectInto(YitaServiceProvider thisProvider)
			throws DependencyInjectionException
		{
			RegisteredProvider thatProvider = resolvedProvider;
			
			if (thatProvider == null)
				throw new IllegalStateException();
			
			try
			{
				for (Field field : fields)
				{
					// Every field in the group receives the same started instance of the
					// dependency.
					field.set(thisProvider, dependencyClass.cast(thatProvider.getProvider()));
				}
			}
			catch (IllegalAccessException e)
			{
				throw new DependencyInjectionException(e);
			}
		}
		
		final Collection<Field> getFields()
		{
			return Collections.unmodifiableCollection(fields);
		}
		
		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			builder.append(dependencyClass.getName());
			
			RegisteredProvider thatProvider = resolvedProvider;
			
			if (thatProvider != null)
			{
				builder.append(" resolved: ").append(thatProvider);
			}
			else
			{
				builder.append(" UNRESOLVED");
			}
			
			builder.append("]");
			
			return builder.toString();
		}
	}
}
