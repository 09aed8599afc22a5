/* Stand-in for Jenkins: an agent or the controller. */
package hudson.model;

public abstract class Node { }
