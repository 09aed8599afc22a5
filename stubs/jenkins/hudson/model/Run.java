/* Stand-in for Jenkins: one build of a job, with its folder, artifacts, result and actions. */
package hudson.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Run<JobT, RunT> {
    private final transient Item parent;
    private final transient File rootDir;
    private String result;
    private final List<Action> actions = new ArrayList<>();

    public Run(Item parent, File rootDir) {
        this.parent = parent;
        this.rootDir = rootDir;
    }

    public Item getParent() {
        return parent;
    }

    public File getRootDir() {
        return rootDir;
    }

    public File getArtifactsDir() {
        return new File(rootDir, "archive");
    }

    /**
     * Overwrites the result, where Jenkins keeps the worse of the old and new results.
     */
    public void setResult(String result) {
        this.result = result;
    }

    public <T extends Action> T getAction(Class<T> type) {
        for (Action a : actions) {
            if (type.isInstance(a)) {
                return type.cast(a);
            }
        }
        return null;
    }

    public void addAction(Action action) {
        actions.add(action);
    }
}
