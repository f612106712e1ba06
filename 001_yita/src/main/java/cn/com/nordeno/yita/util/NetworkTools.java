package cn.com.nordeno.yita.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Network helpers.
 */
@InterfaceAudience.Private
public final class NetworkTools {
	private NetworkTools() {
	}

	/**
	 * True when host (a name or a literal address) resolves to an address of this machine. A null
	 * or empty host, or one that does not resolve, is not local.
	 */
	public static boolean isLocalMachine(String host) {
		if (host == null || host.isEmpty())
			return false;
		try {
			for (InetAddress address : InetAddress.getAllByName(host)) {
				if (address.isAnyLocalAddress() || address.isLoopbackAddress()
						|| NetworkInterface.getByInetAddress(address) != null)
					return true;
			}
		} catch (UnknownHostException | SocketException e) {
			return false;
		}
		return false;
	}
}
