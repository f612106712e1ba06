/*
 * Lists the commands a master can give a slave, each tied to a string code. forCode turns a
 * received code back into its constant.
 */
package cn.com.nordeno.yita.msc;

import cn.com.nordeno.yita.YitaRuntimeException;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

@InterfaceAudience.Private
public enum SlaveInstruction {
	EXECUTE("runJob"),

	EXECUTE_WITH_STATE("runJobWithSlaveState"),

	TERMINATE("terminate")

	;

	private final String code;


	SlaveInstruction(String code) {
		this.code = code;
	}


	/**
	 * Scans the three constants in turn. A null or unmatched code, such as "stop", throws
	 * UnknownSlaveInstructionException and never returns null.
	 */
	public static SlaveInstruction forCode(String code) {
		for (SlaveInstruction instruction : values()) {
			if (instruction.code.equals(code))
				return instruction;
		}

		throw new UnknownSlaveInstructionException("unknown instruction: "+code);
	}


	public String code() {
		return code;
	}


	public static class UnknownSlaveInstructionException extends YitaRuntimeException {

		UnknownSlaveInstructionException(String message) {
			super(message);
		}
	}
}
