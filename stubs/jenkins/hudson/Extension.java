/* Stand-in for Jenkins: marks a class that Jenkins creates and registers as an extension. */
package hudson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Extension { }
