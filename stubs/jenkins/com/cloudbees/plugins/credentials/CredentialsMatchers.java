/* Stand-in for Jenkins (credentials plugin): common credential matchers. */
package com.cloudbees.plugins.credentials;

public final class CredentialsMatchers {
    private CredentialsMatchers() { }

    public static CredentialsMatcher always() {
        return item -> true;
    }

    public static CredentialsMatcher withId(String id) {
        return item -> id.equals(item.getId());
    }

    public static <C extends Credentials> C firstOrNull(Iterable<C> credentials, CredentialsMatcher matcher) {
        for (C c : credentials) {
            if (matcher.matches(c)) {
                return c;
            }
        }
        return null;
    }
}
