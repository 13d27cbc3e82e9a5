/**
 * Makes unannotated types in this package non-null by default.
 */
@NullMarked
package telretra.neoforge.net;

import org.jspecify.annotations.NullMarked;
