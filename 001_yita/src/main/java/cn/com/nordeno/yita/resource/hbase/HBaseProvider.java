/*
 * Holds the table name and Hadoop configuration shared by HBase reader and writer providers, and
 * checks at construction that HBase is reachable with that configuration. The configuration field
 * is transient. Java serialization goes through writeReplace, which stores the configuration as
 * XML in serializedConfig, and readResolve, which rebuilds a configuration from those bytes on the
 * receiving side. Subclasses use getConfiguration and getTableName when opening tables.
 */
package cn.com.nordeno.yita.resource.hbase;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.AbstractProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.WriteAbortedException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HBase {@link ReaderProvider}와 {@link WriterProvider}를 위한 추상 클래스로서
 * 해당 클래스를 상속하는 하위 클래스는 어떤 작업을 수행하는지에 따라 함께 구현되는
 * {@link Framer}, {@link RecordReader}, {@link RecordWriter}를 결정한다.
 * <p>
 * 
 * @see HBaseReaderProvider
 * @see HBaseWriterProvider
 */
@InterfaceAudience.Public
public abstract class HBaseProvider extends AbstractProvider {
	public static final Logger LOG = LoggerFactory.getLogger(HBaseProvider.class);
	final String tableName;
	transient Configuration configuration;
	private byte[] serializedConfig;
	
	public HBaseProvider(String tableName) throws IllegalArgumentException, HBaseException {
		// The configuration is built from HBase's default resources. Availability is checked
		// before the name is validated, so an unreachable cluster is reported even when the name
		// is null.
		this.configuration = HBaseConfiguration.create();
		
		try {
			HBaseAdmin.checkHBaseAvailable(this.configuration);
		} catch (Exception e) {
			throw new HBaseException(LOG, "HBase is not available", e);
		}

		if (tableName == null)
			throw new IllegalArgumentException("Specified null table name");
		this.tableName = tableName;
	}
	
	public HBaseProvider(Configuration config, String tableName) throws IllegalArgumentException, HBaseException {
		if (config == null)
			throw new IllegalArgumentException("Specified null configuration");
		LOG.debug("Using custom configuration: {}", config);
		// A copy is stored, so later changes to the caller's object do not alter this provider;
		// the availability check below still uses the caller's object.
		configuration = new Configuration(config);
		try {
			HBaseAdmin.checkHBaseAvailable(config);
		} catch (Exception e) {
			throw new HBaseException(LOG, "HBase is not available", e);
		}

		if (tableName == null)
			throw new IllegalArgumentException("Specified null table name");
		this.tableName = tableName;
	}
	

	/**
	 * Called before serialization; returning this keeps the same instance, which now carries the
	 * XML bytes in serializedConfig.
	 */
	protected Object writeReplace() throws ObjectStreamException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			configuration.writeXml(bos);
		} catch (IOException e) {
			throw new WriteAbortedException(
					"exception while serializing " + configuration.getClass().getName(), e);
		}
		serializedConfig = bos.toByteArray();
		return this;
	}

	/**
	 * Called after deserialization: starts from HBase defaults, layers the serialized XML on top,
	 * then drops the bytes.
	 */
	protected Object readResolve() throws ObjectStreamException {
		configuration = HBaseConfiguration.create();
		configuration.addResource(new ByteArrayInputStream(serializedConfig),
				"HbaseProvider serialized config");
		serializedConfig = null;
		return this;
	}
	
	/**
	 * hbase connection 에 사용될 hbase configration
	 * @return hbase configration
	 */
	public final Configuration getConfiguration() {
		return configuration;
	}
	
	/**
	 * 해당 클래스가 접근할 hbase table name
	 * @return hbase table name
	 */
	public String getTableName() {
		return tableName;
	}
}
