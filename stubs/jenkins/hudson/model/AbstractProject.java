/* Stand-in for Jenkins: a freestyle-style job type, named where a step says where it applies. */
package hudson.model;

public abstract class AbstractProject implements Item { }
