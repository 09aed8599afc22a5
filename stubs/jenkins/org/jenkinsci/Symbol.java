/* Stand-in for Jenkins (structs plugin): the short name of a step in Pipeline. */
package org.jenkinsci;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Symbol {
    String[] value();
}
