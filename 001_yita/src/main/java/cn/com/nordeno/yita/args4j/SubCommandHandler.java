package cn.com.nordeno.yita.args4j;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;
import java.util.List;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.Parameters;
import org.kohsuke.args4j.spi.Setter;
import org.kohsuke.args4j.spi.SubCommand;

/**
 * A sub-command handler that stores the sub-command object before parsing the arguments that
 * follow its name. When those arguments are incomplete (for example "horn -help" without the
 * required main class) the parse still fails, but the caller can read the options that were set,
 * such as the sub-command's own -help.
 */
@InterfaceAudience.Private
public class SubCommandHandler extends org.kohsuke.args4j.spi.SubCommandHandler {

	public SubCommandHandler(CmdLineParser parser, OptionDef option, Setter<Object> setter) {
		super(parser, option, setter);
	}

	/**
	 * Instantiates the sub-command, sets it, then parses the remaining arguments into it. The base
	 * class sets the same object again after a successful parse.
	 */
	@Override
	protected Object subCommand(SubCommand c, Parameters params) throws CmdLineException {
		Object command = instantiate(c);
		setter.addValue(command);

		List<String> rest = new ArrayList<String>(params.size());
		for (int i = 1; i < params.size(); i++) {
			rest.add(params.getParameter(i));
		}
		configureParser(command, c).parseArgument(rest);
		return command;
	}
}
