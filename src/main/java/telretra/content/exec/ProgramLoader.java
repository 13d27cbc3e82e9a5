package telretra.content.exec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntPredicate;

import org.jspecify.annotations.Nullable;

import telretra.content.world.PlayerSession;
import telretra.i18n.MessageKey;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.compile.CompilationRequest;
import telretra.lang.compile.CompilationResult;
import telretra.lang.compile.Compiler;
import telretra.lang.compile.CompilerOptions;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.diag.MessageResolver;
import telretra.lang.emit.StaticLayout;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.preprocess.InMemoryIncludeResolver;
import telretra.lang.profile.ConstructIds;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.VmOptions;

/**
 * Compiles submitted sources and loads the program into a fresh simulation.
 * Every refusal is reported to the player with a reason.
 */
public final class ProgramLoader {

	public static final MessageKey COMPILE_ERROR_KEY = new MessageKey("runtime.compile_error");
	public static final MessageKey LOAD_REFUSED_KEY = new MessageKey("runtime.load_refused");
	public static final MessageKey COMPILE_WARNING_KEY = new MessageKey("runtime.compile_warning");

	/**
	 * A program made loadable, together with what the game needs to know before it
	 * runs it.
	 *
	 * @param unit        the simulation ready to run
	 * @param program     the compiled image
	 * @param sourceLines the program's size, summed over the compiler's per-source
	 *                    line counts
	 * @param usedFeatures the language constructs it uses (profile construct ids)
	 */
	public record Loaded(
		VmExecutionUnit unit,
		BytecodeProgram program,
		int sourceLines,
		Set<String> usedFeatures
	) {
		public Loaded {
			// Copied so the record stays immutable whatever set the caller passes in.
			usedFeatures = Set.copyOf(usedFeatures);
		}
	}

	/**
	 * Compiles the sources without loading them; the same compile {@link #load}
	 * runs.
	 */
	public static Compiled compile(
		Map<String, String> files,
		String entry,
		LanguageProfile profile
	) {
		SourceManager sources = new SourceManager();
		Map<String, String> headers = new LinkedHashMap<>();
		@Nullable SourceFile main = null;
		for (Map.Entry<String, String> file : files.entrySet()) {
			// Only the entry file is added to the source manager up front; every other file is
			// offered as an includable header, so a file reaches the compile only if the entry
			// includes it.
			if (file.getKey().equals(entry)) {
				main = sources.add(file.getKey(), file.getValue());
			} else {
				headers.put(file.getKey(), file.getValue());
			}
		}
		if (main == null) {
			throw new IllegalArgumentException("missing entry file " + entry);
		}
		InMemoryIncludeResolver workspace = InMemoryIncludeResolver.ofHeaders(
			sources,
			headers,
			List.of()
		);
		// player sources are every real source outside the bundled "<telretra>/" tree
		IntPredicate player = id -> id != -1 && !sources.get(id).path().startsWith("<telretra>/");
		CompilationRequest request = CompilationRequest
			.of(main, sources, new CompilerOptions(BotBindings.syscallCosts(), false))
			.withProfile(profile, player)
			.withIncludes(StandardHeaders.withWorkspace(sources, workspace));
		return new Compiled(sources, Compiler.compile(request), player);
	}

	/**
	 * A compile's full result: the sources (which own every span), the result
	 * (which carries every diagnostic, successful or not), and which source ids
	 * belong to the player's own files.
	 */
	public record Compiled(
		SourceManager sources,
		CompilationResult result,
		IntPredicate playerSources
	) {}

	private final LanguageProfile profile;
	private final MessageResolver messages;
	private final boolean mission;

	public ProgramLoader(LanguageProfile profile, MessageResolver messages) {
		this(profile, messages, false);
	}

	private ProgramLoader(LanguageProfile profile, MessageResolver messages, boolean mission) {
		this.profile = profile;
		this.messages = messages;
		this.mission = mission;
	}

	/**
	 * The loader for mission runs: identical, except it also refuses programs with
	 * a single stack frame larger than the stack.
	 */
	public static ProgramLoader forMission(LanguageProfile profile, MessageResolver messages) {
		return new ProgramLoader(profile, messages, true);
	}

	/**
	 * Compiles the sources and loads the program into a VM sized for the given RAM
	 * tier. Returns empty (after reporting to the player) when the sources do not
	 * compile or the program is too large for the tier.
	 */
	public Optional<Loaded> load(
		Map<String, String> files,
		String entry,
		long tierBytes,
		PlayerSession session
	) {
		// Defaults: a 65536-byte console limit and seed 0.
		return load(files, entry, tierBytes, 65536, 0L, session);
	}

	/**
	 * As {@link #load(Map, String, long, PlayerSession)}, with an explicit console
	 * limit and seed.
	 */
	public Optional<Loaded> load(
		Map<String, String> files,
		String entry,
		long tierBytes,
		int consoleLimitBytes,
		long seed,
		PlayerSession session
	) {
		// Checked here so a missing entry is reported to the player; compile would otherwise throw
		// IllegalArgumentException for the same case.
		if (!files.containsKey(entry)) {
			session.send(LOAD_REFUSED_KEY, Map.of("text", "missing entry file " + entry));
			return Optional.empty();
		}
		Compiled compiled = compile(files, entry, profile);
		SourceManager sources = compiled.sources();
		DiagnosticRenderer renderer = new DiagnosticRenderer(sources, messages);
		CompilationResult result = compiled.result();
		if (!(result instanceof CompilationResult.Success success)) {
			session.send(COMPILE_ERROR_KEY, Map.of("text", renderer.renderAll(result.diagnostics())));
			return Optional.empty();
		}
		// A successful compile may still carry diagnostics; they are sent as warnings and do not
		// stop the load.
		if (!success.diagnostics().isEmpty()) {
			session.send(COMPILE_WARNING_KEY, Map.of("text", renderer.renderAll(success.diagnostics())));
		}
		// Tiers under 16384 bytes are refused before any VM options are built.
		if (tierBytes < 16384L) {
			session.send(
				LOAD_REFUSED_KEY,
				Map.of("text", "RAM tier of " + tierBytes + " bytes is below 16384")
			);
			return Optional.empty();
		}
		long staticBytes = VmMemory.staticBytes(success.program());
		VmOptions options;
		// VmOptions.forTier signals a program whose static data does not fit the tier by throwing
		// IllegalArgumentException; it is turned into a PROGRAM_TOO_LARGE diagnostic with no span,
		// since no single source location is at fault.
		try {
			options = VmOptions.forTier(tierBytes, staticBytes).withConsoleLimitBytes(consoleLimitBytes).withSeed(seed);
		} catch (IllegalArgumentException tooLarge) {
			Diagnostic diagnostic = Diagnostic.of(
				DiagnosticCode.PROGRAM_TOO_LARGE,
				Span.NONE,
				"limit",
				"RAM tier ("
					+ (staticBytes - StaticLayout.PAGE_SIZE)
					+ " bytes of static data, tier of "
					+ tierBytes
					+ " bytes)"
			);
			session.send(COMPILE_ERROR_KEY, Map.of("text", renderer.render(diagnostic)));
			return Optional.empty();
		}
		// Mission runs reject, up front, a program with a stack frame larger than
		// the whole stack.
		if (mission) {
			// Every oversized frame is collected before refusing, so the player sees all offending
			// functions in one message.
			List<Diagnostic> frames = new ArrayList<>();
			for (FunctionInfo function : success.program().functions()) {
				int footprint = VmMemory.frameFootprint(function.frameBytes());
				if (footprint > options.stackBytes()) {
					frames.add(
						Diagnostic.of(
							DiagnosticCode.PROGRAM_TOO_LARGE,
							function.span(),
							"limit",
							"stack (" + footprint + " bytes of frame in " + function.name()
								+ ", stack of " + options.stackBytes() + " bytes)"
						)
					);
				}
			}
			if (!frames.isEmpty()) {
				session.send(COMPILE_ERROR_KEY, Map.of("text", renderer.renderAll(frames)));
				return Optional.empty();
			}
		}
		return switch (VmExecutionUnit.load(success.program(), options, session, renderer, sources)) {
			case VmExecutionUnit.Load.Ready ready -> {
				// Sums the compiler's per-source line counts, so headers the program includes
				// count toward its size along with the entry file.
				int lines = success.sourceLines().values().stream()
					.mapToInt(Integer::intValue)
					.sum();
				yield Optional.of(
					new Loaded(ready.unit(), success.program(), lines, ConstructIds.of(success))
				);
			}
			case VmExecutionUnit.Load.Refused refused -> {
				session.send(LOAD_REFUSED_KEY, Map.of("text", refused.text()));
				yield Optional.empty();
			}
		};
	}
}
