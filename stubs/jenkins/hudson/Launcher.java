/* Stand-in for Jenkins: starts the build's processes; here real local processes. */
package hudson;

import hudson.model.TaskListener;
import hudson.util.ArgumentListBuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class Launcher {
    /** Where the command lines are logged. */
    protected final TaskListener listener;

    protected Launcher(TaskListener listener) {
        this.listener = listener;
    }

    public boolean isUnix() {
        return File.pathSeparatorChar == ':';
    }

    public ProcStarter launch() {
        return new ProcStarter();
    }

    /** Launches processes on the controller itself. */
    public static class LocalLauncher extends Launcher {
        public LocalLauncher(TaskListener listener) {
            super(listener);
        }
    }

    /** One process to start: command, environment, output and working folder. */
    public final class ProcStarter {
        private ArgumentListBuilder cmds;
        private Map<String, String> envs = Map.of();
        private TaskListener stdout;
        private FilePath pwd;

        public ProcStarter cmds(ArgumentListBuilder cmds) {
            this.cmds = cmds;
            return this;
        }

        /** Added to this process's environment. */
        public ProcStarter envs(Map<String, String> envs) {
            this.envs = envs;
            return this;
        }

        /** Standard output and error both go to this listener's log. */
        public ProcStarter stdout(TaskListener stdout) {
            this.stdout = stdout;
            return this;
        }

        public ProcStarter pwd(FilePath pwd) {
            this.pwd = pwd;
            return this;
        }

        /** Logs the command line with masked arguments as {@code ********}, runs it and returns its exit code. */
        public int join() throws IOException, InterruptedException {
            List<String> args = cmds.toList();
            boolean[] masks = cmds.toMaskArray();
            StringBuilder line = new StringBuilder("$");
            for (int i = 0; i < args.size(); i++) {
                line.append(' ').append(masks[i] ? "********" : args.get(i));
            }
            listener.getLogger().println(line);
            ProcessBuilder pb = new ProcessBuilder(args).redirectErrorStream(true);
            pb.directory(new File(pwd.getRemote()));
            pb.environment().putAll(envs);
            Process process = pb.start();
            process.getInputStream().transferTo(stdout.getLogger());
            stdout.getLogger().flush();
            return process.waitFor();
        }
    }
}
