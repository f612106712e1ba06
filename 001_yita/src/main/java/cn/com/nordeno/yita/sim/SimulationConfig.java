/*
 * Configures an instance that runs a master and a set number of simulated slaves inside one
 * process. The service loader, master, instance ID and name are created on first request and then
 * reused. The setters for the loader and the master throw, so callers can only get the simulation
 * versions. Slave hosts are kept per slave ID in a synchronized map and fall back to this
 * machine's address when unset, and describe logs the slave count and the hosts that were set.
 */
package cn.com.nordeno.yita.sim;

import cn.com.nordeno.yita.InstanceConfiguration;
import cn.com.nordeno.yita.hrnia.Master;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.sim.rn.SimulationMaster;
import cn.com.nordeno.yita.spi.YitaServiceLoader;
import cn.com.nordeno.yita.spi.exceptions.ProviderRegistrationException;
import cn.com.nordeno.yita.spi.exceptions.UnresolvedServiceException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * A YITA instance configuration that simulates a multiple slave YITA framework within a single process. This instance
 * type cannot be used in a distributed environment.
 */
@InterfaceAudience.Public
public class SimulationConfig extends InstanceConfiguration {

    public static final String RN_KIND = "sim";

    public static final int DEFAULT_SLAVE_COUNT = 1;

    private int slaveCount = DEFAULT_SLAVE_COUNT;

    /**
     * Holds only hosts set through slaveHost(int, InetAddress); an ID that was never set is
     * absent, not mapped to a default.
     */
    private Map<Integer, InetAddress> slaveHosts = Collections.synchronizedMap(new HashMap<Integer, InetAddress>());

    public SimulationConfig(){
        super();
    }

    public SimulationConfig(int slaveCount){
        super();
        // Zero slaves is accepted; a negative count throws without a message.
        if (slaveCount < 0){
            throw new IllegalArgumentException();
        }
        this.slaveCount = slaveCount;
    }

    @Override
    @InterfaceAudience.Private
    public SimulationConfig serviceLoader(YitaServiceLoader serviceLoader) {
        throw new UnsupportedOperationException();
    }

    @Override
    @InterfaceAudience.Private
    public YitaServiceLoader serviceLoader() throws ProviderRegistrationException, UnresolvedServiceException {
        // Built on the first call from the current configuration and instance ID, so this may be
        // where instanceID() generates the ID. Later changes to the configuration do not rebuild
        // the loader.
        if (serviceLoader == null) {
            serviceLoader = new SimulationServiceLoader(configuration(), instanceID());
        }
        return serviceLoader;
    }

    @Override
    @InterfaceAudience.Private
    public SimulationConfig master(Master master) {
        throw new UnsupportedOperationException();
    }

    @Override
    @InterfaceAudience.Private
    public Master master() {
        // Created once on the first call and then returned from the field on later calls.
        Master master = this.master;
        if (this.master == null) {
            master = this.master = new SimulationMaster();
        }
        return master;
    }

    /**
     * 模拟的从机数量
     */
    public SimulationConfig slaveCount(int slaveCount) {
        // Same rule as the constructor: zero is allowed and a negative count throws.
        if (slaveCount < 0){
            throw new IllegalArgumentException();
        }
        this.slaveCount = slaveCount;
        return this;
    }

    public int slaveCount() {
        return slaveCount;
    }

    /**
     * 主机地址，未设置时使用本机地址
     */
    public SimulationConfig slaveHost(int slaveID, InetAddress host) {
        // Null hosts are rejected, so a null from the map in slaveHost(int) always means the host
        // was not set.
        if (host == null) {
            throw new IllegalArgumentException();
        }
        slaveHosts.put(slaveID, host);
        return this;
    }

    @InterfaceAudience.Private
    public InetAddress slaveHost(int slaveID) {
        InetAddress host = slaveHosts.get(slaveID);
        if (host != null) {
            return host;
        } else {
            try {
                // Falls back to this machine's address, or to the loopback address if the local
                // host name cannot be resolved. The fallback is not stored in the map.
                return InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                return InetAddress.getLoopbackAddress();
            }
        }
    }

    @Override
    public String instanceID() {
        if (instanceID == null) {
            // Generated once as "sim." followed by a random UUID, so each unnamed simulated
            // instance gets its own ID.
            instanceID = "sim." + UUID.randomUUID();
        }
        return instanceID;
    }

    @Override
    public String instanceName() {
        // Defaults to "sim" when no name was set.
        if (instanceName == null) {
            instanceName = "sim";
        }
        return instanceName;
    }

    @InterfaceAudience.Private
    @Override
    public void describe(Logger log) throws Exception {
        super.describe(log);
        if (log.isDebugEnabled()) {
            log.debug("Slave count = {}", slaveCount());
            // Logs only hosts set explicitly, labelled nominal; slaves that use the fallback
            // address do not appear.
            for (Map.Entry<Integer, InetAddress> e : slaveHosts.entrySet()) {
                log.debug("Slave {} host (nominal) = {}", e.getKey(), e.getValue());
            }
        }
    }

}
