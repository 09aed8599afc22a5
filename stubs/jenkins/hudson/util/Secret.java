/* Stand-in for Jenkins: a secret value of a credential. */
package hudson.util;

public final class Secret {
    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    public static Secret fromString(String data) {
        return new Secret(data == null ? "" : data);
    }

    public String getPlainText() {
        return value;
    }
}
