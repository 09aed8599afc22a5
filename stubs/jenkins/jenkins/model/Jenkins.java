/*
 * Stand-in for Jenkins: the one controller, with its root folder (JENKINS_HOME), the current
 * user's permissions (all, as on an unsecured Jenkins, unless a test takes some away) and its
 * extensions. There is no plugin manager.
 */
package jenkins.model;

import com.thoughtworks.xstream.XStream;

import hudson.Plugin;
import hudson.security.Permission;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class Jenkins {
    public static final Permission ADMINISTER = new Permission("Jenkins.Administer");
    /** Persists configuration and builds as XML. */
    public static final XStream XSTREAM = new XStream();

    static {
        XSTREAM.allowTypesByWildcard(new String[] {"io.jenkins.**"});
    }

    private static Jenkins instance = new Jenkins(
            new File(StringUtils.defaultIfBlank(System.getenv("JENKINS_HOME"), "target/jenkins-home")));

    private final File root;
    private final Set<Permission> denied = new HashSet<>();
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    private Jenkins(File root) {
        this.root = root;
    }

    public static Jenkins get() {
        return instance;
    }

    /** Stand-in only: starts a new controller over {@code root}, with all permissions and no extensions yet. */
    public static Jenkins reset(File root) {
        instance = new Jenkins(root);
        return instance;
    }

    public File getRootDir() {
        return root;
    }

    public Plugin getPlugin(String shortName) {
        // Always null, as if no plugin were installed; Jenkins returns the plugin when it is.
        return null;
    }

    /** Stand-in only: takes permissions away from the current user. */
    public void deny(Permission... permissions) {
        denied.addAll(List.of(permissions));
    }

    public boolean hasPermission(Permission permission) {
        return !denied.contains(permission);
    }

    public void checkPermission(Permission permission) {
        if (!hasPermission(permission)) {
            // Throws SecurityException, where Jenkins throws Spring Security's
            // AccessDeniedException, so catch clauses differ.
            throw new SecurityException("Missing permission " + permission);
        }
    }

    /** The one instance of an extension, created on first use as Jenkins creates {@code @Extension}s. */
    public synchronized <T> T getExtension(Class<T> type) {
        Object extension = extensions.get(type);
        if (extension == null) {
            try {
                // Creates any class with a public no-argument constructor, where Jenkins returns
                // only registered extensions and null for others.
                extension = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
            extensions.put(type, extension);
        }
        return type.cast(extension);
    }
}
