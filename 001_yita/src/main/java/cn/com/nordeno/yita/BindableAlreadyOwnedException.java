package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class BindableAlreadyOwnedException extends IllegalBindingException {
	/**
	 * Message-only subtype, so IllegalBindingException handlers also catch it.
	 */
	public BindableAlreadyOwnedException(String message) {
		super(message);
	}
}
