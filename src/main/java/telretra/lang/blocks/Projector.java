/*
 * Turns C source text into a tree of blocks, fields and slots that mirrors the syntax while
 * keeping every character of the text accounted for. The constructor parses the text once through
 * the preprocessor and parser, counting error diagnostics, then re-lexes the main file into sorted
 * token offsets, newline offsets, comments, directive lines, outermost macro invocations,
 * unseen-token counts and feature usages. Projection walks the AST. Vertical lists interleave node
 * blocks with directive lines, gap text and comments. Each node block is built under a guard that
 * turns an exact macro invocation into a macro use, and an Unprojectable failure or excess depth
 * into a raw block. Two fields change during projection, the depth counter and the parameter under
 * construction, and both are restored on the way out.
 */
package telretra.lang.blocks;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AbstractDeclarator;
import telretra.lang.ast.AlignmentSpecifier;
import telretra.lang.ast.AlignofExpression;
import telretra.lang.ast.ArrayAbstractDeclarator;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.ArrayDesignator;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.AssignmentOperator;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.AtomicTypeSpecifier;
import telretra.lang.ast.AttributeDeclaration;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.BitIntTypeSpecifier;
import telretra.lang.ast.BlockItem;
import telretra.lang.ast.BracedInitializer;
import telretra.lang.ast.BreakStatement;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.CastExpression;
import telretra.lang.ast.CharacterConstant;
import telretra.lang.ast.CommaExpression;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.CompoundStatement;
import telretra.lang.ast.ConditionalExpression;
import telretra.lang.ast.ContinueStatement;
import telretra.lang.ast.Declaration;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.DeclarationSpecifiers;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.ast.Designation;
import telretra.lang.ast.DoStatement;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.Enumerator;
import telretra.lang.ast.Expression;
import telretra.lang.ast.ExpressionInitializer;
import telretra.lang.ast.ExpressionStatement;
import telretra.lang.ast.ExternalDeclaration;
import telretra.lang.ast.FloatingConstant;
import telretra.lang.ast.ForStatement;
import telretra.lang.ast.FunctionAbstractDeclarator;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionDefinition;
import telretra.lang.ast.FunctionSpecifier;
import telretra.lang.ast.GenericAssociation;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.GotoStatement;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IdentifierLabel;
import telretra.lang.ast.IfStatement;
import telretra.lang.ast.InitDeclarator;
import telretra.lang.ast.Initializer;
import telretra.lang.ast.InitializerListEntry;
import telretra.lang.ast.IntegerConstant;
import telretra.lang.ast.Label;
import telretra.lang.ast.LabeledStatement;
import telretra.lang.ast.MemberDeclaration;
import telretra.lang.ast.MemberDeclarator;
import telretra.lang.ast.MemberDesignator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.ParameterTypeList;
import telretra.lang.ast.ParenthesizedAbstractDeclarator;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PointerAbstractDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PredefinedConstant;
import telretra.lang.ast.PredefinedConstantKind;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.PrimitiveTypeKeyword;
import telretra.lang.ast.PrimitiveTypeSpecifier;
import telretra.lang.ast.ReturnStatement;
import telretra.lang.ast.SimpleDeclaration;
import telretra.lang.ast.SimpleMemberDeclaration;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SizeofTypeExpression;
import telretra.lang.ast.Statement;
import telretra.lang.ast.StaticAssertDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.StructOrUnion;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.SwitchStatement;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeQualifier;
import telretra.lang.ast.TypedefName;
import telretra.lang.ast.TypeofSpecifier;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.ast.UnlabeledStatement;
import telretra.lang.ast.WhileStatement;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.edit.Comments;
import telretra.lang.edit.IncludeResolverFactory;
import telretra.lang.lex.PreprocessingLexer;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.parse.Parser;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.DirectiveUse;
import telretra.lang.preprocess.IncludeDirective;
import telretra.lang.preprocess.MacroInvocation;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.FeatureGate;
import telretra.lang.profile.FeatureUsage;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/**
 * Projects C source into a {@link BlockDocument}.
 *
 * <p>
 * The AST carries no tokens, so the projector re-lexes the source, and leans on
 * {@link Preprocessor#invocations()} to keep macros whole: a range that is exactly one macro
 * invocation becomes one {@link BlockKind#MACRO_USE} block, not a recursion into the expansion.
 * Whatever cannot be projected stays raw text inside its block.
 */
public final class Projector {

	/** The deepest structure the projector descends; deeper text stays raw. */
	private static final int MAXIMUM_DEPTH = 160;

	/** The name of the wrapper function fragments are parsed inside. */
	private static final String FRAGMENT_FUNCTION = "__telretra_fragment";

	/**
	 * The source being projected; every offset in the blocks, fields and index arrays below is a
	 * character index into it.
	 */
	private final String text;
	/**
	 * The source id of the projected text; nodes, tokens and usages carrying another id come from
	 * elsewhere and are skipped, or rejected by range().
	 */
	private final int main;
	private final TranslationUnit unit;
	/**
	 * The main file's preprocessing tokens in source order, without newline and end-of-file
	 * tokens; starts and ends hold their offsets in parallel so token() can binary-search them.
	 */
	private final List<Token> tokens;
	private final int[] starts;
	private final int[] ends;
	/**
	 * Start offsets of the newline tokens in ascending order, searched by lineEnd() to find where
	 * a directive line stops.
	 */
	private final int[] newlines;
	/**
	 * Prefix counts over tokens with length tokens.size() + 1: unseen[i] is how many tokens before
	 * index i neither a parsed token nor an outermost invocation covers.
	 */
	private final int[] unseen;
	private final Comments comments;
	/**
	 * Directive lines of the main file sorted by start; read through firstLine() and line().
	 */
	private final List<Line> lines;
	/**
	 * Flat start/end pairs of the outermost invocations, sorted and non-overlapping:
	 * invocations[2k] is a start and invocations[2k + 1] its end.
	 */
	private final int[] invocations;
	/**
	 * One flag per invocation pair, indexed by pair number (flat index / 2).
	 */
	private final boolean[] silent;
	/**
	 * Feature usages of the main file sorted by span start, so features() can binary-search them.
	 */
	private final List<FeatureUsage> usages;
	private final boolean strict;
	/**
	 * The number of error diagnostics raised while preprocessing and parsing.
	 */
	private final int errors;
	/**
	 * How many guarded builds are currently nested; guarded() stops descending at MAXIMUM_DEPTH.
	 */
	private int depth;
	/**
	 * The range of the parameter declaration whose block is being built, or null outside one;
	 * owns() reads it to keep that block from owning its own PARAMETER usage.
	 */
	private @Nullable Range parameter;

	private static final Comparator<Ranged> BY_START = Comparator.comparingInt(Ranged::start);

	/**
	 * The assignments below depend on their order: lines is built before invocations because
	 * outermost() calls line(); invocations comes before unseen and silent because both read it;
	 * usages comes last because it also calls line().
	 */
	private Projector(String path, String text, IncludeResolverFactory headers, boolean strict) {
		this.text = text;
		this.strict = strict;
		var sources = new SourceManager();
		var file = sources.add(path, text);
		this.main = file.id();
		// A one-element array gives the lambda a mutable counter, since a captured local has to be
		// effectively final.
		var count = new int[] { 0 };
		DiagnosticSink sink = diagnostic -> {
			if (diagnostic.isError()) {
				count[0]++;
			}
		};
		// Parsing is tokenize-then-parse over one preprocessor, so directive, include and
		// invocation records are complete once parseTranslationUnit returns.
		var preprocessor = new Preprocessor(sources, headers.create(sources), PreprocessorOptions.defaults(), sink);
		var stream = Parsers.tokenize(file, preprocessor, sink);
		this.unit = new Parser(stream, sink).parseTranslationUnit();
		this.errors = count[0];

		this.tokens = new ArrayList<>();
		var breaks = new ArrayList<Integer>();
		// The main file is lexed a second time with a discarding sink, so its diagnostics do not
		// add to the error count. Newline tokens only record line breaks, and the end-of-file
		// token is dropped.
		for (var token : new PreprocessingLexer(file, DiagnosticSink.discarding()).all()) {
			if (token.kind() == TokenKind.NEWLINE) {
				breaks.add(token.span().start());
			} else if (!token.isEndOfFile()) {
				tokens.add(token);
			}
		}
		// Offsets are copied into plain int arrays so that lowerBound can search them without
		// unboxing.
		this.starts = new int[tokens.size()];
		this.ends = new int[tokens.size()];
		for (var i = 0; i < tokens.size(); i++) {
			starts[i] = tokens.get(i).span().start();
			ends[i] = tokens.get(i).span().end();
		}
		this.newlines = breaks.stream().mapToInt(Integer::intValue).toArray();
		this.comments = Comments.scan(text);
		// The preprocessor's directive, include and invocation lists feed the line and invocation
		// indices, and the parsed token stream feeds the coverage indices.
		this.lines = lines(preprocessor.directives(), preprocessor.includes());
		this.invocations = outermost(preprocessor.invocations());
		this.unseen = unseen(stream);
		this.silent = silent(stream);
		// Sources whose path starts with "<telretra>/" and negative ids are not player code, so their
		// feature usages are ignored.
		IntPredicate players = id -> id >= 0 && !sources.get(id).path().startsWith("<telretra>/");
		this.usages = usages(preprocessor, players);
	}

	/** Projects one whole translation unit; never throws: text outside the blocks stays visible. */
	public static BlockDocument project(String path, String text, IncludeResolverFactory headers) {
		// The public entry always projects non-strictly, so any failure falls back to one raw
		// block.
		return project(path, text, headers, false);
	}

	static BlockDocument project(String path, String text, IncludeResolverFactory headers, boolean strict) {
		// The error count is discarded.
		return project(path, text, headers, strict, count -> {});
	}

	/** Projects one whole translation unit and reports the parser's error count; only a strict projection throws. */
	@SuppressFBWarnings(value = "THROWS_METHOD_THROWS_RUNTIMEEXCEPTION", justification = "strict projection rethrows a projector bug unchanged for T1")
	static BlockDocument project(String path, String text, IncludeResolverFactory headers, boolean strict,
			IntConsumer errors) {
		// The error count is reported once construction succeeds and before projection starts, so
		// the caller receives it even when projection then falls back. A failure inside the
		// constructor reports nothing.
		try {
			var projector = new Projector(path, text, headers, strict);
			errors.accept(projector.errors);
			// The top-level list spans the whole text, [0, text.length()), so every gap between
			// declarations becomes a raw block, a macro use or a comment.
			var items = projector.vertical(SlotShape.DECLARATIONS, 0, text.length(), projector.unit.declarations(),
					projector::external);
			return new BlockDocument(path, text, SlotShape.DECLARATIONS, items);
		} catch (RuntimeException e) {
			if (strict) {
				throw e;
			}
			// Non-strict projection swallows the failure and shows the whole trimmed text as one
			// raw block.
			return unprojected(path, text, SlotShape.DECLARATIONS);
		}
	}

	/**
	 * Projects a fragment of statements preceded by {@code prelude}; never throws. The fragment is
	 * parsed as the body of a wrapper function, and the body's items are shifted back into the
	 * fragment's own coordinates.
	 */
	public static BlockDocument projectFragment(String path, String text, IncludeResolverFactory headers,
			String prelude) {
		return projectFragment(path, text, headers, prelude, false);
	}

	@SuppressFBWarnings(value = "THROWS_METHOD_THROWS_RUNTIMEEXCEPTION", justification = "strict projection rethrows a projector bug unchanged for T1")
	static BlockDocument projectFragment(String path, String text, IncludeResolverFactory headers, String prelude,
			boolean strict) {
		// The wrapper adds a newline after a non-empty prelude that lacks one. For prelude "int
		// x;" the opening is "int x;\nvoid __telretra_fragment(void) {\n", and the fragment text
		// follows it directly.
		var opening = prelude + (prelude.isEmpty() || prelude.endsWith("\n") ? "" : "\n") //
				+ "void " + FRAGMENT_FUNCTION + "(void) {\n";
		var synthetic = opening + text + "\n}\n";
		try {
			var projector = new Projector(path, synthetic, headers, strict);
			// start is the fragment's offset inside the synthetic text, and end is one past its
			// last character.
			var start = opening.length();
			var end = start + text.length();
			for (var declaration : projector.unit.declarations()) {
				// The wrapper's body starts at its "{", two characters before start because a
				// newline follows the brace, and ends just past its "}", two characters after end
				// because a newline precedes it. With an opening of 40 characters and a
				// 10-character fragment, the body spans [38, 52). A mismatch means the fragment
				// closed or reopened the body itself, and the fallback is used.
				if (declaration instanceof FunctionDefinition function && function.body().span().sourceId() == projector.main
						&& function.body().span().start() == start - 2
						&& function.body().span().end() == end + 2) {
					var blocks = projector.vertical(SlotShape.STATEMENTS, start, end, function.body().items(),
							projector::blockItem);
					// A last row that reaches past the fragment has swallowed the wrapper's
					// closing text, so the fragment cannot be shown on its own.
					if (!blocks.isEmpty() && blocks.getLast().end() > end) {
						break;
					}
					var items = new ArrayList<Block>();
					// Each block is moved back by start so its offsets index the fragment text
					// rather than the synthetic one.
					for (var block : blocks) {
						items.add(shift(block, start));
					}
					return new BlockDocument(path, text, SlotShape.STATEMENTS, items);
				}
			}
		} catch (RuntimeException e) {
			if (strict) {
				throw e;
			}
		}
		// This is reached when no wrapper body matched, when a row overran, or when a non-strict
		// projection failed.
		return unprojected(path, text, SlotShape.STATEMENTS);
	}

	/** The fallback: the trimmed text as one raw block. */
	private static BlockDocument unprojected(String path, String text, SlotShape shape) {
		// Blank characters are trimmed from both ends. Text that is empty or entirely blank yields
		// a document with no items.
		var start = 0;
		var end = text.length();
		while (start < end && BlockDocument.isBlank(text, start)) {
			start++;
		}
		while (end > start && BlockDocument.isBlank(text, end - 1)) {
			end--;
		}
		var items = new ArrayList<Block>();
		if (start < end) {
			var field = new Field(FieldRole.TEXT, start, end, text.substring(start, end));
			items.add(new Block(BlockKind.RAW, start, end, List.of(field), List.of(), Set.of()));
		}
		return new BlockDocument(path, text, shape, items);
	}

	/** Moves a block parsed after the prelude and the wrapper's opening back into the fragment's own coordinates. */
	private static Block shift(Block block, int delta) {
		// Every field, slot and child block is rebuilt with delta subtracted from its offsets.
		// Field texts and feature sets carry over unchanged.
		var fields = new ArrayList<Field>();
		for (var field : block.fields()) {
			fields.add(new Field(field.role(), field.start() - delta, field.end() - delta, field.text()));
		}
		var slots = new ArrayList<Slot>();
		for (var slot : block.slots()) {
			var blocks = new ArrayList<Block>();
			for (var child : slot.blocks()) {
				blocks.add(shift(child, delta));
			}
			slots.add(new Slot(slot.role(), slot.shape(), slot.start() - delta, slot.end() - delta, blocks));
		}
		return new Block(block.kind(), block.start() - delta, block.end() - delta, fields, slots, block.features());
	}

	/** A directive line in the main file; {@code header} is the span of an include's header. */
	private record Line(int start, int end, String name, @Nullable Span header) {
	}

	// Lexing

	/** The directive lines written in the main file, {@code _Pragma} operators included, sorted by start. */
	private List<Line> lines(List<DirectiveUse> directives, List<IncludeDirective> includes) {
		// A directive counts only when it belongs to the main file and its first token is "#" or
		// the identifier _Pragma. A "#" line ends at the last token of its physical line. A
		// _Pragma operator ends at the paren that closes the one following it, or at the operator
		// itself when the parens do not balance.
		var found = new ArrayList<Line>();
		for (var use : directives) {
			var start = use.span().start();
			var first = token(start);
			if (use.span().sourceId() == main && first < tokens.size()) {
				var operator = tokens.get(first).isIdentifier("_Pragma");
				if (operator || tokens.get(first).is(Punctuator.HASH)) {
					var end = lineEnd(start);
					if (operator) {
						end = ends[first];
						if (first + 1 < tokens.size() && tokens.get(first + 1).is(Punctuator.LEFT_PAREN)) {
							try {
								end = ends[matching(first + 1)];
							} catch (Unprojectable unprojectable) {
								// Ends with the operator token.
							}
						}
					}
					found.add(new Line(start, end, use.name(), null));
				}
			}
		}
		// Include directives get their own pass so the header span can be kept. Starting from the
		// token at the include's span, the loop walks back to a "#" token flagged as starting a
		// line, stopping at index 0 if none is found. The index is clamped to the last token
		// first.
		for (var include : includes) {
			if (include.span().sourceId() != main) {
				continue;
			}
			var hash = Math.min(token(include.span().start()), tokens.size() - 1);
			while (hash > 0 && (!tokens.get(hash).is(Punctuator.HASH) || !tokens.get(hash).has(Token.LINE_START))) {
				hash--;
			}
			var start = starts[hash];
			found.add(new Line(start, lineEnd(start), "include", include.span()));
		}
		// Sorting merges the two passes into one start-ordered list.
		found.sort(Comparator.comparingInt(Line::start));
		return found;
	}

	/** The end of the last token of the line that starts at {@code start}. */
	private int lineEnd(int start) {
		// next is the first newline at or after start, and limit is that newline's offset, or the
		// text end when none follows. token(limit) - 1 is the last token before the break. The max
		// with token(start) keeps the line's first token when nothing else precedes the break. For
		// "#define X 1\n" at offset 0, limit is 11 and the result is the end of "1", which is 11.
		var next = lowerBound(i -> newlines[i], newlines.length, start);
		var limit = next < newlines.length ? newlines[next] : text.length();
		return ends[Math.max(token(limit) - 1, token(start))];
	}

	/** The sorted start/end pairs of the outermost macro invocations in the main file. */
	private int[] outermost(List<MacroInvocation> all) {
		// Only non-empty invocations in the main file are kept, and only those that do not start
		// inside a directive line.
		var spans = new ArrayList<Span>();
		for (var invocation : all) {
			var span = invocation.invocation();
			if (span.sourceId() == main && span.end() > span.start() && line(span.start()) == null) {
				spans.add(span);
			}
		}
		// Sorting by start, and by descending end at equal starts, puts every enclosing invocation
		// ahead of those nested in it. A span that starts before the last kept end is then
		// dropped. For [10,30), [10,20), [15,25), [30,40), the kept pairs are 10,30,30,40.
		spans.sort(Comparator.comparingInt(Span::start).thenComparing(Span::end, (a, b) -> b - a));
		var pairs = new int[2 * spans.size()];
		var count = 0;
		for (var span : spans) {
			if (count != 0 && span.start() < pairs[count - 1]) {
				continue;
			}
			pairs[count++] = span.start();
			pairs[count++] = span.end();
		}
		// The array was sized for every span; copying trims the slots left unused by dropped
		// nested spans.
		return Arrays.copyOf(pairs, count);
	}

	/** A prefix count of the source tokens that neither a parsed token nor a macro invocation covers. */
	private int[] unseen(List<Token> stream) {
		// A source token is seen when it starts inside a parsed main-file token, or inside an
		// outermost invocation. Tokens that appear in neither, such as text the parser dropped,
		// stay unseen.
		var seen = new boolean[tokens.size()];
		for (var token : stream) {
			var span = token.span();
			if (span.sourceId() == main) {
				for (var i = token(span.start()); i < tokens.size() && starts[i] < span.end(); i++) {
					seen[i] = true;
				}
			}
		}
		for (var i = 0; i < invocations.length; i += 2) {
			for (var t = token(invocations[i]); t < tokens.size() && starts[t] < invocations[i + 1]; t++) {
				seen[t] = true;
			}
		}
		// counts[i + 1] adds one to counts[i] for an unseen token. For seen flags T, F, F, T the
		// counts are 0, 0, 1, 2, 2.
		var counts = new int[tokens.size() + 1];
		for (var i = 0; i < tokens.size(); i++) {
			counts[i + 1] = counts[i] + (seen[i] ? 0 : 1);
		}
		return counts;
	}

	/** For every outermost invocation, whether no parsed token starts inside it. */
	private boolean[] silent(List<Token> stream) {
		// Every invocation starts out silent. A parsed main-file token starting inside one clears
		// its flag.
		var result = new boolean[invocations.length / 2];
		Arrays.fill(result, true);
		for (var token : stream) {
			var span = token.span();
			// firstInvocation(start + 1) - 2 is the last pair starting at or before the token's
			// start. With pairs [10,20) and [30,40), a token at 15 gives pair index 0, and 15 < 20
			// clears silent[0]. A token at 25 also gives pair 0 but lies past its end.
			var i = firstInvocation(span.start() + 1) - 2;
			if (span.sourceId() == main && i >= 0 && span.start() < invocations[i + 1]) {
				result[i / 2] = false;
			}
		}
		return result;
	}

	/** The feature usages in the main file, from the unit and from the directives, sorted by start. */
	private List<FeatureUsage> usages(Preprocessor preprocessor, IntPredicate players) {
		// Usages come from two sources: the parsed unit and the directives. Only usages whose span
		// lies in the main file are kept.
		var all = preprocessor.invocations();
		var found = new ArrayList<FeatureUsage>();
		for (var usage : FeatureGate.playerUsages(unit, all, players)) {
			if (usage.span().sourceId() == main) {
				found.add(usage);
			}
		}
		for (var usage : FeatureGate.playerUsages(preprocessor.directives(), all, players)) {
			var span = usage.span();
			if (span.sourceId() == main) {
				// A usage at the start of a directive line takes the whole line.
				var line = line(span.start());
				found.add(line != null && line.start() == span.start()
						? new FeatureUsage(usage.feature(), new Span(main, line.start(), line.end()))
						: usage);
			}
		}
		// Sorting interleaves the two sources by start, as features() expects.
		found.sort(Comparator.comparingInt(usage -> usage.span().start()));
		return found;
	}

	// Pieces

	/**
	 * Projects one vertical list: the nodes, the directive lines between them, the uncovered text as
	 * raw blocks or macro uses, and the comments.
	 */
	private <T extends AstNode> List<Block> vertical(SlotShape shape, int start, int end, List<T> nodes,
			BiFunction<T, Range, Block> build) {
		// Only nodes from the main file become rows. Each row's range is widened over the
		// invocations it touches.
		var blocks = new ArrayList<Block>();
		for (var node : nodes) {
			if (node.span().sourceId() == main) {
				var range = range(node);
				blocks.add(item(node, range, build));
			}
		}
		// The snapshot holds only node rows, so a directive line is tested against node rows and
		// never against another line.
		var items = List.copyOf(blocks);
		// The loop takes lines that start within [start, end) and end by end. A line inside a node
		// row is left out, because that row's own slots place it.
		for (var i = firstLine(start); i < lines.size() && lines.get(i).start() < end; i++) {
			var line = lines.get(i);
			if (line.end() <= end && !inside(items, line.start(), line.end())) {
				blocks.add(guarded(line.start(), line.end(), () -> directive(line)));
			}
		}
		// Blocks that overlap after sorting collapse into one raw block spanning both. A row at
		// [10,30) and a line at [25,40) become raw [10,40).
		blocks.sort(BY_START);
		var merged = new ArrayList<Block>();
		for (var block : blocks) {
			if (!merged.isEmpty() && block.start() < merged.getLast().end()) {
				var previous = merged.removeLast();
				merged.add(raw(previous.start(), Math.max(previous.end(), block.end())));
			} else {
				merged.add(block);
			}
		}
		// Gaps are filled before comments are placed, so withComments sees the final row list.
		return withComments(shape, start, end, withGaps(shape, start, end, merged));
	}

	/** One vertical row; a row the parser only partly accounts for stays raw text. */
	private <T extends AstNode> Block item(T node, Range range, BiFunction<T, Range, Block> build) {
		// A row that is one outermost invocation followed by its `;` is a macro use.
		if (!(node instanceof ExpressionStatement)) {
			// last is the row's final token. When it is ";" and the text from the row's start to
			// the end of the token before it is exactly one invocation, the row is a macro use
			// whose text field stops before the semicolon, as in FOO(x);.
			var last = token(range.end()) - 1;
			if (last > 0 && tokens.get(last).is(Punctuator.SEMICOLON) && isInvocation(range.start(), ends[last - 1])) {
				return macroUse(range.start(), range.end(), ends[last - 1]);
			}
		}
		var block = guarded(range.start(), range.end(), () -> build.apply(node, range));
		// A row that hides unseen tokens is shown as raw text, so text the parser dropped is never
		// lost.
		return foreign(block) ? raw(range.start(), range.end()) : block;
	}

	/** Whether the block covers unseen tokens that no vertical slot or embed line below it accounts for. */
	private boolean foreign(Block item) {
		// The count starts with every unseen token in the block. Vertical slots subtract theirs,
		// because their rows are checked by their own item() calls. EMBED children subtract theirs
		// too. Other children are searched in turn, and whatever remains is unaccounted text.
		var count = unseen(item.start(), item.end());
		var pending = new ArrayDeque<Block>();
		pending.push(item);
		while (count > 0 && !pending.isEmpty()) {
			for (var slot : pending.pop().slots()) {
				if (slot.shape().isVertical()) {
					count -= unseen(slot.start(), slot.end());
				} else {
					for (var child : slot.blocks()) {
						if (child.kind() == BlockKind.EMBED) {
							count -= unseen(child.start(), child.end());
						} else {
							pending.push(child);
						}
					}
				}
			}
		}
		return count > 0;
	}

	/**
	 * Turns the uncovered text between the blocks into raw blocks, or into macro-use blocks where it
	 * consists only of silent invocations, and skips the comma after an enumerator.
	 */
	private List<Block> withGaps(SlotShape shape, int start, int end, List<Block> blocks) {
		// For each gap between cursor and the next block start (or end, after the last block), the
		// loop skips comments and blank characters. It allows one comma directly after an
		// enumerator, before any other text. The gap becomes macro-use blocks when it consists
		// only of silent invocations, and one raw block otherwise.
		var result = new ArrayList<Block>();
		var cursor = start;
		var comment = firstComment(start);
		for (var i = 0; i <= blocks.size(); i++) {
			var next = i < blocks.size() ? blocks.get(i).start() : end;
			var comma = shape == SlotShape.ENUMERATORS && i > 0 && blocks.get(i - 1).kind() == BlockKind.ENUMERATOR;
			var rawStart = -1;
			var rawEnd = -1;
			var uses = new ArrayList<Block>();
			var onlyUses = true;
			var offset = cursor;
			// Comments inside the gap are stepped over whole. A comment at the edge of the gap
			// stays outside the raw range and is left for withComments.
			while (offset < next) {
				while (comment < comments.size() && comments.end(comment) <= offset) {
					comment++;
				}
				if (comment < comments.size() && comments.start(comment) <= offset) {
					offset = comments.end(comment);
					continue;
				}
				if (comma && rawStart < 0 && text.charAt(offset) == ',') {
					comma = false;
				} else if (!BlockDocument.isBlank(text, offset)) {
					rawStart = rawStart < 0 ? offset : rawStart;
					var use = firstInvocation(offset);
					// A macro use is taken only when an invocation starts exactly here, ends by
					// the next block, and no parsed token starts inside it.
					if (use < invocations.length && invocations[use] == offset && invocations[use + 1] <= next
							&& silent[use / 2]) {
						rawEnd = invocations[use + 1];
						uses.add(macroUse(offset, rawEnd, rawEnd));
						offset = rawEnd;
						continue;
					}
					onlyUses = false;
					// rawEnd moves one past each non-blank character, so trailing blanks stay out
					// of the raw block. In "  FOO(1) x", where FOO is silent, the x makes onlyUses
					// false and one raw block covers FOO(1) x.
					rawEnd = offset + 1;
				}
				offset++;
			}
			if (rawStart >= 0) {
				if (onlyUses) {
					result.addAll(uses);
				} else {
					result.add(raw(rawStart, rawEnd));
				}
			}
			if (i < blocks.size()) {
				result.add(blocks.get(i));
				cursor = blocks.get(i).end();
			}
		}
		return result;
	}

	/**
	 * Places the comments: a comment trailing a block on its line becomes its note, a comment on the
	 * line where the next block starts joins that block, any other comment is a block of its own.
	 */
	private List<Block> withComments(SlotShape shape, int start, int end, List<Block> blocks) {
		// b walks the rows and c walks the comments that start at or after start and end by end.
		// Rows ending before a comment are emitted first.
		var result = new ArrayList<Block>(blocks.size());
		var b = 0;
		var c = firstComment(start);
		while (c < comments.size() && comments.end(c) <= end) {
			var noteStart = comments.start(c);
			while (b < blocks.size() && blocks.get(b).end() <= noteStart) {
				result.add(blocks.get(b++));
			}
			// A comment inside a row belongs to that row's own text or slots. The cursor jumps to
			// the first comment after the row.
			if (b < blocks.size() && blocks.get(b).start() <= noteStart) {
				c = firstComment(blocks.get(b).end());
				continue;
			}
			// Comments separated only by blanks on one line merge into one note span.
			var noteEnd = comments.end(c++);
			while (c < comments.size() && horizontal(noteEnd, comments.start(c))) {
				noteEnd = comments.end(c++);
			}
			var previous = result.isEmpty() ? null : result.getLast();
			// A note goes to the preceding row when only blanks lie between them on one line, or
			// an enumerator comma for enumerator lists. A comment row never takes a note.
			if (previous != null && previous.kind() != BlockKind.COMMENT && noteFollows(previous.end(), noteStart, shape)) {
				result.set(result.size() - 1, withNote(previous, noteStart, noteEnd));
			} else if (b < blocks.size() && horizontal(noteEnd, blocks.get(b).start())) {
				var next = blocks.get(b);
				blocks.set(b, new Block(next.kind(), noteStart, next.end(), next.fields(), next.slots(), next.features()));
			} else {
				// Otherwise the comment stands as its own row, with one TEXT field.
				result.add(leaf(BlockKind.COMMENT, noteStart, noteEnd, List.of(field(FieldRole.TEXT, noteStart, noteEnd))));
			}
		}
		while (b < blocks.size()) {
			result.add(blocks.get(b++));
		}
		return result;
	}

	/** Adds a trailing note to the block, or to its last row when the block ends with a vertical slot. */
	private Block withNote(Block block, int start, int end) {
		// The note descends into the last row of a trailing vertical slot when that slot and its
		// last row end where the block ends. In an unbraced if (c) x = 1; followed by a comment,
		// the note lands on the row x = 1;. The slot and the block both stretch to the note's end.
		var slots = block.slots();
		if (!slots.isEmpty()) {
			var last = slots.getLast();
			if (last.shape().isVertical() && !last.isEmpty() && last.end() == block.end()
					&& last.blocks().getLast().end() == block.end()) {
				var inner = new ArrayList<>(last.blocks());
				inner.set(inner.size() - 1, withNote(inner.getLast(), start, end));
				var changed = new ArrayList<>(slots);
				changed.set(changed.size() - 1, new Slot(last.role(), last.shape(), last.start(), end, inner));
				return new Block(block.kind(), block.start(), end, block.fields(), changed, block.features());
			}
		}
		var fields = new ArrayList<>(block.fields());
		fields.add(field(FieldRole.NOTE, start, end));
		return new Block(block.kind(), block.start(), end, fields, slots, block.features());
	}

	/** A directive line; pragma operators run through their closing paren. */
	private Block directive(Line line) {
		// For _Pragma("once") the tokens are _Pragma, (, the string, and ). close is the last
		// token of the line. The literal field covers tokens first + 2 through close - 1, and it
		// is added only when at least one token lies between the parens.
		var first = token(line.start());
		var fields = new ArrayList<Field>();
		if (line.name().equals("pragma") && tokens.get(first).isIdentifier("_Pragma")) {
			fields.add(tokenField(FieldRole.KEYWORD, first));
			var close = token(line.end()) - 1;
			if (close > first + 2) {
				fields.add(field(FieldRole.LITERAL, starts[first + 2], ends[close - 1]));
			}
			return leaf(BlockKind.PRAGMA, line.start(), line.end(), fields);
		}
		// Here first is the "#" token, so the directive name is the next token, and more tells
		// whether anything follows the name on the same line.
		var name = first + 1;
		fields.add(tokenField(FieldRole.KEYWORD, name));
		var rest = name + 1;
		var more = rest < tokens.size() && starts[rest] < line.end();
		var kind = directiveKind(line.name());
		switch (kind) {
			case DEFINE, UNDEF -> {
				if (more) {
					fields.add(tokenField(FieldRole.NAME, rest));
					var next = rest + 1;
					// A define is function-like only when "(" touches the macro name. Its
					// parameter list becomes one TEXT field through the matching paren. In #define
					// F (a) the (a) is part of the body instead.
					if (kind == BlockKind.DEFINE && next < tokens.size() && tokens.get(next).is(Punctuator.LEFT_PAREN)
							&& starts[next] == ends[rest]) {
						var close = matching(next);
						fields.add(field(FieldRole.TEXT, starts[next], ends[close]));
						next = close + 1;
					}
					// The replacement text, if any, is one TEXT field running to the end of the
					// line.
					if (next < tokens.size() && starts[next] < line.end()) {
						fields.add(field(FieldRole.TEXT, starts[next], line.end()));
					}
				}
			}
			case INCLUDE -> {
				var header = line.header();
				// The preprocessor's header span is used when it lies after the directive name and
				// inside the line. Otherwise the rest of the line is the header.
				if (header != null && header.start() >= ends[name] && header.end() <= line.end()) {
					fields.add(field(FieldRole.HEADER, header.start(), header.end()));
				} else if (more) {
					fields.add(field(FieldRole.HEADER, starts[rest], line.end()));
				}
			}
			case EMBED -> {
				if (more) {
					var last = rest;
					// An angle-bracket header runs through the first ">" on the line, or to the
					// line's last token when there is none. A quoted header is one token. Any text
					// after the header becomes one TEXT field.
					if (tokens.get(rest).is(Punctuator.LESS)) {
						while (last + 1 < tokens.size() && starts[last + 1] < line.end()
								&& !tokens.get(last).is(Punctuator.GREATER)) {
							last++;
						}
					}
					fields.add(field(FieldRole.HEADER, starts[rest], ends[last]));
					if (last + 1 < tokens.size() && starts[last + 1] < line.end()) {
						fields.add(field(FieldRole.TEXT, starts[last + 1], line.end()));
					}
				}
			}
			default -> {
				if (more) {
					fields.add(field(FieldRole.TEXT, starts[rest], line.end()));
				}
			}
		}
		return leaf(kind, line.start(), line.end(), fields);
	}

	/**
	 * Any directive name outside this list projects as a CONDITIONAL_LINE.
	 */
	private static BlockKind directiveKind(String name) {
		return switch (name) {
			case "include" -> BlockKind.INCLUDE;
			case "define" -> BlockKind.DEFINE;
			case "undef" -> BlockKind.UNDEF;
			case "pragma" -> BlockKind.PRAGMA;
			case "embed" -> BlockKind.EMBED;
			case "error" -> BlockKind.ERROR;
			case "warning" -> BlockKind.WARNING;
			case "line" -> BlockKind.LINE;
			default -> BlockKind.CONDITIONAL_LINE;
		};
	}

	// External level

	private Block external(ExternalDeclaration declaration, Range range) {
		return switch (declaration) {
			case FunctionDefinition function -> function(function, range);
			case Declaration other -> declaration(other, range);
		};
	}

	/**
	 * The body slot is built last and passes the definition's start as its container, so a comment
	 * after the opening brace on the definition's first line becomes a note of the function.
	 */
	private Block function(FunctionDefinition function, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		attributes(function.attributes(), fields);
		head(function.specifiers(), range.start(), fields, slots);
		declarator(function.declarator(), fields, slots);
		slots.add(body(SlotRole.BODY, function.body(), range.start(), true, fields));
		return block(BlockKind.FUNCTION, range, fields, slots);
	}

	private Block declaration(Declaration declaration, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		switch (declaration) {
			case StaticAssertDeclaration assertion -> {
				return staticAssert(assertion, range);
			}
			case AttributeDeclaration attributes -> {
				attributes(attributes.attributes(), fields);
				return block(BlockKind.ATTRIBUTE_DECLARATION, range, fields, slots);
			}
			// A declaration that is only a struct, union or enum specifier, with no declarators
			// and no attributes, becomes the tag's own block.
			case SimpleDeclaration simple -> {
				var specifiers = simple.specifiers().specifiers();
				var declarators = simple.declarators();
				if (declarators.isEmpty() && simple.attributes().isEmpty()
						&& simple.specifiers().attributes().isEmpty() && specifiers.size() == 1
						&& (specifiers.getFirst() instanceof StructOrUnionSpecifier
								|| specifiers.getFirst() instanceof EnumSpecifier)) {
					return tag(specifiers.getFirst(), range);
				}
				var typedef = false;
				for (var specifier : specifiers) {
					typedef |= specifier instanceof StorageClassSpecifier storage
							&& storage.storageClass() == StorageClass.TYPEDEF;
				}
				// The kind is TYPEDEF when any typedef storage class is present. It is PROTOTYPE
				// for a single declarator that declares a function and has no initializer, and
				// VARIABLE otherwise. int f(void), g; has two declarators and is a VARIABLE.
				var kind = typedef ? BlockKind.TYPEDEF
						: declarators.size() == 1 && declarators.getFirst().initializer() == null
								&& declaresFunction(declarators.getFirst().declarator()) ? BlockKind.PROTOTYPE
										: BlockKind.VARIABLE;
				attributes(simple.attributes(), fields);
				head(simple.specifiers(), range.start(), fields, slots);
				if (kind == BlockKind.PROTOTYPE) {
					declarator(declarators.getFirst().declarator(), fields, slots);
				} else {
					var blocks = new ArrayList<Block>();
					for (var declarator : declarators) {
						var at = range(declarator);
						blocks.add(guarded(at, () -> initDeclarator(declarator, at, kind == BlockKind.VARIABLE)));
					}
					// head() always appends exactly one TYPE slot, so an empty declarator list is
					// placed at that slot's end.
					slots.add(list(SlotRole.DECLARATORS, SlotShape.DECLARATORS, blocks, slots.getLast().end()));
				}
				return block(kind, range, fields, slots);
			}
		}
	}

	private Block initDeclarator(InitDeclarator declarator, Range range, boolean variable) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		declarator(declarator.declarator(), fields, slots);
		// Only variable declarators that do not declare a function get an INITIALIZER slot. When
		// no initializer is written, the slot is empty at the declarator's end.
		if (variable && !declaresFunction(declarator.declarator())) {
			var initializer = declarator.initializer();
			if (initializer == null) {
				var at = range(declarator.declarator()).end();
				slots.add(new Slot(SlotRole.INITIALIZER, SlotShape.INITIALIZER, at, at, List.of()));
			} else {
				var at = range(initializer);
				slots.add(new Slot(SlotRole.INITIALIZER, SlotShape.INITIALIZER, at.start(), at.end(),
						List.of(initializer(initializer))));
			}
		}
		return block(BlockKind.DECLARATOR, range, fields, slots);
	}

	private Block staticAssert(StaticAssertDeclaration assertion, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		// The static_assert keyword is the first token of the row, and an absent message leaves an
		// empty slot right after the condition.
		fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
		var condition = socket(SlotRole.CONDITION, SlotShape.CONDITION, assertion.condition());
		slots.add(condition);
		slots.add(optional(SlotRole.MESSAGE, assertion.message(), condition.end()));
		return block(BlockKind.STATIC_ASSERT, range, fields, slots);
	}

	// Types

	/** A specifier sequence: leading storage-class and function keywords as fields, the rest as one TYPE slot. */
	private void head(DeclarationSpecifiers specifiers, int start, List<Field> fields, List<Slot> slots) {
		// Storage-class and function specifiers become KEYWORD fields only while they lead the
		// list. In int static x, the static stays inside the TYPE block, where typeBlock makes it
		// a keyword field.
		var all = specifiers.specifiers();
		var first = 0;
		while (first < all.size() && (all.get(first) instanceof StorageClassSpecifier
				|| all.get(first) instanceof FunctionSpecifier)) {
			fields.add(field(FieldRole.KEYWORD, range(all.get(first))));
			first++;
		}
		if (first == all.size()) {
			// No type specifier: an empty TYPE slot after the keywords.
			attributes(specifiers.attributes(), fields);
			// With no type specifier, the empty TYPE slot sits after the last field, or at start
			// when there are no fields.
			var at = fields.isEmpty() ? start : fields.getLast().end();
			slots.add(new Slot(SlotRole.TYPE, SlotShape.TYPE, at, at, List.of()));
			return;
		}
		// Trailing attributes of the specifier list belong to the TYPE slot.
		var attributes = specifiers.attributes();
		var typeStart = range(all.get(first)).start();
		var typeEnd = range(all.getLast()).end();
		if (!attributes.isEmpty()) {
			typeEnd = Math.max(typeEnd, range(attributes.getLast()).end());
		}
		slots.add(type(all.subList(first, all.size()), attributes, null, typeStart, typeEnd));
	}

	/** A whole type name: its specifiers and abstract declarator. */
	private Slot type(TypeName name) {
		var range = range(name);
		return type(name.specifiers().specifiers(), name.specifiers().attributes(), name.abstractDeclarator(),
				range.start(), range.end());
	}

	/** A TYPE slot for a specifier list with an optional abstract declarator. */
	private Slot type(List<? extends DeclarationSpecifier> specifiers, List<AttributeSpecifier> attributes,
			@Nullable AbstractDeclarator declarator, int start, int end) {
		// There are four cases. A lone struct, union, enum, typeof or _BitInt specifier is used
		// directly as its own block. Any _Atomic(T) makes the slot raw. A lone specifier spelled
		// by one invocation is built without a guard, because guarded() would turn it into a macro
		// use. Everything else is built under a guard.
		var alone = declarator == null && attributes.isEmpty() && specifiers.size() == 1;
		Block block;
		if (alone && whole(specifiers.getFirst())) {
			block = specifier(specifiers.getFirst());
		} else if (specifiers.stream().anyMatch(AtomicTypeSpecifier.class::isInstance)) {
			// _Atomic(T) stays raw.
			block = raw(start, end);
		} else if (alone && isInvocation(start, end) && !(specifiers.getFirst() instanceof AlignmentSpecifier)) {
			// A lone specifier spelled by one macro invocation still gets a type block, not a macro use.
			block = typeBlock(specifiers, attributes, null, start, end);
		} else {
			block = guarded(start, end, () -> typeBlock(specifiers, attributes, declarator, start, end));
		}
		return new Slot(SlotRole.TYPE, SlotShape.TYPE, start, end, List.of(block));
	}

	/** The specifiers that project as their own block when they stand alone. */
	private static boolean whole(DeclarationSpecifier only) {
		return only instanceof StructOrUnionSpecifier || only instanceof EnumSpecifier
				|| only instanceof TypeofSpecifier || only instanceof BitIntTypeSpecifier;
	}

	/** A TYPE block: keyword and name fields, nested specifier slots, and the abstract declarator. */
	private Block typeBlock(List<? extends DeclarationSpecifier> specifiers, List<AttributeSpecifier> attributes,
			@Nullable AbstractDeclarator declarator, int start, int end) {
		// Keyword and typedef-name specifiers become fields. Structured specifiers each get a
		// SPECIFIER slot holding their own block. Attributes and the abstract declarator follow.
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		for (var specifier : specifiers) {
			var range = range(specifier);
			switch (specifier) {
				case PrimitiveTypeSpecifier primitive -> fields.add(field(FieldRole.KEYWORD, range));
				case TypeQualifier qualifier -> fields.add(field(FieldRole.KEYWORD, range));
				case StorageClassSpecifier storage -> fields.add(field(FieldRole.KEYWORD, range));
				case FunctionSpecifier function -> fields.add(field(FieldRole.KEYWORD, range));
				case TypedefName name -> fields.add(field(FieldRole.NAME, range));
				case StructOrUnionSpecifier tag -> slots.add(specifierSlot(tag, range));
				case EnumSpecifier tag -> slots.add(specifierSlot(tag, range));
				case TypeofSpecifier typeof -> slots.add(specifierSlot(typeof, range));
				case BitIntTypeSpecifier bits -> slots.add(specifierSlot(bits, range));
				case AlignmentSpecifier alignment -> slots.add(specifierSlot(alignment, range));
				case AtomicTypeSpecifier atomic -> throw new Unprojectable("_Atomic(T) stays raw C");
			}
		}
		attributes(attributes, fields);
		if (declarator != null) {
			abstractDeclarator(declarator, fields, slots);
		}
		return block(BlockKind.TYPE, new Range(start, end), fields, slots);
	}

	private Slot specifierSlot(DeclarationSpecifier specifier, Range range) {
		return new Slot(SlotRole.SPECIFIER, SlotShape.TYPE, range.start(), range.end(), List.of(specifier(specifier)));
	}

	private Block specifier(DeclarationSpecifier specifier) {
		var range = range(specifier);
		return guarded(range, () -> specifierBlock(specifier, range));
	}

	/** The block of a specifier with inner structure; keyword and name specifiers have none. */
	private Block specifierBlock(DeclarationSpecifier specifier, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		switch (specifier) {
			case StructOrUnionSpecifier tag -> {
				return tag(tag, range);
			}
			case EnumSpecifier tag -> {
				return tag(tag, range);
			}
			case TypeofSpecifier typeof -> {
				// typeof and alignas hold either an expression operand or a type name, and the
				// slot shape follows whichever the node has.
				fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
				var operand = typeof.expression();
				var name = typeof.typeName();
				if (operand != null) {
					slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, operand));
				} else if (name != null) {
					slots.add(type(name));
				}
				return block(BlockKind.TYPEOF, range, fields, slots);
			}
			case AlignmentSpecifier alignment -> {
				fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
				var operand = alignment.expression();
				var name = alignment.typeName();
				if (operand != null) {
					slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, operand));
				} else if (name != null) {
					slots.add(type(name));
				}
				return block(BlockKind.ALIGNAS, range, fields, slots);
			}
			case BitIntTypeSpecifier bits -> {
				fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
				slots.add(socket(SlotRole.SIZE, SlotShape.VALUE, bits.width()));
				return block(BlockKind.BIT_INT, range, fields, slots);
			}
			case PrimitiveTypeSpecifier keyword -> throw new IllegalArgumentException("a keyword");
			case TypeQualifier keyword -> throw new IllegalArgumentException("a keyword");
			case StorageClassSpecifier keyword -> throw new IllegalArgumentException("a keyword");
			case FunctionSpecifier keyword -> throw new IllegalArgumentException("a keyword");
			case TypedefName name -> throw new IllegalArgumentException("a name");
			case AtomicTypeSpecifier atomic -> throw new IllegalArgumentException("raw C");
		}
	}

	// Tags

	private Block tag(DeclarationSpecifier specifier, Range range) {
		// range is the enclosing row or specifier range, while own is the specifier node's own
		// range. For a tag declaration struct S { int a; }; only range covers the semicolon, so
		// braced() searches for braces within own. range.start() still serves as the container for
		// a note after the brace.
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		var own = range(specifier);
		fields.add(tokenField(FieldRole.KEYWORD, token(own.start())));
		if (specifier instanceof StructOrUnionSpecifier struct) {
			attributes(struct.attributes(), fields);
			var name = struct.tag();
			if (name != null) {
				fields.add(field(FieldRole.NAME, range(name)));
			}
			if (struct.definition()) {
				slots.add(braced(SlotRole.MEMBERS, SlotShape.MEMBERS, own, range.start(), struct.members(),
						this::member, fields));
			}
			return block(struct.kind() == StructOrUnion.UNION ? BlockKind.UNION : BlockKind.STRUCT, range, fields,
					slots);
		}
		var enumeration = (EnumSpecifier) specifier;
		attributes(enumeration.attributes(), fields);
		var name = enumeration.tag();
		if (name != null) {
			fields.add(field(FieldRole.NAME, range(name)));
		}
		// An enum's fixed underlying type becomes a TYPE slot over its specifier list.
		var fixed = enumeration.underlyingType();
		if (fixed != null) {
			var list = fixed.specifiers();
			var at = range(list);
			slots.add(type(list.specifiers(), list.attributes(), null, at.start(), at.end()));
		}
		if (enumeration.definition()) {
			slots.add(braced(SlotRole.ENUMERATORS, SlotShape.ENUMERATORS, own, range.start(),
					enumeration.enumerators(), this::enumerator, fields));
		}
		return block(BlockKind.ENUM, range, fields, slots);
	}

	private Block member(MemberDeclaration declaration, Range range) {
		return switch (declaration) {
			case StaticAssertDeclaration assertion -> staticAssert(assertion, range);
			case SimpleMemberDeclaration member -> {
				var list = member.specifiers();
				// A member with a lone struct or union specifier and no declarators is an
				// anonymous member. It becomes the nested tag's block instead of a MEMBER row. An
				// enum specifier does not take this path.
				if (member.declarators().isEmpty() && member.attributes().isEmpty()
						&& list.attributes().isEmpty() && list.specifiers().size() == 1
						&& list.specifiers().getFirst() instanceof StructOrUnionSpecifier) {
					// An anonymous struct or union member is the nested tag's own block.
					yield tag(list.specifiers().getFirst(), range);
				}
				var fields = new ArrayList<Field>();
				var slots = new ArrayList<Slot>();
				attributes(member.attributes(), fields);
				var at = range(list);
				slots.add(type(list.specifiers(), list.attributes(), null, at.start(), at.end()));
				var blocks = new ArrayList<Block>();
				for (var declarator : member.declarators()) {
					var own = range(declarator);
					blocks.add(guarded(own, () -> memberDeclarator(declarator, own)));
				}
				// An empty declarator list sits at the end of the member's type.
				slots.add(list(SlotRole.DECLARATORS, SlotShape.DECLARATORS, blocks, at.end()));
				yield block(BlockKind.MEMBER, range, fields, slots);
			}
		};
	}

	private Block memberDeclarator(MemberDeclarator declarator, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		var inner = declarator.declarator();
		// An unnamed bit-field such as int : 3 has no declarator, so only its WIDTH slot is added.
		if (inner != null) {
			declarator(inner, fields, slots);
		}
		var width = declarator.bitFieldWidth();
		if (width != null) {
			slots.add(socket(SlotRole.WIDTH, SlotShape.VALUE, width));
		}
		return block(BlockKind.DECLARATOR, range, fields, slots);
	}

	private Block enumerator(Enumerator enumerator, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		fields.add(field(FieldRole.NAME, range(enumerator.name())));
		attributes(enumerator.attributes(), fields);
		// An absent value leaves an empty slot right after the name, or after the last attribute
		// when there is one.
		slots.add(optional(SlotRole.VALUE, enumerator.value(), fields.getLast().end()));
		return block(BlockKind.ENUMERATOR, range, fields, slots);
	}

	// Parameters

	private Block parameter(ParameterDeclaration declaration, Range range) {
		// The previous value is saved and restored in finally, so a parameter nested in a
		// function-pointer parameter gives back the outer range, even when the build throws.
		var outer = parameter;
		parameter = range;
		try {
			var fields = new ArrayList<Field>();
			var slots = new ArrayList<Slot>();
			attributes(declaration.attributes(), fields);
			head(declaration.specifiers(), range.start(), fields, slots);
			var declarator = declaration.declarator();
			var abstractDeclarator = declaration.abstractDeclarator();
			if (declarator != null) {
				declarator(declarator, fields, slots);
			} else if (abstractDeclarator != null) {
				abstractDeclarator(abstractDeclarator, fields, slots);
			}
			return block(BlockKind.PARAMETER, range, fields, slots);
		} finally {
			parameter = outer;
		}
	}

	// Declarators

	private void declarator(Declarator declarator, List<Field> fields, List<Slot> slots) {
		// The walk goes from the outermost declarator to the name. Pointer fields and opening
		// group parens are added as they are met. Array and function suffixes and closing parens
		// are pushed onto a stack and run after the name, innermost first. For int (*fp)(int): the
		// function suffix is pushed, then "(" is added and ")" pushed, then "*" and the name are
		// added. Popping then adds ")" and the parameter list.
		var suffixes = new ArrayDeque<Runnable>();
		@Nullable Declarator current = declarator;
		while (current != null) {
			var node = current;
			var range = range(node);
			switch (node) {
				case IdentifierDeclarator identifier -> {
					fields.add(field(FieldRole.NAME, range(identifier.name())));
					attributes(identifier.attributes(), fields);
					current = null;
				}
				case PointerDeclarator pointer -> {
					pointer(range, pointer.attributes(), pointer.qualifiers(), fields);
					current = pointer.inner();
				}
				case ParenthesizedDeclarator group -> {
					fields.add(tokenField(FieldRole.GROUP, token(range.start())));
					suffixes.push(() -> fields.add(tokenField(FieldRole.GROUP, token(range.end()) - 1)));
					current = group.inner();
				}
				case ArrayDeclarator array -> {
					// An array suffix opens at the first token after the element declarator, and
					// array() requires that token to be "[".
					var open = token(range(array.element()).end());
					suffixes.push(() -> array(open, array.size(), array.unspecifiedVariableLength(),
							array.attributes(), fields, slots));
					current = array.element();
				}
				case FunctionDeclarator function -> {
					var open = token(range(function.inner()).end());
					suffixes.push(() -> function(open, function.parameters(), function.attributes(), fields,
							slots));
					current = function.inner();
				}
			}
		}
		while (!suffixes.isEmpty()) {
			suffixes.pop().run();
		}
	}

	private void abstractDeclarator(AbstractDeclarator declarator, List<Field> fields, List<Slot> slots) {
		var suffixes = new ArrayDeque<Runnable>();
		@Nullable AbstractDeclarator current = declarator;
		while (current != null) {
			var node = current;
			var range = range(node);
			switch (node) {
				case PointerAbstractDeclarator pointer -> {
					pointer(range, pointer.attributes(), pointer.qualifiers(), fields);
					current = pointer.inner();
				}
				case ParenthesizedAbstractDeclarator group -> {
					fields.add(tokenField(FieldRole.GROUP, token(range.start())));
					suffixes.push(() -> fields.add(tokenField(FieldRole.GROUP, token(range.end()) - 1)));
					current = group.inner();
				}
				case ArrayAbstractDeclarator array -> {
					var element = array.element();
					// An abstract array or function declarator may have no inner part. Its bracket
					// or paren is then the first token of its own range.
					var open = element == null ? token(range.start()) : token(range(element).end());
					suffixes.push(() -> array(open, array.size(), array.unspecifiedVariableLength(),
							array.attributes(), fields, slots));
					current = element;
				}
				case FunctionAbstractDeclarator function -> {
					var inner = function.inner();
					var open = inner == null ? token(range.start()) : token(range(inner).end());
					suffixes.push(() -> function(open, function.parameters(), function.attributes(), fields,
							slots));
					current = inner;
				}
			}
		}
		while (!suffixes.isEmpty()) {
			suffixes.pop().run();
		}
	}

	private void pointer(Range range, List<AttributeSpecifier> attributes, List<TypeQualifier> qualifiers,
			List<Field> fields) {
		// The pointer's "*" is the first token of its range, and its qualifiers follow as KEYWORD
		// fields.
		fields.add(tokenField(FieldRole.POINTER, token(range.start())));
		attributes(attributes, fields);
		for (var qualifier : qualifiers) {
			fields.add(field(FieldRole.KEYWORD, range(qualifier)));
		}
	}

	private void array(int open, @Nullable Expression size, boolean unspecified, List<AttributeSpecifier> attributes,
			List<Field> fields, List<Slot> slots) {
		var close = matching(expect(open, Punctuator.LEFT_BRACKET));
		var sizeToken = size == null ? close : token(range(size).start());
		// Tokens between "[" and the size expression, or "]" when there is none, become KEYWORD
		// fields, as in static or const. In [*] the star becomes an OPERATOR field, and no SIZE
		// slot is made.
		for (var i = open + 1; i < sizeToken; i++) {
			var star = unspecified && tokens.get(i).is(Punctuator.STAR);
			fields.add(tokenField(star ? FieldRole.OPERATOR : FieldRole.KEYWORD, i));
		}
		if (size != null) {
			slots.add(socket(SlotRole.SIZE, SlotShape.VALUE, size));
		} else if (!unspecified) {
			// `int a[]` keeps an empty size slot.
			slots.add(new Slot(SlotRole.SIZE, SlotShape.VALUE, starts[close], starts[close], List.of()));
		}
		attributes(attributes, fields);
	}

	private void function(int open, @Nullable ParameterTypeList parameters, List<AttributeSpecifier> attributes,
			List<Field> fields, List<Slot> slots) {
		// The PARAMETERS slot spans the text strictly between the parens.
		var close = matching(expect(open, Punctuator.LEFT_PAREN));
		var start = ends[open];
		var end = starts[close];
		var blocks = new ArrayList<Block>();
		// `(void)` projects as an empty parameter list.
		if (parameters == null || !isVoid(parameters)) {
			var variadic = parameters != null && parameters.variadic();
			for (var parameter : parameters == null ? List.<ParameterDeclaration>of() : parameters.parameters()) {
				var range = range(parameter);
				blocks.add(guarded(range, () -> parameter(parameter, range)));
			}
			// A variadic list needs "..." as the token just before ")". The parameters are checked
			// up to the ellipsis with a trailing comma allowed, so the comma before "..." passes.
			// The slot then ends at the last parameter, or is empty at the open paren.
			if (variadic) {
				var ellipsis = expect(close - 1, Punctuator.ELLIPSIS);
				fields.add(tokenField(FieldRole.ELLIPSIS, ellipsis));
				separated(start, starts[ellipsis], written(blocks), true);
				end = blocks.isEmpty() ? start : blocks.getLast().end();
			} else {
				// With no parameters at all, as in f(), the check requires nothing but blanks and
				// comments between the parens.
				separated(start, end, written(blocks), false);
			}
		}
		slots.add(new Slot(SlotRole.PARAMETERS, SlotShape.PARAMETERS, start, end, blocks));
		attributes(attributes, fields);
	}

	private static boolean isVoid(ParameterTypeList parameters) {
		// Only a single unnamed, unattributed, non-variadic parameter whose one specifier is void
		// counts as (void).
		if (!parameters.variadic() && parameters.parameters().size() == 1) {
			var only = parameters.parameters().getFirst();
			var specifiers = only.specifiers().specifiers();
			return only.declarator() == null && only.abstractDeclarator() == null
					&& only.attributes().isEmpty() && only.specifiers().attributes().isEmpty()
					&& specifiers.size() == 1 && specifiers.getFirst() instanceof PrimitiveTypeSpecifier primitive
					&& primitive.keyword() == PrimitiveTypeKeyword.VOID;
		}
		return false;
	}

	/** Whether the declarator nearest the name is a function declarator. */
	private static boolean declaresFunction(Declarator declarator) {
		return declarator.declaredFunction() != null;
	}

	// Statements

	private Block blockItem(BlockItem item, Range range) {
		return switch (item) {
			case Declaration declaration -> declaration(declaration, range);
			case Label label -> label(label, range);
			case UnlabeledStatement statement -> statement(statement, range);
		};
	}

	private Block label(Label label, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		attributes(label.attributes(), fields);
		return switch (label) {
			case CaseLabel value -> {
				slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, value.value()));
				yield block(BlockKind.CASE, range, fields, slots);
			}
			case DefaultLabel ignored -> block(BlockKind.DEFAULT, range, fields, slots);
			case IdentifierLabel name -> {
				fields.add(field(FieldRole.NAME, range(name.name())));
				yield block(BlockKind.LABEL, range, fields, slots);
			}
		};
	}

	private Block statement(UnlabeledStatement statement, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		switch (statement) {
			case ExpressionStatement expression -> {
				return expressionStatement(expression, range);
			}
			case CompoundStatement compound -> {
				attributes(compound.attributes(), fields);
				slots.add(braced(SlotRole.BODY, SlotShape.STATEMENTS, range, range.start(), compound.items(),
						this::blockItem, fields));
				return block(BlockKind.COMPOUND, range, fields, slots);
			}
			case IfStatement selection -> {
				return ifStatement(selection, range);
			}
			case SwitchStatement selection -> {
				attributes(selection.attributes(), fields);
				slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, selection.controllingExpression()));
				slots.add(body(SlotRole.BODY, selection.body(), range.start(), true, fields));
				return block(BlockKind.SWITCH, range, fields, slots);
			}
			case WhileStatement loop -> {
				attributes(loop.attributes(), fields);
				slots.add(socket(SlotRole.CONDITION, SlotShape.CONDITION, loop.condition()));
				slots.add(body(SlotRole.BODY, loop.body(), range.start(), true, fields));
				return block(BlockKind.WHILE, range, fields, slots);
			}
			case DoStatement loop -> {
				attributes(loop.attributes(), fields);
				slots.add(body(SlotRole.BODY, loop.body(), range.start(), true, fields));
				slots.add(socket(SlotRole.CONDITION, SlotShape.CONDITION, loop.condition()));
				return block(BlockKind.DO_WHILE, range, fields, slots);
			}
			case ForStatement loop -> {
				return forStatement(loop, range);
			}
			case BreakStatement jump -> {
				attributes(jump.attributes(), fields);
				return block(BlockKind.BREAK, range, fields, slots);
			}
			case ContinueStatement jump -> {
				attributes(jump.attributes(), fields);
				return block(BlockKind.CONTINUE, range, fields, slots);
			}
			case ReturnStatement jump -> {
				attributes(jump.attributes(), fields);
				// The keyword is the first token after any attributes. A bare return; gets an
				// empty VALUE slot at the keyword's end.
				var keyword = keyword(jump.attributes(), range);
				slots.add(optional(SlotRole.VALUE, jump.value(), ends[keyword]));
				return block(BlockKind.RETURN, range, fields, slots);
			}
			case GotoStatement jump -> {
				attributes(jump.attributes(), fields);
				fields.add(field(FieldRole.NAME, range(jump.label())));
				return block(BlockKind.GOTO, range, fields, slots);
			}
		}
	}

	private Block expressionStatement(ExpressionStatement statement, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		var expression = statement.expression();
		// A lone ";" becomes an EMPTY block that keeps its attributes.
		if (expression == null) {
			attributes(statement.attributes(), fields);
			return block(BlockKind.EMPTY, range, fields, slots);
		}
		// Assignment, increment and call statements without attributes are flattened. The
		// expression's fields and slots go straight into a SET, CHANGE, INCREMENT_STATEMENT or
		// CALL_STATEMENT block. Compound assignments become CHANGE. An expression spelled by one
		// invocation is not flattened.
		if (statement.attributes().isEmpty() && expression.span().sourceId() == main) {
			var own = range(expression);
			BlockKind kind = null;
			if (expression instanceof AssignmentExpression assignment) {
				kind = assignment.operator() == AssignmentOperator.ASSIGN ? BlockKind.SET : BlockKind.CHANGE;
			} else if (expression instanceof PrefixIncrementExpression
					|| expression instanceof PostfixIncrementExpression) {
				kind = BlockKind.INCREMENT_STATEMENT;
			} else if (expression instanceof CallExpression) {
				kind = BlockKind.CALL_STATEMENT;
			}
			if (kind != null && !isInvocation(own.start(), own.end())) {
				parts(expression, own, fields, slots);
				return block(kind, range, fields, slots);
			}
		}
		attributes(statement.attributes(), fields);
		// Any other expression sits in one VALUE slot of an EXPRESSION_STATEMENT.
		slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, expression));
		return block(BlockKind.EXPRESSION_STATEMENT, range, fields, slots);
	}

	private Block forStatement(ForStatement loop, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		attributes(loop.attributes(), fields);
		// The clause parens are found from the keyword, and the two clause semicolons are the
		// first two ";" tokens at nesting depth zero inside them. Nesting counts all three bracket
		// kinds. In for (int i = 0; i < n; i++) these are the two visible semicolons. Fewer than
		// two leaves the loop unprojectable.
		var open = expect(keyword(loop.attributes(), range) + 1, Punctuator.LEFT_PAREN);
		var close = matching(open);
		var semicolons = new int[2];
		var found = 0;
		var nesting = 0;
		for (var i = open + 1; i < close && found < 2; i++) {
			var token = tokens.get(i);
			if (token.is(Punctuator.LEFT_PAREN) || token.is(Punctuator.LEFT_BRACKET) || token.is(Punctuator.LEFT_BRACE)) {
				nesting++;
			} else if (token.is(Punctuator.RIGHT_PAREN) || token.is(Punctuator.RIGHT_BRACKET) || token.is(Punctuator.RIGHT_BRACE)) {
				nesting--;
			} else if (nesting == 0 && token.is(Punctuator.SEMICOLON)) {
				semicolons[found++] = i;
			}
		}
		if (found < 2) {
			throw new Unprojectable("for clauses not found");
		}
		var declaration = loop.initDeclaration();
		if (declaration != null) {
			// An init declaration already includes its own ";", so its slot is the whole
			// declaration.
			var at = range(declaration);
			slots.add(new Slot(SlotRole.INIT, SlotShape.CLAUSE, at.start(), at.end(),
					List.of(guarded(at, () -> declaration(declaration, at)))));
		} else {
			// An absent clause leaves an empty slot: init just after "(", condition just after the
			// first ";", and step just after the second.
			slots.add(optional(SlotRole.INIT, SlotShape.CLAUSE, loop.initExpression(), ends[open]));
		}
		slots.add(optional(SlotRole.CONDITION, SlotShape.CONDITION, loop.condition(), ends[semicolons[0]]));
		slots.add(optional(SlotRole.STEP, SlotShape.VALUE, loop.step(), ends[semicolons[1]]));
		slots.add(body(SlotRole.BODY, loop.body(), range.start(), true, fields));
		return block(BlockKind.FOR, range, fields, slots);
	}

	private Block ifStatement(IfStatement statement, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		attributes(statement.attributes(), fields);
		var current = statement;
		var first = true;
		// An else-if chain becomes one IF block: CONDITION and THEN slots alternate, and a final
		// ELSE slot comes last. Only the first THEN passes first = true, so only the leading brace
		// can carry a note.
		while (true) {
			slots.add(socket(SlotRole.CONDITION, SlotShape.CONDITION, current.condition()));
			slots.add(body(SlotRole.THEN, current.thenBranch(), range.start(), first, fields));
			first = false;
			var otherwise = current.elseBranch();
			if (otherwise == null) {
				break;
			}
			// A chained if stays inside an ELSE slot when it has attributes, comes from another
			// source, or is spelled by one invocation.
			if (otherwise instanceof IfStatement next && next.attributes().isEmpty()
					&& next.span().sourceId() == main && !isInvocation(range(next).start(), range(next).end())) {
				current = next;
			} else {
				slots.add(body(SlotRole.ELSE, otherwise, range.start(), false, fields));
				break;
			}
		}
		return block(BlockKind.IF, range, fields, slots);
	}

	/** A braced body lists its items; any other body is a vertical slot over its own span. */
	private Slot body(SlotRole role, Statement statement, int container, boolean first, List<Field> fields) {
		var range = range(statement);
		// A plain braced body lists its items between the braces. Container -1 turns off the brace
		// note for every body but the first.
		if (statement instanceof CompoundStatement compound && compound.attributes().isEmpty()
				&& !isInvocation(range.start(), range.end())) {
			return braced(role, SlotShape.STATEMENTS, range, first ? container : -1, compound.items(), this::blockItem,
					fields);
		}
		var items = new ArrayList<BlockItem>();
		Statement current = statement;
		// Labels are peeled off into rows of their own ahead of the statement. For while (c) L:
		// x++; the body rows are the label L and x++;.
		while (current instanceof LabeledStatement labeled) {
			items.add(labeled.label());
			current = labeled.statement();
		}
		if (current instanceof UnlabeledStatement unlabeled) {
			items.add(unlabeled);
		}
		return new Slot(role, SlotShape.STATEMENTS, range.start(), range.end(),
				vertical(SlotShape.STATEMENTS, range.start(), range.end(), items, this::blockItem));
	}

	/**
	 * The vertical slot between an owner's braces. A comment right after the opening brace, on the
	 * line where the container starts, becomes a note field of the owner.
	 */
	private <T extends AstNode> Slot braced(SlotRole role, SlotShape shape, Range owner, int container,
			List<T> nodes, BiFunction<T, Range, Block> build, List<Field> fields) {
		// The opening brace follows the owner's fields.
		var from = owner.start();
		// Scanning starts after the last field that lies within the owner, so braces before those
		// fields are never taken for the body's.
		for (var field : fields) {
			if (field.end() <= owner.end()) {
				from = Math.max(from, field.end());
			}
		}
		var open = token(from);
		while (!tokens.get(open).is(Punctuator.LEFT_BRACE)) {
			open++;
		}
		// The closing brace has to be the owner's last token, otherwise the row is unprojectable.
		var close = expect(token(owner.end()) - 1, Punctuator.RIGHT_BRACE);
		var start = ends[open];
		var c = firstComment(start);
		// The note is taken only when a container is given, the opening brace is on the
		// container's first line, and a comment follows the brace on the same line.
		if (container >= 0 && sameLine(container, starts[open]) && c < comments.size()
				&& horizontal(start, comments.start(c))) {
			var noteStart = comments.start(c);
			var noteEnd = comments.end(c++);
			while (c < comments.size() && horizontal(noteEnd, comments.start(c))) {
				noteEnd = comments.end(c++);
			}
			// A comment running to or past the closing brace is left in place rather than made a
			// note.
			if (noteEnd <= starts[close]) {
				fields.add(field(FieldRole.NOTE, noteStart, noteEnd));
				// The rows start after the note, so the comment is not placed twice.
				start = noteEnd;
			}
		}
		var blocks = vertical(shape, start, starts[close], nodes, build);
		// A row reaching past the closing brace means the parser paired the braces differently
		// from the tokens.
		if (!blocks.isEmpty() && blocks.getLast().end() > starts[close]) {
			throw new Unprojectable("An unclosed block takes the brace at " + starts[close]);
		}
		return new Slot(role, shape, start, starts[close], blocks);
	}

	// Expressions

	/** One expression block; parentheses are not blocks of their own. */
	private Block expression(Expression expression) {
		var current = expression;
		var range = range(current);
		// Parentheses are peeled until the inner expression is reached, and the block takes that
		// inner range, so the parens stay as slot text. ((a)) projects as one NAME block for a. A
		// parenthesized range that is exactly one invocation is kept whole.
		while (current instanceof ParenthesizedExpression group && !isInvocation(range.start(), range.end())) {
			current = group.expression();
			range = range(current);
		}
		var node = current;
		var at = range;
		return guarded(at, () -> {
			var fields = new ArrayList<Field>();
			var slots = new ArrayList<Slot>();
			var kind = parts(node, at, fields, slots);
			return block(kind, at, fields, slots);
		});
	}

	/**
	 * Fills fields and slots for one expression and returns its kind. expressionStatement reuses
	 * it to flatten a statement's expression.
	 */
	private BlockKind parts(Expression expression, Range range, List<Field> fields, List<Slot> slots) {
		switch (expression) {
			case IntegerConstant constant -> { fields.add(field(FieldRole.LITERAL, range)); return BlockKind.INTEGER; }
			case FloatingConstant constant -> { fields.add(field(FieldRole.LITERAL, range)); return BlockKind.FLOATING; }
			case CharacterConstant constant -> { fields.add(field(FieldRole.LITERAL, range)); return BlockKind.CHARACTER; }
			case PredefinedConstant constant -> {
				fields.add(field(FieldRole.LITERAL, range));
				return constant.kind() == PredefinedConstantKind.NULLPTR ? BlockKind.NULLPTR : BlockKind.BOOLEAN;
			}
			case StringLiteral literal -> {
				// Adjacent literals are separate tokens and separate fields; nothing is joined.
				for (var i = token(range.start()); i < tokens.size() && starts[i] < range.end(); i++) {
					if (tokens.get(i).kind() == TokenKind.STRING_LITERAL) {
						fields.add(tokenField(FieldRole.LITERAL, i));
					}
				}
				return BlockKind.STRING;
			}
			case IdentifierExpression name -> { fields.add(field(FieldRole.NAME, range)); return BlockKind.NAME; }
			case UnaryExpression unary -> {
				fields.add(tokenField(FieldRole.OPERATOR, token(range.start())));
				var operator = unary.operator();
				// The operand of "!" and both operands of && and || get the CONDITION shape. Every
				// other operand is a VALUE.
				var condition = operator == UnaryOperator.LOGICAL_NOT;
				slots.add(socket(SlotRole.OPERAND, condition ? SlotShape.CONDITION : SlotShape.VALUE, unary.operand()));
				return switch (operator) {
					case ADDRESS_OF -> BlockKind.ADDRESS_OF;
					case DEREFERENCE -> BlockKind.DEREFERENCE;
					case PLUS, MINUS, BITWISE_NOT, LOGICAL_NOT -> BlockKind.UNARY;
				};
			}
			case PrefixIncrementExpression increment -> {
				fields.add(tokenField(FieldRole.OPERATOR, token(range.start())));
				slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, increment.operand()));
				return BlockKind.INCREMENT;
			}
			case PostfixIncrementExpression increment -> {
				var operand = socket(SlotRole.OPERAND, SlotShape.VALUE, increment.operand());
				slots.add(operand);
				// The postfix operator is the first token after the operand's slot. That slot is
				// already widened over invocations, so the operator is never taken from inside
				// one.
				fields.add(tokenField(FieldRole.OPERATOR, token(operand.end())));
				return BlockKind.INCREMENT;
			}
			case BinaryExpression binary -> {
				var logical = binary.operator() == BinaryOperator.LOGICAL_AND
						|| binary.operator() == BinaryOperator.LOGICAL_OR;
				var shape = logical ? SlotShape.CONDITION : SlotShape.VALUE;
				var left = socket(SlotRole.LEFT, shape, binary.left());
				slots.add(left);
				// The operator token is the first one after the left operand's slot.
				fields.add(tokenField(FieldRole.OPERATOR, token(left.end())));
				slots.add(socket(SlotRole.RIGHT, shape, binary.right()));
				return BlockKind.BINARY;
			}
			case AssignmentExpression assignment -> {
				var target = socket(SlotRole.TARGET, SlotShape.VALUE, assignment.target());
				slots.add(target);
				fields.add(tokenField(FieldRole.OPERATOR, token(target.end())));
				slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, assignment.value()));
				return BlockKind.ASSIGN;
			}
			case ConditionalExpression conditional -> {
				slots.add(socket(SlotRole.CONDITION, SlotShape.CONDITION, conditional.condition()));
				slots.add(socket(SlotRole.THEN, SlotShape.VALUE, conditional.thenExpression()));
				slots.add(socket(SlotRole.ELSE, SlotShape.VALUE, conditional.elseExpression()));
				return BlockKind.CONDITIONAL;
			}
			case CallExpression call -> {
				// A named callee is a name field; any other callee is a slot.
				int calleeEnd;
				if (call.callee() instanceof IdentifierExpression) {
					var name = field(FieldRole.NAME, range(call.callee()));
					fields.add(name);
					calleeEnd = name.end();
				} else {
					var callee = socket(SlotRole.CALLEE, SlotShape.VALUE, call.callee());
					slots.add(callee);
					calleeEnd = callee.end();
				}
				// The "(" has to come right after the callee and the ")" has to be the call's last
				// token. separated() then checks that only arguments, commas, blanks and comments
				// lie between them.
				var open = expect(token(calleeEnd), Punctuator.LEFT_PAREN);
				var close = expect(token(range.end()) - 1, Punctuator.RIGHT_PAREN);
				var arguments = new ArrayList<Block>();
				var written = new ArrayList<Range>();
				for (var argument : call.arguments()) {
					if (argument.span().sourceId() == main) { // arguments from other files are left out
						arguments.add(expression(argument));
						written.add(range(argument));
					}
				}
				separated(ends[open], starts[close], written, false);
				slots.add(new Slot(SlotRole.ARGUMENTS, SlotShape.ARGUMENTS, ends[open], starts[close], arguments));
				return BlockKind.CALL;
			}
			case SubscriptExpression subscript -> {
				slots.add(socket(SlotRole.ARRAY, SlotShape.VALUE, subscript.array()));
				slots.add(socket(SlotRole.INDEX, SlotShape.VALUE, subscript.index()));
				return BlockKind.SUBSCRIPT;
			}
			case MemberExpression member -> {
				var object = socket(SlotRole.OBJECT, SlotShape.VALUE, member.object());
				slots.add(object);
				// The "." or "->" token is the first one after the object's slot, and the member
				// name follows it as a NAME field.
				fields.add(tokenField(FieldRole.OPERATOR, token(object.end())));
				fields.add(field(FieldRole.NAME, range(member.member())));
				return BlockKind.MEMBER_ACCESS;
			}
			case CastExpression cast -> {
				slots.add(type(cast.typeName()));
				slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, cast.operand()));
				return BlockKind.CAST;
			}
			case SizeofExpression size -> {
				slots.add(socket(SlotRole.OPERAND, SlotShape.VALUE, size.operand()));
				return BlockKind.SIZEOF;
			}
			case SizeofTypeExpression size -> {
				slots.add(type(size.typeName()));
				return BlockKind.SIZEOF;
			}
			case AlignofExpression alignment -> {
				slots.add(type(alignment.typeName()));
				return BlockKind.ALIGNOF;
			}
			case CommaExpression comma -> {
				slots.add(socket(SlotRole.LEFT, SlotShape.VALUE, comma.left()));
				slots.add(socket(SlotRole.RIGHT, SlotShape.VALUE, comma.right()));
				return BlockKind.COMMA;
			}
			case GenericSelection generic -> {
				var value = socket(SlotRole.VALUE, SlotShape.VALUE, generic.controllingExpression());
				slots.add(value);
				var associations = new ArrayList<Block>();
				for (var association : generic.associations()) {
					var at = range(association);
					associations.add(guarded(at, () -> association(association, at)));
				}
				slots.add(list(SlotRole.ASSOCIATIONS, SlotShape.ASSOCIATIONS, associations, value.end()));
				return BlockKind.GENERIC;
			}
			case CompoundLiteral literal -> {
				// Storage-class keywords of a compound literal become KEYWORD fields ahead of its
				// type.
				for (var storage : literal.storageClassSpecifiers()) {
					fields.add(field(FieldRole.KEYWORD, range(storage)));
				}
				slots.add(type(literal.typeName()));
				var at = range(literal.initializer());
				slots.add(new Slot(SlotRole.INITIALIZER, SlotShape.INITIALIZER, at.start(), at.end(),
						List.of(initializer(literal.initializer()))));
				return BlockKind.COMPOUND_LITERAL;
			}
			// expression() peels every parenthesized layer that is not one invocation, and
			// guarded() turns such an invocation into a macro use before parts() runs.
			case ParenthesizedExpression ignored -> throw new IllegalArgumentException("Parentheses are glue of the slot");
		}
	}

	private Block association(GenericAssociation association, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		var name = association.typeName();
		// A default association has no type name, so its first token becomes a KEYWORD field.
		if (name == null) {
			fields.add(tokenField(FieldRole.KEYWORD, token(range.start())));
		} else {
			slots.add(type(name));
		}
		slots.add(socket(SlotRole.VALUE, SlotShape.VALUE, association.result()));
		return block(BlockKind.ASSOCIATION, range, fields, slots);
	}

	// Initializers

	private Block initializer(Initializer initializer) {
		return switch (initializer) {
			case ExpressionInitializer expression -> expression(expression.expression());
			case BracedInitializer braced -> {
				var range = range(braced);
				yield guarded(range, () -> initializerList(braced, range));
			}
		};
	}

	private Block initializerList(BracedInitializer braced, Range range) {
		// The range has to open and close with braces, otherwise the list is unprojectable.
		var open = expect(token(range.start()), Punctuator.LEFT_BRACE);
		var close = expect(token(range.end()) - 1, Punctuator.RIGHT_BRACE);
		var entries = new ArrayList<Block>();
		var written = new ArrayList<Range>();
		for (var entry : braced.entries()) {
			if (entry.span().sourceId() != main) {
				continue;
			}
			var at = range(entry);
			var embed = line(at.start());
			var designation = entry.designation();
			// All entries expanded from one #embed line share that line. Only the first of them
			// adds the directive block, because the later ones find it as the last entry.
			if (embed != null && embed.name().equals("embed")) {
				// The entries of one `#embed` line project as one directive block.
				if (entries.isEmpty() || entries.getLast().start() != embed.start()) {
					entries.add(guarded(embed.start(), embed.end(), () -> directive(embed)));
					written.add(new Range(embed.start(), embed.end()));
				}
			} else {
				entries.add(designation == null ? initializer(entry.initializer())
						: guarded(at, () -> designation(designation, entry, at)));
				written.add(at);
			}
		}
		// A trailing comma is allowed after the last entry.
		separated(ends[open], starts[close], written, true);
		var slots = new ArrayList<Slot>();
		slots.add(new Slot(SlotRole.ENTRIES, SlotShape.ENTRIES, ends[open], starts[close], entries));
		return block(BlockKind.INITIALIZER_LIST, range, new ArrayList<>(), slots);
	}

	private Block designation(Designation designation, InitializerListEntry entry, Range range) {
		var fields = new ArrayList<Field>();
		var slots = new ArrayList<Slot>();
		for (var designator : designation.designators()) {
			switch (designator) {
				// Member designators become NAME fields, and array designators become INDEX slots,
				// in written order.
				case MemberDesignator member -> fields.add(field(FieldRole.NAME, range(member.member())));
				case ArrayDesignator index -> slots.add(socket(SlotRole.INDEX, SlotShape.VALUE, index.index()));
			}
		}
		var at = range(entry.initializer());
		slots.add(new Slot(SlotRole.INITIALIZER, SlotShape.INITIALIZER, at.start(), at.end(),
				List.of(initializer(entry.initializer()))));
		return block(BlockKind.DESIGNATION, range, fields, slots);
	}

	// Assembly

	private Slot socket(SlotRole role, SlotShape shape, Expression expression) {
		var range = range(expression);
		return new Slot(role, shape, range.start(), range.end(), List.of(expression(expression)));
	}

	private Slot optional(SlotRole role, @Nullable Expression expression, int at) {
		return optional(role, SlotShape.VALUE, expression, at);
	}

	private Slot optional(SlotRole role, SlotShape shape, @Nullable Expression expression, int at) {
		return expression == null ? new Slot(role, shape, at, at, List.of()) : socket(role, shape, expression);
	}

	private Slot list(SlotRole role, SlotShape shape, List<Block> blocks, int at) {
		// An empty list becomes an empty slot at the given offset. A non-empty list spans from its
		// first block to its last, and the commas between blocks are checked.
		if (blocks.isEmpty()) {
			return new Slot(role, shape, at, at, blocks);
		}
		var start = blocks.getFirst().start();
		var end = blocks.getLast().end();
		separated(start, end, written(blocks), false);
		return new Slot(role, shape, start, end, blocks);
	}

	private static List<Range> written(List<Block> blocks) {
		return blocks.stream().map(block -> new Range(block.start(), block.end())).toList();
	}

	/**
	 * Checks that the text {@code [start, end)} holds only the {@code written} ranges, white space,
	 * comments and one comma between neighbouring entries, plus an optional comma after the last
	 * entry when {@code trailing}; anything else {@linkplain Unprojectable throws}.
	 */
	private void separated(int start, int end, List<Range> written, boolean trailing) {
		var cursor = start;
		var comment = firstComment(start);
		// Before the first entry no comma is allowed. Between two entries exactly one is required.
		// After the last, one is allowed when trailing is true. Between a and b, the gap ", "
		// consumes the single comma. A second comma there throws, and so does a missing one.
		for (var i = 0; i <= written.size(); i++) {
			var between = i > 0 && i < written.size();
			// An entry ending past end has taken the closing bracket as its own.
			if (i < written.size() && written.get(i).end() > end) {
				throw new Unprojectable("An unclosed entry takes the bracket at " + end);
			}
			var next = i < written.size() ? written.get(i).start() : end;
			var commas = between || i > 0 && trailing ? 1 : 0;
			var offset = cursor;
			while (offset < next) {
				while (comment < comments.size() && comments.end(comment) <= offset) {
					comment++;
				}
				if (comment < comments.size() && comments.start(comment) <= offset) {
					offset = comments.end(comment);
					continue;
				}
				var c = text.charAt(offset++);
				if (c == ',' && commas > 0) {
					commas--;
				} else if (!BlockDocument.isWhiteSpace(c)) {
					throw new Unprojectable("Text the parser dropped at " + (offset - 1));
				}
			}
			if (between && commas > 0) {
				throw new Unprojectable("No comma before " + next);
			}
			// The cursor moves to the end of the entry just checked, and never moves backwards.
			cursor = Math.max(cursor, i < written.size() ? written.get(i).end() : end);
		}
	}

	private void attributes(List<AttributeSpecifier> attributes, List<Field> fields) {
		for (var attribute : attributes) {
			fields.add(field(FieldRole.ATTRIBUTE, range(attribute)));
		}
	}

	private int keyword(List<AttributeSpecifier> attributes, Range range) {
		// For a jump statement with attributes, the keyword is the first token after the last
		// attribute.
		return token(attributes.isEmpty() ? range.start() : range(attributes.getLast()).end());
	}

	private Block block(BlockKind kind, Range range, List<Field> fields, List<Slot> slots) {
		// Fields and slots are sorted by start, so children collected in slot order are also
		// sorted, as inside() requires.
		fields.sort(BY_START);
		slots.sort(BY_START);
		var children = new ArrayList<Block>();
		for (var slot : slots) {
			children.addAll(slot.blocks());
		}
		// Every macro invocation in the range must lie inside one child or one field.
		for (var i = firstInvocation(range.start()); i < invocations.length; i += 2) {
			var start = invocations[i];
			var end = invocations[i + 1];
			if (start >= range.end()) {
				break;
			}
			if (!inside(children, start, end) && !inside(fields, start, end)) {
				throw new Unprojectable("A macro crosses " + kind + " at " + start);
			}
		}
		// Features are computed after the children exist, so a usage owned lower down is not
		// repeated here.
		return new Block(kind, range.start(), range.end(), fields, slots, features(kind, range.start(), range.end(), children));
	}

	private Block leaf(BlockKind kind, int start, int end, List<Field> fields) {
		return new Block(kind, start, end, fields, List.of(), features(kind, start, end, List.of()));
	}

	private Block raw(int start, int end) {
		return leaf(BlockKind.RAW, start, end, List.of(field(FieldRole.TEXT, start, end)));
	}

	/** A macro use: the name field and the text after it up to {@code invocation} as one text field. */
	private Block macroUse(int start, int end, int invocation) {
		var name = token(start);
		var fields = new ArrayList<Field>();
		fields.add(tokenField(FieldRole.NAME, name));
		// The TEXT field runs from the token after the name up to invocation. For FOO(x); the
		// caller passes the end of ")", so the semicolon is left out of the text field.
		if (name + 1 < tokens.size() && starts[name + 1] < invocation) {
			fields.add(field(FieldRole.TEXT, starts[name + 1], invocation));
		}
		return leaf(BlockKind.MACRO_USE, start, end, fields);
	}

	/** Builds a block with recursion guarded: a macro invocation becomes a macro use, too deep or unprojectable text one raw block. */
	private Block guarded(Range range, Supplier<Block> build) {
		return guarded(range.start(), range.end(), build);
	}

	@SuppressFBWarnings(value = "THROWS_METHOD_THROWS_RUNTIMEEXCEPTION", justification = "strict projection rethrows a projector bug unchanged for T1")
	private Block guarded(int start, int end, Supplier<Block> build) {
		// The invocation test comes first, so a range spelled by exactly one invocation never
		// descends into its expansion. Depth is checked next.
		if (isInvocation(start, end)) {
			return macroUse(start, end, end);
		}
		if (depth >= MAXIMUM_DEPTH) {
			return raw(start, end);
		}
		// depth is decremented in finally, so it is restored on every exit.
		depth++;
		try {
			return build.get();
		} catch (Unprojectable e) {
			return raw(start, end);
		} catch (RuntimeException e) {
			// An IllegalArgumentException over a range that crosses an invocation edge is expected.
			var crossed = e instanceof IllegalArgumentException && overlapsInvocation(start, end);
			// In strict mode, any other failure propagates, except an IllegalArgumentException
			// over a range that touches an invocation.
			if (strict && !crossed) {
				throw e;
			}
			return raw(start, end);
		} finally {
			depth--;
		}
	}

	/** The features whose usages lie in the range and are not owned by a block below. */
	private Set<LanguageFeature> features(BlockKind kind, int start, int end, List<Block> children) {
		var owned = EnumSet.noneOf(LanguageFeature.class);
		// lowerBound finds the first usage starting at or after start. A usage counts only when it
		// also ends by end, this kind may own it, and no descendant already owns it.
		for (var i = lowerBound(m -> usages.get(m).span().start(), usages.size(), start); i < usages.size()
				&& usages.get(i).span().start() < end; i++) {
			var span = usages.get(i).span();
			var feature = usages.get(i).feature();
			if (span.end() <= end && owns(kind, start, end, feature)
					&& !ownedBelow(children, span, feature)) {
				owned.add(feature);
			}
		}
		return owned;
	}

	/**
	 * Whether a block of the kind can own the feature: a parameter usage belongs to a parameter
	 * block, or to a raw or macro-use block that is not the parameter being built.
	 */
	private boolean owns(BlockKind kind, int start, int end, LanguageFeature feature) {
		// Only PARAMETER usages are restricted. A PARAMETER block always owns them. A raw or
		// macro-use block owns them only when it does not span exactly the parameter being built,
		// because that block is the parameter falling back to text.
		if (feature != LanguageFeature.PARAMETER || kind == BlockKind.PARAMETER) {
			return true;
		}
		var building = parameter;
		return (kind == BlockKind.RAW || kind == BlockKind.MACRO_USE)
				&& (building == null || building.start() != start || building.end() != end);
	}

	/** Whether a block below, holding the usage, owns the feature. */
	private boolean ownedBelow(List<Block> children, Span span, LanguageFeature feature) {
		// At each level the descent follows the one child that holds the usage span, and stops
		// when no child holds it.
		var level = children;
		while (true) {
			var index = holding(level, span.start(), span.end());
			if (index < 0) {
				return false;
			}
			var child = level.get(index);
			if (owns(child.kind(), child.start(), child.end(), feature)) {
				return true;
			}
			level = new ArrayList<>();
			for (var slot : child.slots()) {
				level.addAll(slot.blocks());
			}
		}
	}

	private Field field(FieldRole role, Range range) {
		return field(role, range.start(), range.end());
	}

	/**
	 * The field copies its text from the source, so field texts always match their offsets.
	 */
	private Field field(FieldRole role, int start, int end) {
		return new Field(role, start, end, text.substring(start, end));
	}

	private Field tokenField(FieldRole role, int index) {
		return field(role, starts[index], ends[index]);
	}

	/** The node's span in the main file, widened over every macro invocation it overlaps. */
	private Range range(AstNode node) {
		var span = node.span();
		// A node from another source, or with an empty span, cannot be shown and is rejected.
		if (span.sourceId() != main || span.end() <= span.start()) {
			throw new Unprojectable("Not a node of the file: " + node);
		}
		var start = span.start();
		var end = span.end();
		var i = firstOverlapping(start);
		// Widening repeats for as long as the next invocation starts before the current end, so a
		// chain of overlapping invocations is absorbed. The span [12,25) with invocations [10,15)
		// and [20,30) widens to [10,30).
		while (i < invocations.length && invocations[i] < end) {
			start = Math.min(start, invocations[i]);
			end = Math.max(end, invocations[i + 1]);
			i += 2;
		}
		return new Range(start, end);
	}

	/** The index of the first invocation that ends after the offset. */
	private int firstOverlapping(int offset) {
		// Searching pair ends for the first one that is at least offset + 1 finds the first pair
		// ending after offset. The result is a flat index, twice the pair number.
		return 2 * lowerBound(i -> invocations[2 * i + 1], invocations.length / 2, offset + 1);
	}

	/** Whether any invocation overlaps the range. */
	private boolean overlapsInvocation(int start, int end) {
		var i = firstOverlapping(start);
		return i < invocations.length && invocations[i] < end;
	}

	/** Whether the range {@code [start, end)} is exactly one outermost macro invocation. */
	private boolean isInvocation(int start, int end) {
		var i = firstInvocation(start);
		// The range has to match one pair exactly. A range inside an invocation, or wider than
		// one, does not count.
		return i < invocations.length && invocations[i] == start && invocations[i + 1] == end;
	}

	/** The index of the first invocation that starts at or after the offset. */
	private int firstInvocation(int offset) {
		// The result is a flat index, twice the pair number, and equals invocations.length when no
		// invocation starts at or after offset.
		return 2 * lowerBound(i -> invocations[2 * i], invocations.length / 2, offset);
	}

	// Indices

	private record Range(int start, int end) {
	}

	/** Thrown where the text cannot be projected; the enclosing guard keeps it raw. */
	private static final class Unprojectable extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Unprojectable(String message) {
			// Suppression and the stack trace are both turned off, so this control-flow exception
			// is cheap to throw.
			super(message, null, false, false);
		}
	}

	/**
	 * Returns the smallest index in [0, count) whose key is at least offset, or count when there
	 * is none. Keys must not decrease with the index. The unsigned shift keeps the midpoint from
	 * overflowing.
	 */
	private static int lowerBound(IntUnaryOperator key, int count, int offset) {
		var low = 0;
		var high = count;
		while (low < high) {
			var middle = (low + high) >>> 1;
			if (key.applyAsInt(middle) < offset) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		return low;
	}

	/** The first token that starts at or after the offset. */
	private int token(int offset) {
		// Returns tokens.size() when no token starts at or after offset.
		return lowerBound(i -> starts[i], starts.length, offset);
	}

	private int expect(int index, Punctuator punctuator) {
		// A missing or mismatched token is treated as unprojectable instead of an index error.
		if (index < 0 || index >= tokens.size() || !tokens.get(index).is(punctuator)) {
			throw new Unprojectable("Expected " + punctuator + " at token " + index);
		}
		return index;
	}

	/** The index of the bracket that closes the one at {@code open}. */
	private int matching(int open) {
		// Only brackets of the same kind are counted, starting at one for the opener. Other kinds
		// are ignored, so (a[)] returns the ")".
		var opening = tokens.get(open).punctuator();
		var closing = switch (opening) {
			case LEFT_PAREN -> Punctuator.RIGHT_PAREN;
			case LEFT_BRACKET -> Punctuator.RIGHT_BRACKET;
			case LEFT_BRACE -> Punctuator.RIGHT_BRACE;
			default -> throw new Unprojectable("Not an opening bracket: " + opening);
		};
		var nesting = 0;
		for (var i = open; i < tokens.size(); i++) {
			if (tokens.get(i).is(opening)) {
				nesting++;
			} else if (tokens.get(i).is(closing) && --nesting == 0) {
				return i;
			}
		}
		throw new Unprojectable("Unbalanced " + opening);
	}

	/** The number of unseen tokens in the range. */
	private int unseen(int start, int end) {
		// Counts the unseen tokens that start within [start, end), since token(end) is the first
		// token starting at or after end.
		return unseen[token(end)] - unseen[token(start)];
	}

	private int firstComment(int offset) {
		return lowerBound(comments::start, comments.size(), offset);
	}

	private int firstLine(int offset) {
		return lowerBound(i -> lines.get(i).start(), lines.size(), offset);
	}

	private @Nullable Line line(int offset) {
		// Finds the last line starting at or before offset, and returns it only if it ends after
		// offset, so the line contains offset.
		var index = firstLine(offset + 1) - 1;
		return index >= 0 && lines.get(index).end() > offset ? lines.get(index) : null;
	}

	private static boolean inside(List<? extends Ranged> parts, int start, int end) {
		return holding(parts, start, end) >= 0;
	}

	/** The index of the sorted, non-overlapping range that covers {@code [start, end)}, or -1. */
	private static int holding(List<? extends Ranged> parts, int start, int end) {
		// low - 1 is the last part starting at or before start, and it covers the range when it
		// reaches end and extends past start. For parts [0,5) and [5,9), holding(5, 7) returns 1.
		var low = lowerBound(i -> parts.get(i).start(), parts.size(), start + 1);
		return low > 0 && parts.get(low - 1).end() >= end && parts.get(low - 1).end() > start ? low - 1 : -1;
	}

	/** Whether only white space without a line break lies between the offsets. */
	private boolean horizontal(int from, int to) {
		// An empty stretch counts as horizontal. Reversed offsets never do.
		if (from > to) {
			return false;
		}
		for (var i = from; i < to; i++) {
			var c = text.charAt(i);
			if (c == '\n' || c == '\r' || !BlockDocument.isWhiteSpace(c)) {
				return false;
			}
		}
		return true;
	}

	/** Whether no line break lies between the offsets. */
	private boolean sameLine(int start, int end) {
		for (var i = start; i < end; i++) {
			if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether a comment at {@code note} trails the block ending at {@code end}: only white space on
	 * the same line lies between them, or an enumerator's comma.
	 */
	private boolean noteFollows(int end, int note, SlotShape shape) {
		// Any line break or non-blank character breaks the trail, except a comma in an enumerator
		// list.
		for (var i = end; i < note; i++) {
			var c = text.charAt(i);
			if (c == '\n' || c == '\r' || !BlockDocument.isWhiteSpace(c)
					&& !(c == ',' && shape == SlotShape.ENUMERATORS)) {
				return false;
			}
		}
		return true;
	}

}
