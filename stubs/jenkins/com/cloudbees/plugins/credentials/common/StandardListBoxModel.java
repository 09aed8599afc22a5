/* Stand-in for Jenkins (credentials plugin): a credentials dropdown. */
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.Credentials;
import com.cloudbees.plugins.credentials.CredentialsMatcher;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.domains.DomainRequirement;

import hudson.model.Item;
import hudson.util.ListBoxModel;

import java.util.List;

import org.acegisecurity.Authentication;
import org.apache.commons.lang3.StringUtils;

public class StandardListBoxModel extends ListBoxModel {
    private static final long serialVersionUID = 1L;

    public StandardListBoxModel includeEmptyValue() {
        add("- none -", "");
        return this;
    }

    /** Adds the credentials of {@code type} that {@code matcher} selects, as seen by {@code authentication}. */
    public StandardListBoxModel includeMatchingAs(Authentication authentication, Item context,
            Class<? extends Credentials> type, List<DomainRequirement> requirements, CredentialsMatcher matcher) {
        for (Credentials c : CredentialsProvider.lookupCredentials(type, context, authentication, requirements)) {
            if (matcher.matches(c)) {
                add(c.getId(), c.getId());
            }
        }
        return this;
    }

    /** Adds {@code value} when it is set and not listed yet, so a saved choice stays shown. */
    public StandardListBoxModel includeCurrentValue(String value) {
        if (StringUtils.isNotBlank(value) && stream().noneMatch(o -> value.equals(o.value))) {
            add(value, value);
        }
        return this;
    }
}
