/* Stand-in for Jenkins: the options of a dropdown. */
package hudson.util;

import java.util.ArrayList;

public class ListBoxModel extends ArrayList<ListBoxModel.Option> {
    private static final long serialVersionUID = 1L;

    public void add(String name, String value) {
        add(new Option(name, value));
    }

    /** One option: its shown name and its value. */
    public static final class Option {
        public final String name;
        public final String value;

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
