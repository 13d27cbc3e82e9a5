/*
 * Turns a bot's project files into a runnable unit in one of two ways: create compiles and loads
 * main.c fresh with a caller's seed, while restore recompiles the same files and loads a saved VM
 * state into them, reusing the seed stored in the snapshot. Both compile under the sandbox
 * profile, size memory from the hardware's RAM, cap the console at CONSOLE_LIMIT_BYTES and set the
 * action speed from the hardware. Any failure yields empty. VmUnit forwards each ExecutionUnit
 * call to the VM unit and saves by taking its snapshot.
 */
package telretra.common.automaton;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import telretra.common.persistence.VmSnapshotData;
import telretra.common.terminal.ProgramCompiler;
import telretra.content.exec.ProgramLoader;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.ExecutionContext;
import telretra.content.runtime.ExecutionStatus;
import telretra.i18n.TelretraLocale;
import telretra.lang.compile.CompilationResult;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.profile.Profiles;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.VmOptions;

/**
 * Builds the units miners run, and restores saved ones. A program that does not compile or load
 * gives none; the player has been told why.
 */
public interface ExecutionUnitFactory {

	/** The entry file every run starts from. */
	String MAIN = "main.c";

	/** The console a unit keeps, in bytes. */
	int CONSOLE_LIMIT_BYTES = 65536;

	/** The factory of VM units. */
	static ExecutionUnitFactory vm() {
		return new Vm();
	}

	/** A unit's seed: fixed for one world and one entity. */
	default long seedFor(long worldSeed, UUID entity) {
		// The multiplication binds before both XORs and wraps on overflow as long arithmetic does;
		// the result depends only on its inputs, so one world and entity always get one seed.
		return worldSeed ^ entity.getMostSignificantBits() * 0x9E3779B97F4A7C15L ^ entity.getLeastSignificantBits();
	}

	Optional<PersistentExecutionUnit> create(Map<String, String> files, AutomatonModel.Hardware hardware, long seed,
		LevelPlayerSession session, TelretraLocale locale);

	Optional<PersistentExecutionUnit> restore(Map<String, String> files, VmSnapshotData snapshot,
		AutomatonModel.Hardware hardware, LevelPlayerSession session, TelretraLocale locale);

	/** A VM unit and the seed it runs with. */
	record VmUnit(VmExecutionUnit unit, long seed) implements PersistentExecutionUnit {

		@Override
		public ExecutionStatus run(long cycleBudget, ExecutionContext context) {
			return unit.run(cycleBudget, context);
		}

		@Override
		public ExecutionStatus step(long cycleBudget, ExecutionContext context) {
			return unit.step(cycleBudget, context);
		}

		@Override
		public void complete(ActionResult result) {
			unit.complete(result);
		}

		@Override
		public void overheated(int ticks) {
			unit.overheated(ticks);
		}

		@Override
		public boolean debugStopped() {
			return unit.debugStopped();
		}

		@Override
		public boolean awaitingInput() {
			return unit.awaitingInput();
		}

		@Override
		public long peakMemoryBytes() {
			return unit.peakMemoryBytes();
		}

		@Override
		public long cycles() {
			return unit.cycles();
		}

		@Override
		public String forwardedConsole() {
			return unit.forwardedConsole();
		}

		@Override
		public byte[] saveState() {
			// These bytes are what restore later reads back from the snapshot's unit buffer.
			return unit.snapshot();
		}
	}

	/**
	 * Compiles under the sandbox: the narrowed profile was checked when the player compiled, so
	 * the run refuses nothing more.
	 */
	final class Vm implements ExecutionUnitFactory {

		@Override
		public Optional<PersistentExecutionUnit> create(Map<String, String> files, AutomatonModel.Hardware hardware,
			long seed, LevelPlayerSession session, TelretraLocale locale) {
			// The loader compiles, sizes and loads in one call and yields empty on failure; action
			// speed is then applied to the loaded unit itself.
			return new ProgramLoader(Profiles.SANDBOX, ProgramCompiler.messages(locale))
				.load(files, MAIN, hardware.ramBytes(), CONSOLE_LIMIT_BYTES, seed, session)
				.map(loaded -> {
					loaded.unit().setActionSpeed(hardware.speedPercent());
					return new VmUnit(loaded.unit(), seed);
				});
		}

		@Override
		public Optional<PersistentExecutionUnit> restore(Map<String, String> files, VmSnapshotData snapshot,
			AutomatonModel.Hardware hardware, LevelPlayerSession session, TelretraLocale locale) {
			// Without the entry file there is nothing to compile, so restore gives empty at once.
			if (!files.containsKey(MAIN)) {
				return Optional.empty();
			}
			// The snapshot holds VM state, not code, so the program is compiled again from the
			// saved files; files that no longer compile give empty.
			ProgramLoader.Compiled compiled = ProgramLoader.compile(files, MAIN, Profiles.SANDBOX);
			if (!(compiled.result() instanceof CompilationResult.Success success)) {
				return Optional.empty();
			}
			VmOptions options;
			try {
				// An IllegalArgumentException while building the options ends the restore with
				// empty instead of propagating; the seed comes from the snapshot rather than being
				// derived again.
				options = VmOptions.forTier(hardware.ramBytes(), VmMemory.staticBytes(success.program()))
					.withConsoleLimitBytes(CONSOLE_LIMIT_BYTES).withSeed(snapshot.seed());
			} catch (IllegalArgumentException tooLarge) {
				return Optional.empty();
			}
			// Copies the buffer's bytes from its position to its limit into an array for
			// VmExecutionUnit.restore.
			byte[] bytes = new byte[snapshot.unit().remaining()];
			snapshot.unit().get(bytes);
			DiagnosticRenderer renderer = new DiagnosticRenderer(compiled.sources(), ProgramCompiler.messages(locale));
			// The switch covers Ready and Refused; a refused load gives empty like every other
			// failure here, and a ready one gets the hardware's action speed as create does.
			return switch (VmExecutionUnit.restore(success.program(), options, session, renderer, bytes,
				snapshot.pendingTicks())) {
				case VmExecutionUnit.Load.Ready ready -> {
					ready.unit().setActionSpeed(hardware.speedPercent());
					yield Optional.of(new VmUnit(ready.unit(), snapshot.seed()));
				}
				case VmExecutionUnit.Load.Refused refused -> Optional.empty();
			};
		}
	}
}
