/*
 * Signals license loading, verification or status failures, handing the caller's logger to
 * YitaLoggedException with a message, a cause, or both.
 */
package cn.com.nordeno.yita.runtime.license;

import cn.com.nordeno.yita.YitaLoggedException;

import org.slf4j.Logger;

public class LicenseException extends YitaLoggedException {

	public LicenseException(Logger LOG, String string) {
		super(LOG, string);
	}

	public LicenseException(Logger LOG, Throwable t) {
		super(LOG, t);
	}

	public LicenseException(Logger LOG, String string, Throwable t) {
		super(LOG, string, t);
	}

}
