package telretra.editor.codex;

import java.util.Map;
import java.util.concurrent.Executor;

import org.jspecify.annotations.Nullable;

import telretra.content.exec.ProgramLoader;
import telretra.lang.compile.CompilationResult;
import telretra.lang.libc.Libc;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.vm.LoadResult;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.VmOptions;
import telretra.lang.vm.VmStatus;

/**
 * One run of a codex page's example: compiled with every language feature and run with the C
 * library on a worker, the render thread reading its {@link #state}. The run stops after a fixed
 * number of cycles, so a looping example ends too.
 */
public final class CodexTry {

    /** The examples' memory: a generous bot tier. */
    private static final long MEMORY_BYTES = 256 * 1024;
    /**
     * Output beyond 8 KiB is limited by the VM's console limit.
     */
    private static final int CONSOLE_BYTES = 8 * 1024;
    /**
     * This bound is what ends a looping example. Running out of it yields UNFINISHED.
     */
    private static final long CYCLES = 5_000_000;
    private static final String MAIN = "main.c";

    /** Why a run gave no output. */
    public enum Failure {
        /** The example does not compile. */
        COMPILE,
        /** It calls what only a bot offers, or does not fit the memory. */
        REFUSED,
        /** It stopped on a fault. */
        FAULT,
        /** It did not end within the cycles, or it waited for input. */
        UNFINISHED
    }

    /** Where the run stands; states compare by value. */
    public sealed interface State permits Running, Done, Failed {}

    public record Running() implements State {}

    /** The run ended; {@code ok} when it printed the expected output, or when none is expected. */
    public record Done(boolean ok, String output) implements State {}

    public record Failed(Failure kind) implements State {}

    /**
     * volatile because the worker writes the state and the render thread reads it. Each run writes
     * it at most once after Running.
     */
    private volatile State state = new Running();

    private CodexTry() {
    }

    /** Starts the page's example on {@code worker}; a page without one fails to compile at once. */
    public static CodexTry start(CodexModel model, Executor worker) {
        CodexTry run = new CodexTry();
        String source = model.example();
        if (source == null) {
            // With no example the run fails at once and nothing is sent to the worker.
            run.state = new Failed(Failure.COMPILE);
        } else {
            worker.execute(() -> run.state = run(source, model.expectedOutput()));
        }
        return run;
    }

    public State state() {
        return state;
    }

    static State run(String source, @Nullable String expected) {
        // The example compiles with every language feature, whatever the player's profile allows.
        CompilationResult result = ProgramLoader.compile(Map.of(MAIN, source), MAIN, LanguageProfile.everything())
                .result();
        if (!(result instanceof CompilationResult.Success success)) {
            return new Failed(Failure.COMPILE);
        }
        LoadResult loaded;
        try {
            // The VM gets the example memory tier and the program's static size. An
            // IllegalArgumentException here is treated as the program not fitting.
            loaded = VirtualMachine.load(success.program(), Libc.descriptors(),
                    VmOptions.forTier(MEMORY_BYTES, VmMemory.staticBytes(success.program()))
                            .withConsoleLimitBytes(CONSOLE_BYTES));
        } catch (IllegalArgumentException tooLarge) {
            return new Failed(Failure.REFUSED);
        }
        // Any load result other than Loaded, such as a call only a bot offers, is refused.
        if (!(loaded instanceof LoadResult.Loaded(VirtualMachine vm))) {
            return new Failed(Failure.REFUSED);
        }
        VmStatus status = vm.run(CYCLES);
        return switch (status) {
            case HALTED -> {
                String output = vm.consoleOutput();
                // The comparison ignores leading and trailing whitespace. With no expected output,
                // any halted run is ok.
                yield new Done(expected == null || output.strip().equals(expected.strip()), output);
            }
            case FAULTED -> new Failed(Failure.FAULT);
            // RUNNING means the cycles ran out. SUSPENDED means the program waited for input.
            case RUNNING, SUSPENDED -> new Failed(Failure.UNFINISHED);
        };
    }
}
