/* Stand-in for Jenkins: the verdict of a form field check. */
package hudson.util;

import java.io.IOException;

public final class FormValidation extends IOException {
    private static final long serialVersionUID = 1L;

    public enum Kind { OK, WARNING, ERROR }

    public final Kind kind;

    private FormValidation(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public static FormValidation ok() {
        // A new object each time, where Jenkins returns one shared OK, so compare kind, not
        // identity.
        return new FormValidation(Kind.OK, null);
    }

    public static FormValidation warning(String message) {
        return new FormValidation(Kind.WARNING, message);
    }

    public static FormValidation error(String message) {
        return new FormValidation(Kind.ERROR, message);
    }
}
