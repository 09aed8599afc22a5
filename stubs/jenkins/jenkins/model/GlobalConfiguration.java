/* Stand-in for Jenkins: a section of the System page, kept in <root>/<class name>.xml. */
package jenkins.model;

import hudson.ExtensionList;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest;

public abstract class GlobalConfiguration {

    public static ExtensionList<GlobalConfiguration> all() {
        return new ExtensionList<>();
    }

    /** Called by the System page's Save with this section's part of the form. */
    public abstract boolean configure(StaplerRequest req, JSONObject json);

    private File getConfigFile() {
        return new File(Jenkins.get().getRootDir(), getClass().getName() + ".xml");
    }

    public synchronized void load() {
        File file = getConfigFile();
        if (file.exists()) {
            Jenkins.XSTREAM.fromXML(file, this);
        }
    }

    public synchronized void save() {
        File file = getConfigFile();
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.writeString(file.toPath(), Jenkins.XSTREAM.toXML(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
