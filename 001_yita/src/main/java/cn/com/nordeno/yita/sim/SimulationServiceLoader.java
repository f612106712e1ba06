/*
 * Builds a service loader that ties four services (bin, completion, msc and heartbeat) to
 * simulation providers registered while the loader is being constructed. getAvailableProviders
 * answers each of these four service classes with its one registered provider and logs a warning
 * if the configuration names another implementation. Any other service class is resolved by the
 * base loader.
 */
package cn.com.nordeno.yita.sim;

import cn.com.nordeno.yita.bin.spi.BinServicesProvider;
import cn.com.nordeno.yita.completion.spi.CompletionServicesProvider;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.heartbeat.spi.HeartbeatServicesProvider;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.spi.MscServicesProvider;
import cn.com.nordeno.yita.sim.bin.SimulationProvider;
import cn.com.nordeno.yita.spi.RegisteredProvider;
import cn.com.nordeno.yita.spi.YitaServiceLoader;
import cn.com.nordeno.yita.spi.YitaServiceProvider;
import cn.com.nordeno.yita.spi.exceptions.ProviderRegistrationException;
import cn.com.nordeno.yita.spi.exceptions.UnresolvedServiceException;

import java.util.Collections;
import java.util.List;

/**
 * Simulation runtime service loader
 */
@InterfaceAudience.Private
public final class SimulationServiceLoader extends YitaServiceLoader {

    /**
     * Registered once in the constructor and returned for every bin service lookup.
     */
    private final RegisteredProvider binProvider;

    private final RegisteredProvider completionProvider;

    private final RegisteredProvider mscProvider;

    private final RegisteredProvider heartbeatProvider;

    public SimulationServiceLoader(Configuration configuration, String instanceID) throws ProviderRegistrationException, UnresolvedServiceException {
        super(configuration, instanceID);
        LOG.debug("Registering simulation providers...", SimulationServiceLoader.class.getSimpleName());
        // Four provider classes share the simple name SimulationProvider; only the bin one is
        // imported, so the other three are named in full.
        binProvider = register(SimulationProvider.class);
        completionProvider = register(cn.com.nordeno.yita.sim.completion.SimulationProvider.class);
        mscProvider = register(cn.com.nordeno.yita.sim.msc.SimulationProvider.class);
        heartbeatProvider = register(cn.com.nordeno.yita.sim.heartbeat.SimulationProvider.class);
    }

    @Override
    protected List<RegisteredProvider> getAvailableProviders(Class<? extends YitaServiceProvider> serviceClass) throws UnresolvedServiceException {
        // Matching uses exact class equality, so a subclass of one of these provider types falls
        // through to the base loader.
        if (serviceClass.equals(BinServicesProvider.class)) {
            warnIfOverridden(BinServicesProvider.class);
            return Collections.singletonList(binProvider);
        }
        else if (serviceClass.equals(CompletionServicesProvider.class)) {
            warnIfOverridden(CompletionServicesProvider.class);
            return Collections.singletonList(completionProvider);
        }
        else if (serviceClass.equals(MscServicesProvider.class)) {
            warnIfOverridden(MscServicesProvider.class);
            return Collections.singletonList(mscProvider);
        }
        else if (serviceClass.equals(HeartbeatServicesProvider.class)) {
            warnIfOverridden(HeartbeatServicesProvider.class);
            return Collections.singletonList(heartbeatProvider);
        }
        else {
            // Services this loader does not simulate are resolved as usual.
            return super.getAvailableProviders(serviceClass);
        }
    }

    private final void warnIfOverridden(Class<? extends YitaServiceProvider> serviceClass) {
        String serviceKey = getImplParameter(serviceClass);
        String value = getConfiguredImpl(serviceClass);
        // A null or empty configured implementation counts as not set. Any other value is still
        // replaced by the simulation provider, and only a warning with its configuration key is
        // logged.
        if (value != null && !value.isEmpty()) {
            LOG.warn("Simulation overriding configuration: {}", serviceKey);
        }
    }

}
