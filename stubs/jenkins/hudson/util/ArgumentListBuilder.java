/* Stand-in for Jenkins: a command line whose masked arguments are hidden in the build log. */
package hudson.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * A null argument is stored in this stub, unlike Jenkins, which skips it.
 */
public class ArgumentListBuilder {
    private final List<String> args = new ArrayList<>();
    private final BitSet masks = new BitSet();

    public ArgumentListBuilder(String... args) {
        for (String a : args) {
            add(a);
        }
    }

    public ArgumentListBuilder add(String a) {
        args.add(a);
        return this;
    }

    public ArgumentListBuilder addMasked(String a) {
        masks.set(args.size());
        return add(a);
    }

    public List<String> toList() {
        return args;
    }

    public boolean[] toMaskArray() {
        boolean[] result = new boolean[args.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = masks.get(i);
        }
        return result;
    }
}
