/* Stand-in for Jenkins (credentials plugin): the domain requirements of a URI. */
package com.cloudbees.plugins.credentials.domains;

import java.util.ArrayList;
import java.util.List;

public class URIRequirementBuilder {
    private final List<DomainRequirement> requirements = new ArrayList<>();

    /** The stand-in's store has one global domain, so a URI adds no requirement. */
    public static URIRequirementBuilder fromUri(String uri) {
        return new URIRequirementBuilder();
    }

    public List<DomainRequirement> build() {
        return requirements;
    }
}
