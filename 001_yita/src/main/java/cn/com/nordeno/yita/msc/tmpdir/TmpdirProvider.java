package cn.com.nordeno.yita.msc.tmpdir;

import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.msc.spi.MasterConnector;
import cn.com.nordeno.yita.msc.spi.MscServicesProvider;
import cn.com.nordeno.yita.msc.spi.SlaveConnector;
import cn.com.nordeno.yita.spi.YitaServiceLoader;

import org.apache.hadoop.fs.Path;

/**
 * Master/slave communication provider for a master and slaves in separate processes. The state
 * that the simulation keeps in one JVM is kept here in small files of the instance's directory
 * under the shared cluster.tmpdir, which every process reaches through a Hadoop FileSystem.
 */
@InterfaceAudience.Private
public final class TmpdirProvider extends MscServicesProvider {

    private Path directory;

    private long pollingInterval;

    /**
     * The directory is {@code <cluster.tmpdir>/<instance ID>/msc}: master and slaves build their
     * service loaders with the same instance ID.
     */
    @Override
    protected void startProvider(YitaServiceLoader loader) throws Exception {
        Configuration config = loader.getConfig();
        directory = new Path(config.getString("cluster.tmpdir") + "/" + loader.getInstanceIdentifier() + "/msc");
        pollingInterval = config.getLong(YITA.TMP_FILE_POLLING_IVAL_CFG, 100L);
    }

    @Override
    public void initialize(cn.com.nordeno.yita.msc.Configuration configuration) {
    }

    @Override
    public MasterConnector newMasterConnector() throws Exception {
        return new TmpdirConnector(directory, pollingInterval);
    }

    @Override
    public SlaveConnector newSlaveConnector() throws Exception {
        return new TmpdirConnector(directory, pollingInterval);
    }
}
