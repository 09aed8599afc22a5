/* Stand-in for Jenkins: describes a build step to the job configuration page. */
package hudson.tasks;

import hudson.model.AbstractProject;

public abstract class BuildStepDescriptor<T> {
    public abstract boolean isApplicable(Class<? extends AbstractProject> jobType);

    public abstract String getDisplayName();
}
