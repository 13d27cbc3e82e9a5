@NullMarked
package telretra.neoforge;

import org.jspecify.annotations.NullMarked;
