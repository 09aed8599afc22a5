/* Stand-in for Jenkins: a build step that runs in a workspace, in freestyle jobs and Pipeline. */
package jenkins.tasks;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;

public interface SimpleBuildStep {
    void perform(Run<?, ?> run, FilePath workspace, EnvVars env, Launcher launcher, TaskListener listener)
            throws InterruptedException, IOException;
}
