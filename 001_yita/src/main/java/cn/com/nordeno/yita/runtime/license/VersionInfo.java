package cn.com.nordeno.yita.runtime.license;

import cn.com.nordeno.yita.YitaLoggedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionInfo {
	private static final Logger LOG = LoggerFactory
			.getLogger(VersionInfo.class);
	/**
	 * Null when the properties file is missing, unreadable or has no "version" key. It is resolved
	 * once when the class initialises.
	 */
	private static final String version;

	static {
		Properties versionInfoProperties = new Properties();
		InputStream versionResource = VersionInfo.class.getClassLoader()
				.getResourceAsStream("yita-version-info.properties");
		String loadedVersion;
		if (versionResource != null) {
			try {
				versionInfoProperties.load(versionResource);
				loadedVersion = versionInfoProperties.getProperty("version");
			} catch (IOException e) {
				// at this point we were unable to get the version
				loadedVersion = null;
			}
		} else {
			// at this point we were unable to get the version
			loadedVersion = null;
		}
		version = loadedVersion;
	}

	/**
	 * Returns the YITA version read from yita-version-info.properties.
	 * 
	 * @return String with YITA version
	 */
	public static String getVersion() throws VersionException {
		// Throws instead of returning null, so checkStatus fails with a LicenseException whenever
		// the version is unknown.
		if (version != null)
			return version;
		throw new VersionException(LOG, "Could not retrieve YITA version");
	}

	/**
	 * Exception indicating an error obtaining version properties in this
	 * artifact.
	 */
	public static class VersionException extends YitaLoggedException {

		public VersionException(Logger LOG, String string) {
			super(LOG, string);
		}

	}
}
