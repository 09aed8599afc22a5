/* Stand-in for Jenkins (credentials plugin): a condition on where a credential may be used. */
package com.cloudbees.plugins.credentials.domains;

public class DomainRequirement { }
