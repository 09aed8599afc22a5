/* Stand-in for Jenkins' security library: who an operation runs as. */
package org.acegisecurity;

public interface Authentication { }
