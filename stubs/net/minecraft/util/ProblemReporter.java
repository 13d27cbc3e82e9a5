// Plain stand-in for the host's ProblemReporter.
package net.minecraft.util;

/** Where value-IO reports fields it could not read or write. */
public interface ProblemReporter {
	ProblemReporter DISCARDING = problem -> {};

	void report(String problem);
}
