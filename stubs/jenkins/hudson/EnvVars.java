/* Stand-in for Jenkins: a build's environment, a sorted map that expands variable references. */
package hudson;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnvVars extends TreeMap<String, String> {
    private static final long serialVersionUID = 1L;
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)}|\\$(\\w+)");

    public EnvVars() { }

    public EnvVars(Map<String, String> values) {
        super(values);
    }

    /** Replaces {@code ${VAR}} and {@code $VAR} of known names; unknown ones stay as written. */
    public String expand(String s) {
        return VARIABLE.matcher(s).replaceAll(m -> {
            String value = get(m.group(1) != null ? m.group(1) : m.group(2));
            return Matcher.quoteReplacement(value != null ? value : m.group());
        });
    }
}
