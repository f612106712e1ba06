package cn.com.nordeno.yita.runtime.license;

import cn.com.nordeno.yita.YITA;
import cn.com.nordeno.yita.conf.Configuration;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.converters.extended.ISO8601DateConverter;
import com.thoughtworks.xstream.io.naming.NoNameCoder;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the YITA license, including signature verification.
 */
@InterfaceAudience.Private
@XStreamAlias("yita_license")
public final class License {
	/**
	 * Parses license files. Only the types allowed in the static block below may appear, so any
	 * other class named in the XML fails to load.
	 */
	protected static final XStream xStream = new XStream(new XppDriver(
			new NoNameCoder()));
	/**
	 * Re-serializes a parsed license without its signature to rebuild the exact bytes that were
	 * signed. Any change to its aliases, fields or date format changes those bytes and breaks
	 * every issued license.
	 */
	protected static final XStream signableXStream = new XStream(
			new XppDriver(new NoNameCoder()));

	private static final String PUBLIC_KEY_PEM = "MIIDRzCCAjoGByqGSM44BAEwggItAoIBAQDASMu4UcgmwpsVqecp3S2ac8zREY6e6QEAbdzbx490ITTE18fXbn2i3JaaXK94a7PM7FkxIZfC4aqbGMfLKB1l1eDYHGWu3lHmkn5GY8vaMMlMh5DpGElzlNtTzgr0yRXj9+MvZJ2PZTU/tggnUGwdItbf3JI22mBT2LshmQw+65Ez7SkUghmhzuUZcVAUv6x+QlXIEgy8LhluwAdXHHi0WAexk5myUwZFyWFts7ACoWFOBMScD/RYrml8TU+9H4qYTRJo2CiRBxzAZYzg/oC4ED+REU27ZqA3j0DADvgc45zQ4tOrnUoqQXNxSnf9eM6DLpCOfzAQBhjCy8AaVyNzAiEAsF/zcGm/ZuAR/qCPMKUdo5Gd7b2eGar1F+NwMK1KG1UCggEBALr2G7L8lRaWX3Fx4pbIxh/1Wije2kfNLIi+o0ROSUp9tOdripbhEIpIchedByNVz3XncRZwhBuhQz4SCPHeYVQxA00rS+dnbDsgFIyD8ldbDwkBpp5JULcciDABzIab05CBAy66zQdFD2JQ73MKEp0Oiz1pV41Lp0uiITkdjQzVIITWLYQDmTV6xeGg0/6Jie9oXdxv5MxZvbGW4x42lVaH5UXFaRaxEbWbFz9CfLhtkkVmTQkH+V/Ja0L27c4eTRjz77pWT0NvwZ1rxCpkrDkayiPQOAq88w7wKupeDDAiqOLkPBQ3stsrKqEgWqnAnuI2ZpTf56odPzdnEPVwPW4DggEFAAKCAQAdiMYcn2cLEnKAAWH9YQedRetZdiObl7+JlcaG9kR/nd8WELREQO3oV/yr+sCeobKAuZkWs+Oai2chVtntxJyTgtsE00RA7HIMdKdYcB09libnuzQyC2Pl4XF2Nblu/OtH92JKWN/+0b/0DjWbN+Xhpda/Yea3d6nXZvem1bqrI7apA7F1bq/AF+ghIdMO+VW9h/Cn70IzQP0IHarTafv46tLm8kwB8d6ISJGvXZvLkxshsRgJTopq5NrTRQvJbA6+P04BGqhWKWFGoYx2zKRp/fvciRCia3xwE2osWvILz4VlsaIktQPaDZ/IU8UK8zlHlg+4nZjM2G60otrWH2AS";

	private static final String LICENSE_FILE_NAME = "license.xml";

	private static final Logger LOG = LoggerFactory.getLogger(License.class);

	/** The singleton license instance. */
	private static License license = null;

	static {
		// NONE first clears all permissions, so only null, primitives, License, String and Date
		// are accepted by the lines that follow.
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.allowTypes(new Class[] { License.class, String.class,
				Date.class });
		// Parsing and re-serializing must use the same date converter, or dates written back for
		// verification would differ from those that were signed.
		xStream.registerConverter(new ShanghaiDateConverter());
		xStream.processAnnotations(License.class);

		// A signature cannot cover itself, so it is left out of the signed form.
		signableXStream.omitField(License.class, "signature");
		signableXStream.registerConverter(new ShanghaiDateConverter());
		signableXStream.processAnnotations(License.class);
	}

	/**
	 * Conf license file location
	 **/
	private static String CONF_LICENSE_FILE = "license.file";

	/**
	 * The product license version.
	 */
	@XStreamAsAttribute
	private String version = "";

	/**
	 * The serial number of this instance of the product.
	 */
	@XStreamAlias("serial")
	private int serialNum;

	/**
	 * The name of the licensee.
	 */
	private String licensee = "";

	/**
	 * The organization the licensee belongs to.
	 */
	private String organization = "";

	/**
	 * The licensee's email.
	 */
	private String email = "";

	/**
	 * The type of license.
	 */
	private int type = 1;

	/**
	 * The issue date of this license.
	 */
	@XStreamAlias("issue_date")
	private Date issueDate;

	/**
	 * The expiration date of this license.
	 */
	@XStreamAlias("expiration_date")
	private Date expirationDate;

	/**
	 * The number of managed nodes licensed.
	 */
	@XStreamAlias("licensed_nodes")
	private int licensedNodes = 1;

	/**
	 * The bound versions, expressed as a regular expression, e.g.
	 * [0-2]\.[0-5]\.[0-9] would match versions 0.0.0 through 2.5.9.
	 */
	@XStreamAlias("version_regex")
	private String versionRegex = "";

	/**
	 * The length of the grace period after the expiration date in days.
	 */
	@XStreamAlias("grace_period")
	private int gracePeriod = 0;

	/**
	 * The digital signature for this licensefile.
	 */
	private String signature = "";

	/**
	 * Load the license on first use.
	 * 
	 * @throws LicenseException
	 */
	private static synchronized void ensureLoaded() throws LicenseException {
		// Loads once under the class lock. A failed load leaves the license null, so the next call
		// tries again.
		if (license == null)
			loadDefault();
	}

	/**
	 * Load the license with default settings
	 */
	private static final void loadDefault() throws LicenseException {
		loadLicense((Configuration) null);
	}

	/**
	 * Load the yita license from specified Configuration
	 * 
	 * @param conf
	 * @throws LicenseException
	 */
	private static final void loadLicense(Configuration conf)
			throws LicenseException {
		BufferedReader licenseReader = null;
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = License.class.getClassLoader();
		}
		// The default location is the path part of this URL, which is then opened as a plain file.
		URL myURL = cl.getResource(LICENSE_FILE_NAME);
		if (conf == null) {
			conf = YITA.getInstance().getConfig();
		}

		// A "license.file" entry in the configuration takes precedence over the classpath
		// resource.
		String licenseFileLoc = conf.getString(CONF_LICENSE_FILE,
				myURL == null ? "" : myURL.getFile());
		if (licenseFileLoc == null || licenseFileLoc.isEmpty()) {
			throw new LicenseException(LOG, "YITA License File not found\n");
		}
		try {
			LOG.info("Reading license from: " + licenseFileLoc);
			File licenseFile = new File(licenseFileLoc);
			licenseReader = new BufferedReader(new FileReader(licenseFile));

			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = licenseReader.readLine()) != null) {
				// readLine drops line breaks. Verification uses the parsed object, not this text,
				// so the file's layout does not matter.
				sb.append(line);
			}
			licenseReader.close();

			// Only IOException is wrapped below. XStream's parse errors are unchecked and
			// propagate unchanged.
			License loadedLicense = (License) xStream.fromXML(sb.toString());

			// Verify the signature of the license file
			boolean signatureVerified = verifySignature(loadedLicense);
			if (!signatureVerified) {
				throw new LicenseException(LOG,
						"License file can not be verified with digital signature");
			}

			// License file is valid, set loaded license as current license
			// instance
			license = loadedLicense;

		} catch (IOException e) {
			throw new LicenseException(LOG, e);

		} finally {
			if (licenseReader != null) {
				try {
					licenseReader.close();
				} catch (IOException ioe) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Verify the signature of the given license
	 * 
	 * @param loadedLicense
	 * @return true if the signature is valid
	 * @throws LicenseException
	 */
	private static boolean verifySignature(License loadedLicense)
			throws LicenseException {
		try {

			// Base64 of an X.509-encoded DSA public key.
			byte[] headerBytes = new Base64().decode(PUBLIC_KEY_PEM);
			X509EncodedKeySpec encoded = new X509EncodedKeySpec(headerBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("DSA");
			PublicKey publicKey = keyFactory.generatePublic(encoded);

			Signature signature = Signature.getInstance("SHA1withDSA");
			signature.initVerify(publicKey);
			// Uses the platform default charset, so non-ASCII values verify only if the signer
			// encoded them the same way.
			signature.update(signableXStream.toXML(loadedLicense).getBytes());

			byte[] signatureByte = DatatypeConverter
					.parseBase64Binary(loadedLicense.signature);
			return signature.verify(signatureByte);

		} catch (Exception e) {
			// Key, encoding or signature-format errors surface as LicenseException rather than as
			// false.
			throw new LicenseException(LOG, e);
		}
	}

	/**
	 * Determine if this license has expired.
	 * 
	 * @return boolean True if this package has expired.
	 */
	public static boolean isExpired() throws LicenseException {
		ensureLoaded();

		Date now = new Date();
		// Expired only strictly after the expiration instant. The exact instant still counts as
		// valid.
		if (now.compareTo(license.expirationDate) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Determine if this license has expired but is still in grace period.
	 * 
	 * @return boolean True if the license is expired but in the grace period.
	 */
	public static boolean isInGracePeriod() throws LicenseException {
		ensureLoaded();

		Date now = new Date();
		Calendar calan = Calendar.getInstance();
		calan.setTime(license.expirationDate);
		// Days are added in the default time zone. For example, a grace period of 0 makes graceEnd
		// equal the expiration date, so the license is never in grace.
		calan.add(Calendar.DATE, license.gracePeriod);
		Date graceEnd = calan.getTime();

		// Both bounds are exclusive.
		if (now.after(license.expirationDate) && now.before(graceEnd)) {
			return true;
		}
		return false;
	}

	/**
	 * Return whether the number of nodes is within the license based on the
	 * given count.
	 * 
	 * @param <code>nodeCount</code> The current number of nodes.
	 * @return boolean True if the actual number of managed nodes is less than
	 *         or equal to the number of licensed nodes.
	 */
	public static boolean withinNodeLimit(int nodeCount) throws LicenseException {
		ensureLoaded();

		// A count equal to the limit is allowed.
		return nodeCount <= license.licensedNodes;
	}

	/**
	 * Return whether the currently installed package matches the pattern
	 * allowed by the license.
	 * 
	 * @param <code>version</code> The version of the package.
	 * @return boolean True if the product's version matches the license
	 *         specification.
	 */
	public static boolean versionMatches(String version)
			throws LicenseException {
		ensureLoaded();

		// The regex must match the whole version string, not a substring.
		return version.matches(license.versionRegex);
	}

	/**
	 * Evaluates the license against the current YITA version and the given
	 * node count.
	 * 
	 * @param <code>nodeCount</code>
	 * @return LicenseStatus
	 * @throws LicenseException
	 */
	public static LicenseStatus checkStatus(int nodeCount)
			throws LicenseException {
		ensureLoaded();
		String version;
		try {
			version = VersionInfo.getVersion();
		} catch (VersionInfo.VersionException e) {
			throw new LicenseException(LOG,
					"Error comparing YITA version against license", e);
		}

		// Checks run in this order: expiry, then version, then node count. An expired license past
		// its grace period reports EXPIRED even if version or node count would also fail.
		if (isExpired()) {
			if (isInGracePeriod()) {

				if (versionMatches(version)) {
					if (withinNodeLimit(nodeCount)) {
						return LicenseStatus.GRACE_OK;
					}
					return LicenseStatus.EXCEEDS_LIMITS;
				}

				return LicenseStatus.UNSUPPORTED_VERSION;
			}
			return LicenseStatus.EXPIRED;
		}

		if (versionMatches(version)) {
			if (withinNodeLimit(nodeCount)) {
				return LicenseStatus.OK;
			}

			return LicenseStatus.EXCEEDS_LIMITS;
		}

		return LicenseStatus.UNSUPPORTED_VERSION;
	}

	/**
	 * Print detailed information about a license in the log.
	 * 
	 * @param log
	 * @throws LicenseException
	 */
	public static void logDetails(Logger log) throws LicenseException {
		ensureLoaded();
		// Leaves out email, gracePeriod, version and signature, unlike toString.
		StringBuffer details = new StringBuffer();
		details.append("YITA License:").append("\n");
		details.append("\t").append("licensee: " + license.licensee)
				.append("\n");
		details.append("\t").append("organization: " + license.organization)
				.append("\n");
		details.append("\t").append("type: " + license.type).append("\n");
		details.append("\t").append("issueDate: " + license.issueDate)
				.append("\n");
		details.append("\t")
				.append("expirationDate: " + license.expirationDate)
				.append("\n");
		details.append("\t")
				.append("licensedNodes: " + license.licensedNodes)
				.append("\n");
		details.append("\t").append("versionRegex: " + license.versionRegex)
				.append("\n");
		log.info(details.toString());
	}

	/**
	 * Returns a string represention of this license.
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		StringBuffer details = new StringBuffer();
		details.append("YITA License").append("\n");
		details.append("\t").append("version: " + version).append("\n");

		details.append("\t").append("licensee: " + licensee).append("\n");
		details.append("\t").append("organization: " + organization)
				.append("\n");
		details.append("\t").append("email: " + email).append("\n");
		details.append("\t").append("type: " + type).append("\n");
		details.append("\t").append("issueDate: " + issueDate).append("\n");
		details.append("\t")
				.append("expirationDate: " + expirationDate).append("\n");
		details.append("\t")
				.append("licensedNodes: " + licensedNodes).append("\n");
		details.append("\t").append("versionRegex: " + versionRegex)
				.append("\n");
		details.append("\t").append("gracePeriod: " + gracePeriod)
				.append("\n");
		details.append("\t").append("signature: " + signature).append("\n");
		return details.toString();
	}

	public enum LicenseStatus {
		/**
		 * When the license is not expired and all limits are satisfied.
		 */
		OK,

		/**
		 * When the license is expired but still in its grace period and all
		 * limits are satisfied.
		 */
		GRACE_OK,

		/**
		 * When the number of managed nodes exceeds the licensed limit.
		 */
		EXCEEDS_LIMITS,

		/**
		 * When the license is expired and outside of the grace period.
		 */
		EXPIRED,

		/**
		 * When the version is not supported by this license.
		 */
		UNSUPPORTED_VERSION;

		public static LicenseStatus[] copyOfValues() {
			// Returns a separate array, so changing it does not affect the constants.
			return values().clone();
		}
	}

	/**
	 * Writes dates as ISO 8601 without milliseconds in the Asia/Shanghai
	 * time zone.
	 */
	private static class ShanghaiDateConverter extends ISO8601DateConverter {

		/**
		 * Only writing is overridden. Reading is inherited, so an offset given in the file is
		 * honoured. Output looks like yyyy-MM-ddTHH:mm:ss+08:00.
		 */
		public String toString(Object toConvert) {
			Calendar c = Calendar.getInstance(TimeZone
					.getTimeZone("Asia/Shanghai"));
			c.setTime((Date) toConvert);
			return new DateTime(c).toString(ISODateTimeFormat.dateTimeNoMillis());
		}

	}
}
