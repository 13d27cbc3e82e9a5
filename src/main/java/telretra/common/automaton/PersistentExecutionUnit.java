package telretra.common.automaton;

import telretra.content.runtime.ExecutionUnit;

/** An execution unit that can be saved with its automaton and restored later. */
public interface PersistentExecutionUnit extends ExecutionUnit {

	/** The unit's whole state, for {@link ExecutionUnitFactory#restore}. */
	byte[] saveState();

	/** The seed the unit runs with. */
	long seed();
}
