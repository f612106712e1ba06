package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Public
public class BindableNotOwnedException extends IllegalBindingException {
	/**
	 * Message-only subtype, so IllegalBindingException handlers also catch it.
	 */
	public BindableNotOwnedException(String message) {
		super(message);
	}
}
