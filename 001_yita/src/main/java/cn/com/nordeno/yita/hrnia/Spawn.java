package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Builds and starts local, ssh-remote or detached processes, quoting every argument for sh.
 */
@InterfaceAudience.Private
public final class Spawn {

    /**
     * Name of the environment variable through which a process
     * spawned with <code>setYitaPid</code> learns its pid.
     */
    public static final String YITA_PID_ENV = "YITA_PID";

    /**
     * Spawn a process.
     * <ul>
     * <li><code>host</code> should be null to run the process
     * on the local host; otherwise it is the host to run it on via ssh.</li>
     * <li><code>workingDir</code> should be null to use the same
     * working directory as the current process; otherwise the
     * command is run from it through sh.</li>
     * <li><code>env</code> is the environment of a local process,
     * which inherits nothing; for a remote host it is set through sh.</li>
     * <li><code>detach</code> if true, run the process in a new
     * process group.</li>
     * <li><code>setYitaPid</code> if true, {@link #YITA_PID_ENV} is
     * set to the PID of the spawned process</li>
     * <li><code>command</code> is the command and its arguments.</li>
     * <li><code>inheritOutPipes</code> if true, inherit stdout and stderr.</li>
     * <li><code>debugPrefix</code> prefix for debug message</li>
     * </ul>
     */
    public static Process spawn(String host,
                                String workingDir,
                                Map<String, String> env,
                                boolean detach,
                                boolean setYitaPid,
                                List<String> command,
                                boolean inheritOutPipes,
                                Logger log,
                                String debugPrefix)
        throws IOException {

        // A local command is wrapped in sh only when a working directory or pid must be set,
        // otherwise it runs directly.
        if (host == null) {
            if (workingDir != null || setYitaPid) {
                command = makeShCommand(workingDir, null, setYitaPid,
                                        command, log, debugPrefix);
                if (log.isDebugEnabled()) {
                    String debugMsg = debugPrefix + " wrapped in sh to set";
                    if (workingDir != null) {
                        debugMsg += " working directory";
                    }
                    if (setYitaPid) {
                        if (workingDir != null) {
                            debugMsg += " and";
                        }
                        debugMsg += " pid";
                    }
                    log.debug(debugMsg);
                }
            }
            else {
                log.debug(debugPrefix);
            }
        }
        else {
            // For a remote host, env is passed into the sh script as assignments, because the
            // local environment is cleared below.
            command = makeSshCommand(host, workingDir, env, setYitaPid,
                                     command, log, debugPrefix);
            log.debug(debugPrefix + " wrapped in ssh:");
        }

        // perl puts itself in a new process group and then execs the command, which may already be
        // an sh or ssh wrapper. Signals sent to the caller's group then do not reach it.
        if (detach) {
            List<String> detachCmd = new ArrayList<String>();
            detachCmd.add("perl");
            detachCmd.add("-e");
            detachCmd.add("use POSIX; setpgid(0,0); " +
                    "exec(@ARGV); die(\"failed to execute $ARGV[0]: $!\\n\");");
            detachCmd.addAll(command);
            command = detachCmd;
        }
        if (log.isDebugEnabled()) {
            for (int i = 0; i < command.size(); ++i) {
                log.debug("[" + i + "]=" + command.get(i));
            }
        }

        ProcessBuilder builder
            = new ProcessBuilder(command);
        // The child inherits nothing: a local process gets only env, and a null env gives it an
        // empty environment.
        builder.environment().clear();
        if (host == null && env != null) {
            builder.environment().putAll(env);
        }
        if (inheritOutPipes) {
            builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        }
        return builder.start();
    }

    /**
     * For example workingDir /tmp and target [java, a b] give [/bin/sh, -c, "cd '/tmp' && 'java'
     * 'a b' "].
     */
    public static ArrayList<String> makeShCommand(String workingDir,
                                                       Map<String, String> envHints,
                                                             boolean setYitaPid,
                                                             List<String> target,
                                                             Logger log,
                                                             String hostedOn) {
        if (log.isDebugEnabled()) {
            log.debug(hostedOn);
            for (int i = 0; i < target.size(); ++i) {
                log.debug("[" + i + "]=" + target.get(i));
            }
        }
        ArrayList<String> command = new ArrayList<String>();
        command.add("/bin/sh");
        command.add("-c");
        String script = "";
        if (workingDir != null) {
            script += "cd " + shQuote(workingDir) + " && ";
        }
        if (envHints != null) {
            for (Map.Entry<String, String> ent
                    : envHints.entrySet()) {
                script += ent.getKey()
                    + "=" + shQuote(ent.getValue())
                    + " ";
            }
        }
        if (setYitaPid) {
            // exec keeps the sh's pid, so $$ is the pid of the target command itself.
            script += YITA_PID_ENV + "=$$ exec ";
        }
        for (String cmdPart : target) {
            script += shQuote(cmdPart) + " ";
        }
        command.add(script);
        return command;
    }

    private static ArrayList<String> makeSshCommand(String host,
                                                  String workingDir,
                                                  Map<String, String> envHints,
                                                  boolean setYitaPid,
                                                  List<String> target,
                                                  Logger log,
                                                  String hostedOn) {
        ArrayList<String> command = new ArrayList<String>();
        command.add("ssh");
        command.add("-oPasswordAuthentication=no");
        command.add(host);
        ArrayList<String> script
            = makeShCommand(workingDir, envHints, setYitaPid, target, log, hostedOn);
        if (log.isDebugEnabled()) {
            log.debug(hostedOn + " wrapped in sh");
            for (int i = 0; i < script.size(); ++i) {
                log.debug("[" + i + "]=" + script.get(i));
            }
        }
        // ssh joins its arguments into one remote shell string, so the sh command is quoted a
        // second time.
        for (String scriptPart : script) {
            command.add(shQuote(scriptPart));
        }
        return command;
    }

    /**
     * A single quote becomes '\'' inside the quoted string. For example it's becomes 'it'\''s'.
     */
    public static String shQuote(String s) {
        return "'"
            + s.replaceAll("'", "'\\\\''")
            + "'";
    }
}
