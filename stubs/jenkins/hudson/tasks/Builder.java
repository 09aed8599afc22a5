/* Stand-in for Jenkins: a build step of a freestyle job. */
package hudson.tasks;

public abstract class Builder { }
