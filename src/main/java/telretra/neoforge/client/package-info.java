/**
 * Makes unannotated types in this package non-null by default.
 */
@NullMarked
package telretra.neoforge.client;

import org.jspecify.annotations.NullMarked;
