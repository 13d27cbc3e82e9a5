package telretra.editor.screen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import telretra.common.Numbers;
import telretra.common.TelretraMod;
import telretra.common.automaton.Upgrade;
import telretra.common.automaton.VisualState;
import telretra.common.debug.BlackBoxData;
import telretra.common.debug.DebugOp;
import telretra.common.i18n.ComponentMessages;
import telretra.common.terminal.FileOperations;
import telretra.common.terminal.Marker;
import telretra.common.terminal.Markers;
import telretra.common.terminal.ProgramCompiler;
import telretra.common.terminal.TextImport;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.ClientHooks;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.TelretraKeys;
import telretra.compat.canvas.TelretraScreen;
import telretra.compat.canvas.TextField;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.editor.blocks.BlockLayout;
import telretra.editor.blocks.BlockNarration;
import telretra.editor.blocks.Callee;
import telretra.editor.blocks.FieldEditor;
import telretra.editor.codex.ApiTabModel;
import telretra.editor.gui.ChoiceButton;
import telretra.editor.gui.PushButton;
import telretra.editor.model.Announcer;
import telretra.editor.model.BlackBoxModel;
import telretra.editor.model.CallStackModel;
import telretra.editor.model.ConsolePanel;
import telretra.editor.model.DiagnosticPanel;
import telretra.editor.model.EditorModel;
import telretra.editor.model.EditorNarration;
import telretra.editor.model.FileOp;
import telretra.editor.model.GeneratedProgram;
import telretra.editor.model.Highlighter;
import telretra.editor.model.InputLine;
import telretra.editor.model.KeyCommand;
import telretra.editor.model.LiveDiagnostics;
import telretra.editor.model.LocaleListener;
import telretra.editor.model.LockedWords;
import telretra.editor.model.MinerLink;
import telretra.editor.model.PaletteRow;
import telretra.editor.model.ProjectTabs;
import telretra.editor.model.ToolbarState;
import telretra.editor.model.VariablesModel;
import telretra.editor.text.PieceTable;
import telretra.editor.text.TextPosition;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;
import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockChange;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockEdit;
import telretra.lang.blocks.BlockEdits;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.FieldRole;
import telretra.lang.blocks.Palette;
import telretra.lang.blocks.PaletteCategory;
import telretra.lang.blocks.PaletteEntry;
import telretra.lang.blocks.Projector;
import telretra.lang.edit.CompletionItem;
import telretra.lang.edit.Hover;
import telretra.lang.edit.IncludeResolverFactory;
import telretra.lang.edit.LibraryIndexes;
import telretra.lang.edit.Location;
import telretra.lang.edit.Position;
import telretra.lang.edit.SignatureHelp;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.preprocess.InMemoryIncludeResolver;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.LineMap;

/** The editor screen. */
public final class EditorScreen extends TelretraScreen {
  /** Title key and argument. */
  static final String TITLE_KEY = "ui.telretra.editor.title";
  /** Buttons. */
  static final String SAVE_KEY = "ui.telretra.editor.save";

  static final String COMPILE_KEY = "ui.telretra.editor.compile";
  static final String RUN_KEY = "ui.telretra.editor.run";
  static final String PAUSE_KEY = "ui.telretra.editor.pause";
  static final String STEP_KEY = "ui.telretra.editor.step";
  static final String STOP_KEY = "ui.telretra.editor.stop";
  static final String RESET_KEY = "ui.telretra.editor.reset";
  static final String CLOSE_KEY = "ui.telretra.editor.close";

  /** State-line keys, one per visual state. */
  static final String STATE_KEY_PREFIX = "ui.telretra.editor.state.";

  /** Shown instead of a state when no miner is linked. */
  static final String NO_MINER_KEY = "ui.telretra.terminal.no_miner";

  /** Throttle gauge key and argument. */
  static final String GAUGE_KEY = "ui.telretra.editor.gauge";
  /** Miner hardware tooltip keys. */
  static final String HARDWARE_KEY_PREFIX = "ui.telretra.editor.hardware.";

  /** Console input box placeholder. */
  static final String INPUT_KEY = "ui.telretra.editor.input";
  /** View-cycle button and its three labels. */
  static final String VIEW_KEY = "ui.telretra.editor.view";

  static final String VIEW_TEXT_KEY = "ui.telretra.editor.view.text";
  static final String VIEW_BLOCKS_KEY = "ui.telretra.editor.view.blocks";
  static final String VIEW_SPLIT_KEY = "ui.telretra.editor.view.split";
  static final String VIEW_TOOLTIP_KEY = "ui.telretra.editor.view.tooltip";
  /** Theme cycler and its two labels. */
  static final String THEME_KEY = "ui.telretra.editor.theme";

  static final String THEME_DARK_KEY = "ui.telretra.editor.theme.dark";
  static final String THEME_LIGHT_KEY = "ui.telretra.editor.theme.light";
  static final String THEME_TOOLTIP_KEY = "ui.telretra.editor.theme.tooltip";
  /** Font scale cycler, its value label, and its tooltip. */
  static final String FONT_SCALE_KEY = "ui.telretra.editor.font_scale";

  static final String FONT_SCALE_VALUE_KEY = "ui.telretra.editor.font_scale.value";
  static final String FONT_SCALE_TOOLTIP_KEY = "ui.telretra.editor.font_scale.tooltip";
  /** Dyslexic-font toggle and its tip. */
  static final String DYSLEXIC_KEY = "ui.telretra.editor.dyslexic_font";

  static final String DYSLEXIC_TOOLTIP_KEY = "ui.telretra.editor.dyslexic_font.tooltip";
  /** The dyslexia-friendly font the toggle switches to. */
  static final Identifier DYSLEXIC_FONT = Identifier.fromNamespaceAndPath("telretra", "dyslexic");

  /** Narration prefix for focus changes, plus the find prompt keys. */
  static final String FOCUS_KEY_PREFIX = "ui.telretra.editor.focus.";

  static final String FIND_COUNT_KEY = "ui.telretra.editor.find.count";
  static final String FIND_REPLACED_KEY = "ui.telretra.editor.find.replaced";
  static final String FIND_PROMPT_KEY = "ui.telretra.editor.find.prompt";
  static final String REPLACE_PROMPT_KEY = "ui.telretra.editor.find.replace_prompt";
  /** Shortcut sheet title and footer. */
  static final String SHEET_TITLE_KEY = "ui.telretra.editor.sheet.title";

  static final String SHEET_LAYOUT_KEY = "ui.telretra.editor.sheet.layout";
  /** Status line when definition has nowhere to go. */
  static final String DEFINITION_NONE_KEY = "ui.telretra.editor.definition.none";
  /** New-file tab and the file prompts. */
  static final String TAB_NEW_KEY = "ui.telretra.editor.tab.new";

  static final String FILE_NEW_KEY = "ui.telretra.editor.file.new";
  static final String FILE_RENAME_KEY = "ui.telretra.editor.file.rename";
  static final String FILE_CONFIRM_DELETE_KEY = "ui.telretra.editor.file.confirm_delete";
  static final String FILE_CONFIRM_DELETE_DIRTY_KEY = "ui.telretra.editor.file.confirm_delete_dirty";
  /** Console panel title, input prompt, and queued notice. */
  static final String CONSOLE_TITLE_KEY = "ui.telretra.console.title";

  static final String CONSOLE_PROMPT_KEY = "ui.telretra.console.prompt";
  static final String CONSOLE_QUEUED_KEY = "ui.telretra.console.queued";
  /** Functions button and palette. */
  static final String FUNCTIONS_KEY = "ui.telretra.editor.functions";

  static final String PALETTE_TITLE_KEY = "ui.telretra.editor.palette.title";
  static final String PALETTE_HINT_KEY = "ui.telretra.editor.palette.hint";
  static final String PALETTE_ROW_KEY = "ui.telretra.editor.palette.row";
  static final String PALETTE_EMPTY_KEY = "ui.telretra.editor.palette.empty";
  /** Palette heading over the library rows, and the filter line at its top edge. */
  static final String PALETTE_LIBRARY_KEY = "ui.telretra.editor.palette.library";

  static final String PALETTE_FILTER_KEY = "ui.telretra.editor.palette.filter";
  /** Hint shown on the status line beside the miner state. */
  static final String IDLE_HINT_KEY = "ui.telretra.editor.hint.idle";
  /** Documentation keys prefixed with this are library calls the palette can insert. */
  private static final String API_DOC_PREFIX = "doc.api.";

  /** When positive, the editor opens on a generated program of this many lines. */
  static final int BENCH_LINES = Integer.getInteger("telretra.editor.benchLines", 0);

  private static final int MARGIN = 8;
  private static final int TOP = 20;
  /** The tab strip row and the width of its new-file button. */
  private static final int TAB_HEIGHT = 14;

  private static final int TAB_NEW_WIDTH = 26;
  /** How long a transient status lingers before the caret summary returns. */
  private static final int STATUS_TICKS = 60;
  /** How long the blocks archive notice lingers. */
  private static final int ARCHIVE_TICKS = 240;
  /** The bracket characters the matching-pair highlight understands. */
  private static final String BRACKETS = "([{)]}";
  /** The bar below the code: status line, then toolbar. */
  private static final int BOTTOM_BAR = 60;

  private static final int INPUT_HEIGHT = 14;
  private static final int BUTTON_WIDTH = 72;
  private static final int BUTTON_HEIGHT = 20;
  private static final int RESET_WIDTH = 110;
  private static final int FUNCTIONS_WIDTH = 90;
  /** Ordering bands the widgets are added in. */
  private static final int ORDER_SETTINGS = 0;

  private static final int ORDER_TABS = 1;
  private static final int ORDER_PROMPT = 2;
  private static final int ORDER_TOOLBAR = 3;
  /** The settings cyclers across the top. */
  private static final int SETTING_WIDTH = 74;

  private static final int DYSLEXIC_WIDTH = 162;
  private static final int SETTING_HEIGHT = 16;
  /** The completion popup's height and width in rows and pixels. */
  private static final int POPUP_ROWS = 8;

  private static final int POPUP_WIDTH = 160;
  /** Delay before a code hover becomes a tooltip. */
  static final int HOVER_TICKS = 10;
  /** The fold toggle's column width in the gutter, and its x. */
  private static final int FOLD_COLUMN = 9;

  private static final int FOLD_X = MARGIN;
  /** The locked-summary row's key. */
  private static final MessageKey LOCKED_SUMMARY_KEY = new MessageKey("completion.locked_summary");
  /** Signature help shown with no signature, and the diagnostics panel's row cap. */
  private static final MessageKey NO_SIGNATURE_KEY = new MessageKey("completion.no_signature");

  private static final int PANEL_ROWS = 12;
  /** How many recent console lines the panel shows. */
  static final int CONSOLE_ROWS = 6;
  /** How many recent console lines the panel shows while blocks show on a short window. */
  private static final int CONSOLE_ROWS_BLOCKS = 2;
  /** Below this window height the console gives lines back to blocks. */
  private static final int SHORT_WINDOW = 300;
  /** The code strip height the diagnostics panel leaves free while blocks show. */
  private static final int BLOCKS_MIN_HEIGHT = 55;
  /** The scroll bar along a blocks strip's bottom edge. */
  private static final int SCROLL_BAR = 4;
  /** The shortest underline, in pixels. */
  private static final int UNDERLINE_MIN = 3;
  /** The width of the shortcut sheet's chord column. */
  private static final int SHEET_CHORD_WIDTH = 88;

  /** The codex link's label key. */
  private static final MessageKey CODEX_LABEL_KEY = new MessageKey("diag.label.codex");

  /** Busy states; a change between two of them is not announced. */
  private static final Set<VisualState> BUSY =
      EnumSet.of(VisualState.RUNNING, VisualState.DIGGING, VisualState.WORKING);

  /** Which part of the screen owns the keyboard. */
  enum Region {
    CODE,
    BLOCKS,
    PALETTE,
    BOX,
    VARIABLES,
    PANEL,
    CONSOLE,
    INPUT,
    TOOLBAR
  }

  /** What the prompt line is collecting. */
  enum Prompt {
    NONE,
    FIND,
    REPLACE,
    CREATE,
    RENAME,
    DELETE
  }

  private final ProjectTabs tabs;
  private final LanguageProfile profile;
  private final EditorModel.CompletionProvider completions;
  private final EditorActions actions;
  private final MinerLink link;
  private final InputLine input = new InputLine();
  private final Path settingsFile;
  private final ExecutorService worker;
  private final LiveDiagnostics live;

  private final LocaleListener localeListener;
  private TelretraLocale locale;

  private boolean skipDriftWarning;
  private @Nullable String codexLabel;
  private int @Nullable [] docLink;
  private @Nullable ChoiceButton<Float> fontButton;
  private EditorSettings settings;

  private Theme theme = Theme.DARK;
  private Style textStyle = Style.EMPTY;

  private Region region = Region.CODE;
  private final String startingLevel;

  private final boolean blocksEnabled;
  private EditorSettings.ViewChoice view;

  private EditorSettings.@Nullable ViewChoice sessionView;

  private @Nullable BlocksView blocks;

  private String blocksPath = "";
  private final Map<String, BlocksView> parkedBlocks = new HashMap<>();
  private @Nullable BlockDocument projection;
  private final List<BlockLayout.Placed> blockScratch = new ArrayList<>();
  private List<Marker> blockMarkers = List.of();
  private @Nullable BlackBoxModel blockBox;

  private boolean blockBoxShown;

  private int syncedCaret = -1;

  private @Nullable ChoiceButton<EditorSettings.ViewChoice> viewButton;
  private @Nullable PushButton firstButton;
  private @Nullable PushButton runButton;
  private @Nullable PushButton functionsButton;
  private @Nullable PushButton pauseButton;
  private @Nullable PushButton stepButton;
  private @Nullable PushButton stopButton;

  private @Nullable VisualState lastVisual;
  private int firstLine;
  private int hoverX = -1;

  private int hoverY = -1;
  private int hoverTicks;
  private @Nullable Component hoverText;
  private String highlightedText = "";

  private Prompt prompt = Prompt.NONE;
  private @Nullable TextField promptBox;

  private String findQuery = "";

  private @Nullable Component statusText;
  private int statusTicks;

  private int stateLeft = Integer.MAX_VALUE;

  private int stateTop;
  private boolean sheetOpen;

  private int sheetPage;
  private @Nullable List<PaletteRow> palette;

  private int paletteRow;
  private int paletteTop;

  private int paletteCalls;
  private List<PaletteRow> paletteFunctions = List.of();

  private String paletteFilter = "";
  private List<PaletteRow> library = List.of();

  private boolean consoleShown = true;

  private int splitDrag = -1;

  private int @Nullable [] smokeMouse;

  private long borderPressedAt = -1L;
  private boolean scrollBarDrag;

  private @Nullable BlackBoxModel box;

  private boolean boxShown;
  private int variable;

  private @Nullable Runnable heldReport;

  private boolean boxStale;
  private final Announcer<Component> announcer = new Announcer<>();
  private final List<PushButton> tabButtons = new ArrayList<>();

  private List<String> tabPaths = List.of();
  private @Nullable PushButton newTabButton;
  private String awaitedPath = "";
  private Map<String, String> project = Map.of();
  private String compiledPath = "";

  /**
   * Creates the screen.
   *
   * @param path the open file's path
   * @param files every project file's text
   * @param profile the locked-word profile
   * @param locale the locale diagnostics render in
   * @param completions the completion providers, one per file
   * @param actions the actions
   * @param link the miner state
   * @param settingsFile shared client preferences
   * @param startingLevel the starting level, which picks the default view
   * @param blocksEnabled whether the blocks view is available
   */
  public EditorScreen(
      String path,
      Map<String, String> files,
      LanguageProfile profile,
      TelretraLocale locale,
      EditorModel.CompletionProvider completions,
      EditorActions actions,
      MinerLink link,
      Path settingsFile,
      String startingLevel,
      boolean blocksEnabled) {
    super(Texts.translatable(TITLE_KEY, path));
    this.startingLevel = startingLevel;
    this.blocksEnabled = blocksEnabled;
    this.profile = profile;
    this.completions = completions;
    this.tabs =
        new ProjectTabs(
            path,
            files,
            (p, text) -> new EditorModel(text, completions.forFile(p), LockedWords.of(profile), p));
    tabs.setOnLockedSummary(actions::openSkillTree);
    tabs.setOnDocLink(actions::openCodexSheet);
    this.actions = actions;
    this.link = link;
    this.settingsFile = settingsFile;
    this.settings = EditorSettings.load(settingsFile);
    this.view = settings.effectiveView(startingLevel, blocksEnabled);
    this.region = home();
    this.locale = locale;
    this.localeListener = new LocaleListener(locale);
    this.worker = Executors.newSingleThreadExecutor(LiveDiagnostics.workerThreads());
    this.live =
        new LiveDiagnostics(
            text -> {
              // The worker compiles its own copy of the project. A fresh TreeMap means later
              // reassignments of the project field on the client thread never change the map
              // mid-compile. The buffer text being diagnosed overrides that file's entry.
              Map<String, String> snapshot = new TreeMap<>(project);
              // Read once so the markers and the projection below both use the same path, even if
              // the tab changes while the worker runs.
              String edited = compiledPath;
              snapshot.put(edited, text);
              List<Marker> markers =
                  Markers.of(ProgramCompiler.compile(snapshot, "main.c", this.locale, profile), edited);
              // The projection is built on the worker thread and only stored here;
              // acceptProjection adopts it on the client thread once the markers arrive.
              projection = blocksEnabled ? project(edited, text, snapshot) : null;
              return markers;
            },
            this.worker,
            runnable -> minecraft.execute(runnable),
            markers -> {
              // These are the client's own fresh markers, so the next server delivery is compared
              // against them again.
              skipDriftWarning = false;
              model().setDiagnostics(markers);
              model().refreshFolds();
              // Runs after the markers are set so an adopted projection sees the same text the
              // markers describe.
              acceptProjection();
            });
    // When the bench property is set, the opened file's text is replaced before the first
    // diagnostics pass, so that pass covers the generated program.
    if (BENCH_LINES > 0) {
      model().replaceAll(GeneratedProgram.of(BENCH_LINES));
    }
    // Seeds the project snapshot, the completions and the first live diagnostics for the opening
    // text.
    edited(model().text());
  }

  /** {@return the current tab's model} */
  public EditorModel model() {
    return tabs.current();
  }

  /** {@return the project's tabs} */
  public ProjectTabs tabs() {
    return tabs;
  }

  /** {@return the console input box} */
  public InputLine input() {
    return input;
  }

  /** {@return the open file's path} */
  public String path() {
    return tabs.currentPath();
  }

  /**
   * Tells whether this open editor belongs to a specific terminal.
   *
   * @param terminal the terminal whose screen updates are being applied
   * @return whether those updates are for the open editor
   */
  public boolean showsTerminal(BlockPos terminal) {
    return actions.terminal().filter(terminal::equals).isPresent();
  }

  /**
   * Inserts a snippet at the caret and returns the keyboard to the code.
   *
   * @param snippet the snippet
   */
  public void insertSnippet(String snippet) {
    refusal(model().insertSnippet(snippet));
    scrollToCaret();
    focusRegion(home());
  }

  /**
   * Sets the library rows the function palette offers after the calls.
   *
   * @param rows the rows
   */
  public void setLibrary(List<PaletteRow> rows) {
    library = List.copyOf(rows);
  }

  /**
   * A file's text changed: adopt it, and open its tab when a create or rename awaited it.
   *
   * @param path the file
   * @param text its text
   */
  public void fileChanged(String path, String text) {
    completions.fileChanged(path, text);
    tabs.fileChanged(path, text).ifPresent(key -> status(key, STATUS_TICKS, path));
    // Cleared before activating, so a second change to the same file doesn't switch tabs again.
    if (path.equals(awaitedPath)) {
      awaitedPath = "";
      tabs.activate(path);
    }
    tabChanged();
  }

  /**
   * A file was removed: close its tab and forget its completions.
   *
   * @param path the removed file
   */
  public void fileRemoved(String path) {
    completions.fileRemoved(path);
    tabs.fileRemoved(path).ifPresent(key -> status(key, STATUS_TICKS, path));
    tabChanged();
  }

  /** Refreshes scroll, tab strip, and diagnostics after the open set or the current tab changed. */
  private void tabChanged() {
    firstLine = clampFirstLine(firstLine);
    refreshTabs();
    edited(model().text());
  }

  /**
   * Reruns everything keyed by the text: the project snapshot, completions, and live diagnostics.
   *
   * @param text the current tab's text
   */
  private void edited(String text) {
    project = tabs.snapshot();
    project.forEach(completions::fileChanged);
    compiledPath = path();
    // Recording the text here stops draw from rerunning edited for text already handled.
    highlightedText = text;
    live.edited(text);
    // Positions may have shifted, so any pending hover restarts.
    hoverTicks = 0;
    hoverText = null;
  }

  /** Rebuilds the tab strip when the paths changed, then refreshes captions and visibility. */
  private void refreshTabs() {
    List<String> paths = tabs.paths();
    // Buttons are rebuilt only when the path list changes; captions and visibility refresh every
    // call.
    if (!paths.equals(tabPaths)) {
      tabButtons.forEach(button -> remove(button));
      tabButtons.clear();
      int x = MARGIN;
      for (String path : paths) {
        Component label = tabLabel(path);
        int tabWidth = font.width(label) + 8;
        PushButton tab =
            add(
                PushButton.builder(label, () -> selectTab(path))
                    .bounds(x, TOP, tabWidth, TAB_HEIGHT)
                    .build(),
                ORDER_TABS);
        tabButtons.add(tab);
        // For example, a label 40 wide gives a 48 wide tab, and the next tab starts 50 to the
        // right.
        x += tabWidth + 2;
      }
      if (newTabButton != null) {
        newTabButton.setPosition(x, TOP);
      }
      tabPaths = paths;
    }
    // The tabs hide while a prompt uses their row.
    boolean shown = prompt == Prompt.NONE;
    for (int i = 0; i < paths.size(); i++) {
      PushButton tab = tabButtons.get(i);
      tab.setMessage(tabLabel(paths.get(i)));
      // The current tab is disabled so it reads as the selected one.
      tab.setActive(!paths.get(i).equals(path()));
      tab.setVisible(shown);
    }
    if (newTabButton != null) {
      newTabButton.setVisible(shown);
    }
  }

  /**
   * A tab's caption: its name, a star when it holds unsaved edits, a bang when the disk changed
   * it externally.
   *
   * @param path the file
   * @return the caption
   */
  private Component tabLabel(String path) {
    boolean dirty = tabs.model(path).map(EditorModel::isDirty).orElse(false);
    return Texts.literal(path + (dirty ? "*" : "") + (tabs.isExternal(path) ? "!" : ""));
  }

  /**
   * Goes to a tab by path.
   *
   * @param path the tab's path
   */
  private void selectTab(String path) {
    if (tabs.activate(path)) {
      firstLine = 0;
      tabChanged();
      focusRegion(home());
    }
  }

  /** Saves every dirty file, first backing up a file whose disk copy changed externally. */
  private void saveAll() {
    for (String path : tabs.dirtyPaths()) {
      // A file changed on disk outside the editor is backed up once before being overwritten.
      if (tabs.takePendingExternal(path)) {
        actions.backupOnDisk(path);
      }
      tabs.model(path)
          .ifPresent(model -> actions.save(path, model.text()));
      tabs.markSaved(path);
    }
  }

  /** {@return the persisted settings} */
  public EditorSettings settings() {
    return settings;
  }

  /**
   * Swaps in diagnostics the server computed, warning if they drifted from the client's for the
   * same text. Markers about another file go to that file's tab.
   *
   * @param file the file the markers are about
   * @param markers the server's markers
   */
  public void setDiagnostics(String file, List<Marker> markers) {
    if (!file.equals(path())) {
      tabs.model(file).ifPresent(other -> other.setDiagnostics(markers));
      return;
    }
    // The skip flag is read and cleared in one step, so only the first server delivery after a
    // locale change goes unchecked.
    boolean skip = skipDriftWarning;
    skipDriftWarning = false;
    // Drift is only reported when the client's last result was computed for exactly the current
    // text. Markers for older text differing from the server's is expected, not drift.
    live.lastDelivered()
        .filter(last -> !skip && last.text().equals(model().text()))
        .filter(last -> !last.markers().equals(markers))
        .ifPresent(
            last ->
                TelretraMod.LOGGER.warn(
                    "Server and client diagnostics differ for the same text: client {}, server {}",
                    last.markers(),
                    markers));
    model().setDiagnostics(markers);
  }

  /**
   * The client changed language: relabel the codex link, drop the block views, and rerun the
   * diagnostics.
   */
  private void localeChanged(TelretraLocale changed) {
    // Block views are dropped because their labels are translated; they are rebuilt in the new
    // language on the next draw.
    locale = changed;
    codexLabel = null;
    blocks = null;
    parkedBlocks.clear();
    // Client markers now render in the new locale while the server's may not, so the next
    // comparison would always warn.
    skipDriftWarning = true;
    edited(model().text());
  }

  /** {@return the codex link's translated label in the rendering locale} */
  private String codexLabel() {
    if (codexLabel == null) {
      codexLabel = ComponentMessages.of(locale).text(CODEX_LABEL_KEY, Map.of());
    }
    return codexLabel;
  }

  /** Lays out the settings cyclers, the tab strip, the prompt line, and the toolbar. */
  protected void init() {
    applySettings(settings); // a resize recomputes theme and font from settings
    int cyclers = blocksEnabled ? 3 : 2;
    // The dyslexic toggle shrinks so the cyclers fit, but never below 0. For example, width 400
    // with 3 cyclers: 400 - 16 - 234 = 150.
    int dyslexicWidth = Math.max(0, Math.min(DYSLEXIC_WIDTH, width - 2 * MARGIN - cyclers * (SETTING_WIDTH + 4)));
    int settingX = Math.max(MARGIN, width - MARGIN - cyclers * (SETTING_WIDTH + 4) - dyslexicWidth);
    if (blocksEnabled) {
      viewButton =
          add(
              ChoiceButton.builder(EditorScreen::viewText, view)
                  .values(List.of(EditorSettings.ViewChoice.values()))
                  .tooltip(choice -> Texts.translatable(VIEW_TOOLTIP_KEY))
                  .valueOnly()
                  .build(
                      settingX,
                      2,
                      SETTING_WIDTH,
                      SETTING_HEIGHT,
                      Texts.translatable(VIEW_KEY),
                      (button, choice) -> viewChanged(choice)),
              ORDER_SETTINGS);
      settingX += SETTING_WIDTH + 4;
    }
    add(
        ChoiceButton.builder(
                choice ->
                    Texts.translatable(
                        choice == EditorSettings.ThemeChoice.LIGHT
                            ? THEME_LIGHT_KEY
                            : THEME_DARK_KEY),
                settings.theme())
            .values(List.of(EditorSettings.ThemeChoice.values()))
            .tooltip(choice -> Texts.translatable(THEME_TOOLTIP_KEY))
            .valueOnly()
            .build(
                settingX,
                2,
                SETTING_WIDTH,
                SETTING_HEIGHT,
                Texts.translatable(THEME_KEY),
                (button, choice) -> applySettings(settings.withTheme(choice))),
        ORDER_SETTINGS);
    settingX += SETTING_WIDTH + 4;
    fontButton =
        add(
            ChoiceButton.builder(
                    scale ->
                        Texts.translatable(
                            FONT_SCALE_VALUE_KEY,
                            Integer.toString(Math.round(scale * 100f))),
                    settings.fontScale())
                .values(EditorSettings.FONT_SCALES)
                .tooltip(scale -> Texts.translatable(FONT_SCALE_TOOLTIP_KEY))
                .valueOnly()
                .build(
                    settingX,
                    2,
                    SETTING_WIDTH,
                    SETTING_HEIGHT,
                    Texts.translatable(FONT_SCALE_KEY),
                    (button, scale) -> applySettings(settings.withFontScale(scale))),
            ORDER_SETTINGS);
    settingX += SETTING_WIDTH + 4;
    add(
        ChoiceButton.onOff(settings.dyslexicFont())
            .tooltip(on -> Texts.translatable(DYSLEXIC_TOOLTIP_KEY))
            .build(
                settingX,
                2,
                dyslexicWidth,
                SETTING_HEIGHT,
                Texts.translatable(DYSLEXIC_KEY),
                (button, on) -> applySettings(settings.withDyslexicFont(on))),
        ORDER_SETTINGS);
    newTabButton =
        add(
            PushButton.builder(
                    Texts.translatable(TAB_NEW_KEY), () -> openPrompt(Prompt.CREATE))
                .bounds(MARGIN, TOP, TAB_NEW_WIDTH, TAB_HEIGHT)
                .tooltip(Texts.translatable("ui.telretra.editor.key.new_file"))
                .build(),
            ORDER_PROMPT);
    // Clearing the remembered paths forces refreshTabs to rebuild the tab buttons for this layout.
    tabPaths = List.of();
    refreshTabs();
    promptBox =
        add(
            new TextField(
                font, MARGIN, TOP, width - 2 * MARGIN, TAB_HEIGHT, Texts.empty(), 256, this::promptEdited),
            ORDER_PROMPT);
    // The order of next() calls must match toolbar's slot order: save, compile, run, functions,
    // pause, step, stop, reset in a mission, then close.
    Iterator<int[]> bar = toolbar(width, link.inMission()).iterator();
    firstButton = button(SAVE_KEY, this::save, bar.next());
    button(COMPILE_KEY, this::compile, bar.next());
    runButton = button(RUN_KEY, this::run, bar.next());
    int[] functions = bar.next();
    functionsButton =
        add(
            PushButton.builder(
                    Texts.translatable(FUNCTIONS_KEY), this::togglePalette)
                .bounds(functions[0], rowY(functions[1]), functions[2], BUTTON_HEIGHT)
                .tooltip(Texts.translatable("ui.telretra.editor.key.palette"))
                .build(),
            ORDER_TOOLBAR);
    pauseButton = button(PAUSE_KEY, actions::pause, bar.next());
    stepButton = button(STEP_KEY, actions::step, bar.next());
    stopButton = button(STOP_KEY, actions::stop, bar.next());
    if (link.inMission()) {
      button(RESET_KEY, actions::reset, bar.next());
    }
    button(CLOSE_KEY, this::onClose, bar.next());
    refreshToolbar();
    // A prompt open across a resize is reopened so its box follows the new width.
    if (prompt != Prompt.NONE) {
      openPrompt(prompt);
    }
    setRegion(region);
    actions.editorOpen(true);
  }

  /** Applies settings, saving them only when they changed. */
  private void applySettings(EditorSettings changed) {
    // Compared first so a resize, which reapplies the same settings, never writes the file.
    boolean save = !changed.equals(settings);
    settings = changed;
    // A per-session view from showInC outlasts setting changes until a view is chosen explicitly.
    view = sessionView != null ? sessionView : changed.effectiveView(startingLevel, blocksEnabled);
    theme = Theme.resolve(settings.theme(), ClientHooks.highContrast(minecraft));
    textStyle = settings.dyslexicFont() ? ClientHooks.inFont(DYSLEXIC_FONT) : Style.EMPTY;
    BlocksView shown = blocks;
    if (shown != null) {
      shown.layout().invalidate(); // text widths may have changed
    }
    if (save) {
      settings.save(settingsFile);
    }
  }

  /**
   * Places a toolbar button and adds it in the toolbar band, returning it so its enablement can
   * be refreshed each tick.
   */
  private PushButton button(String key, Runnable press, int[] slot) {
    return add(
        PushButton.builder(Texts.translatable(key), press)
            .bounds(slot[0], rowY(slot[1]), slot[2], BUTTON_HEIGHT)
            .build(),
        ORDER_TOOLBAR);
  }

  /** {@return the y of a toolbar row, counted up from the bottom edge} */
  private int rowY(int row) {
    // Row 0 sits at the bottom. For example, height 240 gives y 212 for row 0 and 188 for row 1.
    return height - BUTTON_HEIGHT - MARGIN - row * (BUTTON_HEIGHT + 4);
  }

  /**
   * {@code [x, rowFromBottom, width]} per toolbar button, left to right — one packed line on a
   * wide window, wrapped rows on a narrow one.
   */
  static List<int[]> toolbar(int width, boolean mission) {
    int step = BUTTON_WIDTH + 4;
    int close = width - MARGIN - BUTTON_WIDTH;
    int reset = mission ? RESET_WIDTH + 4 : 0;
    // For example, width 700 without a mission: close sits at 620, and 8 + 6 * 76 + 90 + 4 = 558
    // fits, so everything shares one row.
    boolean oneRow = MARGIN + 6 * step + FUNCTIONS_WIDTH + 4 + reset <= close;
    int upper = oneRow ? 0 : 1;
    List<int[]> bar = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      bar.add(new int[] {MARGIN + i * step, upper, BUTTON_WIDTH});
    }
    int[] functions = {MARGIN + 3 * step, upper, FUNCTIONS_WIDTH};
    bar.add(functions);
    // On one row, pause, step and stop follow Functions; otherwise they start a lower row at the
    // margin.
    int x = oneRow ? functions[0] + FUNCTIONS_WIDTH + 4 : MARGIN;
    for (int i = 0; i < 3; i++, x += step) {
      bar.add(new int[] {x, 0, BUTTON_WIDTH});
    }
    if (mission) {
      bar.add(new int[] {x, 0, RESET_WIDTH});
      x += RESET_WIDTH + 4;
    }
    // On very narrow windows Functions moves after the lower buttons, or onto a third row when it
    // doesn't fit there.
    if (functions[0] + FUNCTIONS_WIDTH + 4 > close) {
      boolean fits = x + FUNCTIONS_WIDTH <= width - MARGIN;
      functions[0] = fits ? x : MARGIN;
      functions[1] = fits ? 0 : 2;
    }
    // Close always takes the right edge of the upper row.
    bar.add(new int[] {close, upper, BUTTON_WIDTH});
    return bar;
  }

  /** {@return the height below the code strip: status line, toolbar, and console} */
  private int bottomBar() {
    return toolbarBar() + consoleHeight();
  }

  /** {@return the height of the status line and a toolbar that may have wrapped} */
  private int toolbarBar() {
    // The highest row index gives how many extra rows the toolbar wrapped into.
    int rows = toolbar(width, link.inMission()).stream().mapToInt(b -> b[1]).max().orElse(0);
    return BOTTOM_BAR + rows * (BUTTON_HEIGHT + 4);
  }

  /** {@return the console panel's height: header line plus the recent lines, or zero when hidden} */
  private int consoleHeight() {
    // For example, 6 rows with lineHeight 9 gives 7 * 9 + 4 = 67.
    return consoleShown ? (consoleRows() + 1) * font.lineHeight + 4 : 0;
  }

  /** {@return how many recent console lines this layout can spare room for} */
  private int consoleRows() {
    return blocksShown() && height < SHORT_WINDOW ? CONSOLE_ROWS_BLOCKS : CONSOLE_ROWS;
  }

  /** Follows the locale, diagnostics, toolbar, status and hover timers, and narration. */
  public void tick() {
    localeListener.changed(Mc.language(minecraft)).ifPresent(this::localeChanged);
    live.tick();
    refreshToolbar();
    refreshTabs();
    // A status shown for 0 ticks never times out here; the delete confirmation uses that and
    // closePrompt clears it.
    if (statusTicks > 0 && --statusTicks == 0) {
      statusText = null;
    }
    // The counter stops at HOVER_TICKS, so the hover is looked up once per resting point.
    if (hoverTicks < HOVER_TICKS && ++hoverTicks == HOVER_TICKS) {
      hoverText = hoverText();
    }
    ConsolePanel console = ConsolePanel.shared();
    EditorNarration.stderr(
        announcer, Texts::translatable, console.takeStderr().stream().map(ConsolePanel.Line::text).toList());
    if (console.awaiting(link.awaitingInput().getAsBoolean())) {
      announcer.say(Announcer.Priority.INFO, Texts.translatable(CONSOLE_PROMPT_KEY));
    }
    announcer.take().ifPresent(this::narrate);
  }

  /**
   * Shows a transient status line for the next few ticks.
   *
   * @param text the line
   * @param ticks how many ticks it stays
   */
  public void showStatus(Component text, int ticks) {
    statusText = text;
    statusTicks = ticks;
  }

  /** {@return the transient status line while it shows, or {@code null} once the caret summary returns} */
  @Nullable Component shownStatus() {
    return statusText;
  }

  /** Shows a transient status line and voices it: every visible status is spoken. */
  private void status(String key, int ticks, Object... args) {
    Component text = Texts.translatable(key, args);
    showStatus(text, ticks);
    announcer.say(Announcer.Priority.INFO, text);
  }

  /** {@return the rendering locale's messages} */
  private ComponentMessages messages() {
    return ComponentMessages.of(locale);
  }

  /** Opens the prompt line for a find, replace, or file prompt. */
  private void openPrompt(Prompt mode) {
    TextField box = promptBox;
    if (box == null) {
      return;
    }
    if (mode == Prompt.DELETE) {
      // Deleting isn't a text prompt: the confirmation is the status line, and Enter confirms.
      if (refused(FileOp.DELETE, path(), "")) {
        return;
      }
      prompt = mode;
      boolean dirty = model().isDirty();
      // Zero ticks keeps the confirmation on screen until the prompt closes.
      status(dirty ? FILE_CONFIRM_DELETE_DIRTY_KEY : FILE_CONFIRM_DELETE_KEY, 0, path());
      refreshTabs();
      // No field takes focus, so Enter and Escape reach promptKeyPressed.
      focus((TextField) null);
      return;
    }
    prompt = mode;
    if (mode == Prompt.FIND) {
      // Find seeds from the selection, else keeps the last query. Replace seeds only when there is
      // no query yet.
      findQuery = model().selection().map(s -> model().copy()).orElse(findQuery);
    } else if (mode == Prompt.REPLACE && findQuery.isEmpty()) {
      findQuery = model().selection().map(s -> model().copy()).orElse("");
    }
    int labelWidth = font.width(promptLabel()) + 4;
    box.setHorizontal(MARGIN + labelWidth, width - 2 * MARGIN - labelWidth);
    box.setNarration(promptLabel());
    box.setValue(mode == Prompt.FIND ? findQuery : "");
    box.setVisible(true);
    refreshTabs(); // the strip is hidden while the prompt owns its row
    focus(box);
  }

  /** Closes the prompt line and returns the keyboard to its home region. */
  private void closePrompt() {
    if (prompt == Prompt.DELETE) {
      statusText = null; // drop the delete confirmation
    }
    prompt = Prompt.NONE;
    if (promptBox != null) {
      promptBox.setVisible(false);
    }
    refreshTabs();
    focus((TextField) null);
    setRegion(home());
  }

  /** {@return the prompt's label, naming what Enter will do} */
  private Component promptLabel() {
    return switch (prompt) {
      case NONE, DELETE -> Texts.empty(); // the strip is showing, not this label
      case FIND -> Texts.translatable(FIND_PROMPT_KEY);
      case REPLACE -> Texts.translatable(REPLACE_PROMPT_KEY, findQuery);
      case CREATE -> Texts.translatable(FILE_NEW_KEY);
      case RENAME -> Texts.translatable(FILE_RENAME_KEY, path());
    };
  }

  /**
   * Checks the tabs' veto, showing the reason as a status; {@code to} empty means the path is the
   * only subject.
   */
  private boolean refused(FileOp op, String path, String to) {
    Optional<String> key = tabs.refuse(op, path, to);
    String named = to.isEmpty() ? path : to;
    key.ifPresent(
        k -> status(k, STATUS_TICKS, k.endsWith("too_many") ? Integer.toString(FileOperations.MAX_FILES) : named));
    return key.isPresent();
  }

  /** Sends the prompt's file operation to the server and closes the prompt. */
  private void confirmFile(String name) {
    switch (prompt) {
      case CREATE -> {
        if (refused(FileOp.CREATE, name, "")) {
          return;
        }
        // The tab opens only when the server reports the file; awaitedPath carries the name until
        // then.
        awaitedPath = name; // fileChanged opens the tab once the server confirms
        actions.fileOperation(FileOp.CREATE, name, "");
      }
      case RENAME -> {
        if (refused(FileOp.RENAME, path(), name)) {
          return;
        }
        // Saved first so the renamed file carries the latest text.
        saveAll(); // save before the file moves
        awaitedPath = name;
        actions.fileOperation(FileOp.RENAME, path(), name);
      }
      case DELETE -> {
        tabs.confirmDelete(path());
        actions.fileOperation(FileOp.DELETE, path(), "");
      }
      default -> {}
    }
    closePrompt();
  }

  /**
   * Live-searches as the find query changes.
   *
   * @param text the new query
   */
  private void promptEdited(String text) {
    if (prompt == Prompt.FIND) {
      findQuery = text;
      // Announce the match count for the query being typed, not the last committed one.
      showStatus(Texts.translatable(FIND_COUNT_KEY, model().find(text).size()), STATUS_TICKS);
    }
  }

  /**
   * Confirms the prompt: starts a find, replaces, creates, renames, or deletes.
   *
   * @param all whether a replace applies to every match
   */
  private void confirmPrompt(boolean all) {
    TextField box = promptBox;
    if (box == null) {
      return;
    }
    switch (prompt) {
      case FIND -> {
        findQuery = box.getValue();
        model().find(findQuery);
        model().findNext();
        status(FIND_COUNT_KEY, STATUS_TICKS, model().matchCount());
      }
      case REPLACE -> {
        int replaced = model().replace(findQuery, box.getValue(), all);
        status(FIND_REPLACED_KEY, STATUS_TICKS, replaced);
      }
      case CREATE, RENAME -> confirmFile(box.getValue().strip());
      case DELETE -> confirmFile("");
      case NONE -> {}
    }
    scrollToCaret();
  }

  /** {@return whether the prompt line consumed the key} */
  private boolean promptKeyPressed(KeyInput event) {
    switch (event.key()) {
      case GLFW.GLFW_KEY_ESCAPE -> closePrompt();
      // Ctrl with Enter replaces every match.
      case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> confirmPrompt(event.hasControlDown());
      default -> {
        return false;
      }
    }
    return true;
  }

  /** Announces miner state changes and refreshes the toolbar buttons' enablement. */
  private void refreshToolbar() {
    VisualState visual = link.state().get();
    VisualState last = lastVisual;
    // A change is announced unless both the old and the new state are busy. For example, RUNNING
    // to DIGGING stays silent, while RUNNING to PAUSED is spoken.
    if (last != null && visual != last && (!BUSY.contains(visual) || !BUSY.contains(last))) {
      announcer.say(
          switch (visual) {
            case FAULTED, OVERHEATED, EMERGENCY_STOP -> Announcer.Priority.FAULT;
            case PAUSED -> Announcer.Priority.PAUSE;
            default -> Announcer.Priority.INFO;
          },
          Texts.translatable(STATE_KEY_PREFIX + visual.name().toLowerCase(Locale.ROOT)));
    }
    lastVisual = visual;
    ToolbarState state = toolbarState(visual);
    setActive(runButton, state.run());
    setActive(pauseButton, state.pause());
    setActive(stepButton, state.step());
    setActive(stopButton, state.stop());
  }

  /** The toolbar decision for the miner's current state. */
  private ToolbarState toolbarState(VisualState visual) {
    boolean errors = model().diagnostics().stream().anyMatch(Marker::error);
    return ToolbarState.of(visual, link.present(), errors, link.inMission());
  }

  /**
   * Sets a button's enabled state.
   *
   * @param button the button, or {@code null}
   * @param active whether it is enabled
   */
  private static void setActive(@Nullable PushButton button, boolean active) {
    if (button != null) {
      button.setActive(active);
    }
  }

  /** Stops the diagnostics worker and reports the editor closed. */
  @Override
  public void removed() {
    // Interrupts any compile in flight; a new editor makes its own worker.
    worker.shutdownNow(); // stop diagnosing once the editor leaves the screen
    actions.editorOpen(false);
    super.removed();
  }

  private void save() {
    saveAll();
  }

  private void compile() {
    saveAll();
    actions.compile(path(), model().text());
  }

  /** Acts on Run as the toolbar state decides. */
  private void run() {
    switch (toolbarState(link.state().get()).onRun()) {
      case FOCUS_FIRST_ERROR -> {
        if (model().focusFirstError()) {
          scrollToCaret();
          focusRegion(home());
        }
      }
      case RESUME -> {
        saveAll();
        hideBox();
        // Marks the current report as outdated, so the next showBlackBox treats the stop as new
        // rather than keeping the old frame.
        boxStale = true; // the resume's snapshot brings the resumed state
        actions.resume();
      }
      case SEND -> {
        saveAll();
        // Hidden before the run is sent, so a report left from the previous run never shows over
        // the new one.
        hideBox(); // a fresh run must not inherit a dismissed report
        boxStale = true;
        heldReport = null;
        ConsolePanel.shared().clear(); // a fresh run means a fresh console
        actions.run(path(), model().text());
        countBlockRun();
      }
      default -> {}
    }
  }

  /** Counts a run by the view it was sent from, and shows the archive notice once it is due. */
  private void countBlockRun() {
    EditorSettings counted = settings.withRunFrom(view);
    if (counted.archiveDue()) {
      counted = counted.withArchiveShown();
      status("ui.telretra.editor.blocks.archive", ARCHIVE_TICKS);
    }
    applySettings(counted);
  }

  /** The editor never pauses the game while open. */
  public boolean isPauseScreen() {
    return false;
  }

  /** Leaving the editor saves, then opens a report held behind it. */
  @Override
  public void onClose() {
    saveAll();
    // The held report opens only after the editor has closed.
    super.onClose();
    openHeldReport();
  }

  /**
   * A snapshot's debug data: the black box opens or updates; a plain snapshot only updates the
   * model.
   *
   * @param data the debug half of that snapshot
   */
  public void showBlackBox(BlackBoxData data) {
    // A stale box is treated as absent, so the incoming data always counts as a new stop.
    BlackBoxModel previous = boxStale ? null : box;
    boxStale = false;
    BlackBoxModel shown = BlackBoxModel.of(data);
    if (previous != null && previous.samePlace(shown)) {
      // Same stop reported again: keep the reader's frame and don't announce it again.
      BlackBoxModel refreshed = shown.select(previous.stack().selected());
      box = refreshed;
      variable =
          Numbers.clamp(
              variable, 0, Math.max(0, refreshed.stack().variables().rows().size() - 1));
      return;
    }
    box = shown;
    variable = 0;
    // Plain snapshots only refresh the model; they never reveal, focus or announce.
    if (data.cause() == BlackBoxData.Cause.SNAPSHOT) {
      return;
    }
    reveal(shown);
    // Focus moves only when the box opens, not on every stop while it is already showing.
    if (!boxShown) {
      boxShown = true;
      focusRegion(Region.BOX);
    }
    announcer.say(shown.priority(), BlackBoxPanel.text(shown.announcement()));
  }

  /** {@return whether the black box report is on screen} */
  public boolean blackBoxOpen() {
    return box != null && boxShown;
  }

  /**
   * Opens a report now, or holds it until the black box closes.
   *
   * @param open opens the report
   */
  public void holdReport(Runnable open) {
    if (blackBoxOpen()) {
      heldReport = open;
    } else {
      open.run();
    }
  }

  /** Opens the held report, if any, at most once. */
  private void openHeldReport() {
    Runnable open = heldReport;
    heldReport = null;
    if (open != null) {
      saveAll(); // save before the report takes over
      open.run();
    }
  }

  /** Brings the stop into view: open its file and centre its row. */
  private void reveal(BlackBoxModel shown) {
    if (!shown.file().equals(path()) && tabs.activate(shown.file())) {
      tabChanged();
    }
    if (shown.file().equals(path()) && shown.line() > 0) {
      // Centres the stop's row. For example, line 50 with 20 visible rows gives row 49 minus 10,
      // so the view starts at row 39 before clamping.
      firstLine = clampFirstLine(rowOf(shown.line() - 1) - visibleLines() / 2);
    }
  }

  /** Toggles the report open and closed. */
  private void toggleBox() {
    if (box == null) {
      return;
    }
    if (boxShown) {
      closeBox();
    } else {
      boxShown = true;
      focusRegion(Region.BOX);
    }
  }

  /** Hides the report and says so. */
  private void closeBox() {
    announcer.say(Announcer.Priority.FOCUS, Texts.translatable("ui.telretra.blackbox.narration.hidden"));
    hideBox();
  }

  /** Hides the report and returns focus to the code. */
  private void hideBox() {
    boxShown = false;
    if (region == Region.BOX || region == Region.VARIABLES) {
      focusRegion(home());
    }
  }

  /**
   * A chord's debugger verb at the caret's line, confirmed by a status the screen reader voices.
   *
   * @param sheetKey the sheet row's key
   */
  private void debugChord(String sheetKey) {
    DebugOp op =
        switch (sheetKey) {
          case "breakpoint" -> DebugOp.BREAKPOINT_TOGGLE;
          case "step_over" -> DebugOp.STEP_OVER;
          case "step_out" -> DebugOp.STEP_OUT;
          case "slow" -> DebugOp.SLOW_TOGGLE;
          default -> DebugOp.STEP_INTO;
        };
    // The debugger takes one-based lines.
    actions.debug(op, path(), model().caret().line() + 1);
    Component said = Texts.translatable("ui.telretra.editor.key." + sheetKey);
    showStatus(said, STATUS_TICKS);
    announcer.say(Announcer.Priority.STEP, said);
  }

  /**
   * The report's keys: R opens a held report, arrows walk frames and history, Enter opens the
   * report's codex entry, Escape dismisses.
   *
   * @param key the glfw key code
   * @return whether the report consumed it
   */
  private boolean boxKeyPressed(int key) {
    BlackBoxModel shown = box;
    if (shown == null) {
      return false;
    }
    switch (key) {
      case GLFW.GLFW_KEY_R -> {
        if (heldReport == null) {
          return false;
        }
        openHeldReport();
      }
      case GLFW.GLFW_KEY_ESCAPE -> {
        closeBox();
        openHeldReport(); // opens any report held behind the box
      }
      case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
        int step = key == GLFW.GLFW_KEY_UP ? -1 : 1;
        // Clamped at the top frame; select is left to bound the bottom.
        BlackBoxModel next = shown.select(Math.max(0, shown.stack().selected() + step));
        box = next;
        variable = 0;
        reveal(next);
        next.stack().rows().stream()
            .filter(CallStackModel.Row::selected)
            .findFirst()
            .ifPresent(
                frame ->
                    announcer.say(
                        Announcer.Priority.FOCUS,
                        Texts.translatable(
                            "ui.telretra.debug.stack.frame",
                            frame.function(),
                            frame.file(),
                            frame.line())));
      }
      case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> {
        boolean back = key == GLFW.GLFW_KEY_LEFT;
        if (back ? shown.canRewind() : shown.canForward()) {
          actions.debug(back ? DebugOp.REWIND : DebugOp.FORWARD, path(), 1);
        } else {
          // At either end of the history, say so rather than stay silent.
          announcer.say(Announcer.Priority.STEP, Texts.translatable("ui.telretra.blackbox.narration.edge"));
        }
      }
      case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
        if (shown.box().code().isEmpty()) {
          return false; // no code to look up
        }
        actions.openCodex(shown.box().code());
      }
      default -> {
        return false;
      }
    }
    return true;
  }

  /**
   * The variables panel's keys: up/down walk the variables, naming each; the rest act like the
   * report's keys.
   *
   * @param key the glfw key code
   * @return whether the panel consumed it
   */
  private boolean variablesKeyPressed(int key) {
    BlackBoxModel shown = box;
    if (shown == null) {
      return false;
    }
    switch (key) {
      case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
        // With no variables this is -1, so the clamp bound becomes 0.
        int last = shown.stack().variables().rows().size() - 1;
        variable =
            Numbers.clamp(variable + (key == GLFW.GLFW_KEY_UP ? -1 : 1), 0, Math.max(0, last));
        sayVariable();
        return true;
      }
      case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> {
        return false; // left and right don't act in the variables panel
      }
      default -> {
        return boxKeyPressed(key);
      }
    }
  }

  /** Names the variables panel's current row. */
  private void sayVariable() {
    BlackBoxModel shown = box;
    if (shown == null) {
      return;
    }
    List<VariablesModel.Row> rows = shown.stack().variables().rows();
    if (!rows.isEmpty()) {
      announcer.say(
          Announcer.Priority.FOCUS,
          rows.get(Numbers.clamp(variable, 0, rows.size() - 1)).narration(Texts::translatable));
    }
  }

  /** The screen handles Escape itself. */
  public boolean shouldCloseOnEsc() {
    // While the completion popup or the report is open, the first Escape belongs to them.
    return false;
  }

  /** No widget takes focus on open. */
  @Override
  protected void setInitialFocus() {
    // The keyboard belongs to a region, not to a widget.
  }

  /**
   * Routes the keyboard to one region.
   *
   * @param next the region
   */
  private void setRegion(Region next) {
    region = next;
    input.setFocused(next == Region.INPUT);
    // Only the toolbar hands focus to a widget; every other region reads keys itself.
    if (next == Region.TOOLBAR && firstButton != null) {
      setInitialFocus(firstButton);
    } else {
      focus((TextField) null);
    }
  }

  /** Moves the keyboard to a region and names the destination. */
  private void focusRegion(Region next) {
    setRegion(next);
    announcer.say(
        Announcer.Priority.FOCUS,
        Texts.translatable(FOCUS_KEY_PREFIX + next.name().toLowerCase(Locale.ROOT)));
    if (next == Region.PANEL) {
      selectedMarker().ifPresent(marker -> EditorNarration.panelLine(announcer, Texts::translatable, marker));
    }
    if (next == Region.VARIABLES) {
      sayVariable();
    }
    if (next == Region.PALETTE) {
      sayRow(blocksView());
    }
  }

  /** Cycles the keyboard forward or back to the next region that is showing. */
  private void cycleRegion(int direction) {
    List<Region> regions = List.of(Region.values());
    int index = regions.indexOf(region);
    // Steps past hidden regions. INPUT and TOOLBAR are never skipped, so the loop always ends.
    do {
      index = Math.floorMod(index + direction, regions.size());
    } while (regions.get(index) == Region.CODE && !codeShown()
        || (regions.get(index) == Region.BLOCKS || regions.get(index) == Region.PALETTE) && !blocksShown()
        || regions.get(index) == Region.PANEL && panelRows() == 0
        || regions.get(index) == Region.CONSOLE && !consoleShown
        || (regions.get(index) == Region.BOX || regions.get(index) == Region.VARIABLES) && !blackBoxOpen());
    focusRegion(regions.get(index));
  }

  /**
   * Translates key codes through the keyboard layout, so ctrl and alt chords survive layouts that
   * move letters.
   *
   * @param event the vanilla event
   * @return the event the screen dispatches on
   */
  @Override
  protected KeyInput readKey(KeyInput event) {
    return new KeyInput(
        KeyDecoder.layoutKey(event.key(), TelretraKeys.layoutName(event)),
        event.scancode(),
        event.modifiers(),
        event.shortcutMask());
  }

  /** Handles a key, then narrates a change in the number of extra carets. */
  @Override
  protected boolean keyPressed(KeyInput event) {
    EditorModel before = model();
    int carets = before.extraCarets().size();
    boolean handled = dispatchKey(event);
    // Caret counts are only compared when the key left the same tab showing; counts from two
    // different models would be meaningless.
    if (model() == before) {
      EditorNarration.carets(announcer, Texts::translatable, carets, before.extraCarets().size());
    }
    return handled;
  }

  /** {@return whether a screen-level shortcut or the focused region consumed the key} */
  private boolean dispatchKey(KeyInput event) {
    boolean control = event.hasControlDown();
    int key = event.key();
    // AltGr chords type characters; leave them alone here.
    if (KeyDecoder.isAltGr(event.modifiers())) {
      return ignoreKey();
    }
    // Order matters from here on: an open prompt, then an open palette, take every key before any
    // shortcut, so typing a query never triggers a chord.
    if (prompt != Prompt.NONE) {
      return promptKeyPressed(event);
    }
    if (palette != null) {
      return paletteKeyPressed(key);
    }
    if (sheetOpen && key == GLFW.GLFW_KEY_ESCAPE) {
      sheetOpen = false;
      return true;
    }
    BlocksView shown = blocks;
    if (key == GLFW.GLFW_KEY_ESCAPE && shown != null && shown.pressing()) {
      shown.cancel();
      return true;
    }
    if (KeyDecoder.isHelp(key)) {
      // Each press of the help key turns one page. A press past the last page closes the sheet,
      // and the next press starts again at page 0.
      sheetPage = sheetOpen ? sheetPage + 1 : 0;
      sheetOpen = sheetPage < sheetPages().size(); // past the last page, close
      return true;
    }
    if (KeyDecoder.isRun(key)) {
      run();
      return true;
    }
    if (KeyDecoder.isPalette(key)) {
      togglePalette();
      return true;
    }
    // The debugger's chords act in every region.
    Optional<String> debugger = KeyDecoder.debuggerKey(key, event.hasShiftDown());
    if (debugger.isPresent()) {
      debugChord(debugger.get());
      return true;
    }
    if (KeyDecoder.isSlowToggle(key, control)) {
      debugChord("slow");
      return true;
    }
    if (KeyDecoder.isViewCycle(key, control) && blocksEnabled) {
      cycleView();
      return true;
    }
    if (KeyDecoder.isBoxToggle(key)) {
      toggleBox();
      return true;
    }
    if (KeyDecoder.isFocusCycle(key)) {
      cycleRegion(event.hasShiftDown() ? -1 : 1);
      return true;
    }
    Optional<FileOp> fileChord = KeyDecoder.fileChord(key, event.modifiers());
    if (fileChord.isPresent()) {
      openPrompt(
          switch (fileChord.get()) {
            case CREATE -> Prompt.CREATE;
            case RENAME -> Prompt.RENAME;
            case DELETE -> Prompt.DELETE;
          });
      return true;
    }
    int tabStep = KeyDecoder.tabStep(key, event.modifiers());
    if (tabStep != 0) {
      tabs.cycle(tabStep);
      selectTab(path());
      return true;
    }
    if (KeyDecoder.isSave(key, control)) {
      compile();
      return true;
    }
    if (KeyDecoder.isPanelToggle(key, control)) {
      applySettings(settings.withPanelOpen(!settings.panelOpen()));
      return true;
    }
    if (KeyDecoder.isConsoleToggle(key, control)) {
      consoleShown = !consoleShown;
      if (!consoleShown && region == Region.CONSOLE) {
        focusRegion(home());
      }
      return true;
    }
    int step = KeyDecoder.fontStep(key, control);
    // In the blocks regions the font keys zoom the panel instead of changing the shared font
    // scale.
    if (step != 0 && (region == Region.BLOCKS || region == Region.PALETTE)) {
      zoom(step);
      return true;
    }
    if (step != 0) {
      applySettings(settings.stepFontScale(step));
      // The cycler is updated by hand because the change came from a key, not from the button.
      if (fontButton != null) {
        fontButton.setValue(settings.fontScale());
        announcer.say(
            Announcer.Priority.INFO,
            CommonComponents.optionNameValue(
                Texts.translatable(FONT_SCALE_KEY), fontButton.getMessage()));
      }
      return true;
    }
    return switch (region) {
      case CODE -> codeKeyPressed(event);
      case BLOCKS -> blocksKeyPressed(event);
      case PALETTE -> paletteColumnKeyPressed(event);
      case BOX -> boxKeyPressed(key) || ignoreKey();
      case VARIABLES -> variablesKeyPressed(key) || ignoreKey();
      case PANEL -> panelKeyPressed(key) || ignoreKey();
      case CONSOLE -> consoleKeyPressed(key) || ignoreKey();
      case INPUT -> inputKeyPressed(key);
      case TOOLBAR -> toolbarKeyPressed(event);
    };
  }

  /**
   * The console's keys: Escape closes the editor, up/down move the reading cursor one line and
   * narrate the line reached.
   *
   * @param key the glfw key code
   * @return whether the console consumed it
   */
  private boolean consoleKeyPressed(int key) {
    switch (key) {
      case GLFW.GLFW_KEY_ESCAPE -> onClose();
      case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN ->
          ConsolePanel.shared()
              .read(key == GLFW.GLFW_KEY_UP ? 1 : -1, consoleRows())
              .ifPresent(line -> EditorNarration.consoleLine(announcer, Texts::translatable, line.text()));
      default -> {
        return false;
      }
    }
    return true;
  }

  /**
   * The code region's keys: the model's own set, with Escape closing the editor only when no popup
   * or extra caret wants it, plus the clipboard and prompt shortcuts.
   */
  private boolean codeKeyPressed(KeyInput event) {
    if (event.hasControlDown()
        && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)
        && model().completion().isPresent()) {
      // ctrl+enter inside the completion popup opens the selected item's doc link.
      model().openDocLink();
      return true;
    }
    if (KeyDecoder.isDefinition(event.key(), event.modifiers())) {
      goToDefinition(model().caret());
      return true;
    }
    return KeyDecoder.decode(event.key(), event.modifiers())
        .map(
            command -> {
              // Escape only closes the editor when no popup or extra caret would consume it first.
              if (command == KeyCommand.ESCAPE
                  && !model().hasPopup()
                  && !model().hasExtraCarets()) {
                onClose();
                return true;
              }
              switch (command) {
                case COPY -> Mc.setClipboard(minecraft, model().copy());
                case CUT -> {
                  Mc.setClipboard(minecraft, model().copy());
                  model().cut();
                }
                case PASTE -> refusal(model().paste(Mc.clipboard(minecraft)));
                case FIND -> openPrompt(Prompt.FIND);
                case REPLACE -> openPrompt(Prompt.REPLACE);
                default -> model().apply(command, event.hasShiftDown());
              }
              // Undo and redo move the text under the blocks view: reproject it now.
              BlocksView shown = blocks;
              // Only reprojected when the blocks view shows this same file; another file's view is
              // brought up to date when it is next shown.
              if (shown != null && blocksPath.equals(path())
                  && (command == KeyCommand.UNDO || command == KeyCommand.REDO)) {
                reproject(shown);
              }
              scrollToCaret();
              return true;
            })
        .orElse(false);
  }

  /**
   * The toolbar's keys: Escape closes the editor.
   *
   * @param event the vanilla event
   * @return whether it was Escape
   */
  private boolean toolbarKeyPressed(KeyInput event) {
    if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
      onClose();
      return true;
    }
    return false;
  }

  /** Shows a refused import's reason as a status. */
  private void refusal(Optional<TextImport.Refused> refused) {
    refused.ifPresent(
        r ->
            status(
                "ui.telretra.editor.status.line",
                STATUS_TICKS,
                messages().literal(new MessageKey(r.key()), r.arguments())));
  }

  /** Shows the function palette, or closes it when already shown. */
  private void togglePalette() {
    if (palette != null) {
      palette = null;
      return;
    }
    if (prompt != Prompt.NONE) {
      closePrompt();
    }
    if (shownView() == EditorSettings.ViewChoice.BLOCKS) {
      // The blocks view has its own palette column: open it instead.
      blocksView().openCategory(PaletteCategory.AUTOMATON);
      focusRegion(Region.PALETTE);
      return;
    }
    // The unlocked library calls, as the codex's API tab lists them.
    List<PaletteRow> rows = new ArrayList<>();
    for (ApiTabModel.Entry entry :
        ApiTabModel.of(profile, LibraryIndexes.standard()).unlocked()) {
      if (entry.docKey().startsWith(API_DOC_PREFIX)) {
        String summary = model().documentation(entry.docKey(), locale.code()).orElse("");
        rows.add(new PaletteRow(entry.signature(), summary, entry.snippet()));
      }
    }
    if (rows.isEmpty()) {
      // The lone heading leaves nothing insertable, so movePalette announces the empty list.
      rows.add(heading(PALETTE_EMPTY_KEY));
    }
    // Raw rows stay behind the filter so each refilter starts from the full list.
    paletteFunctions = rows;
    paletteFilter = "";
    sheetOpen = false;
    announcer.say(Announcer.Priority.FOCUS, Texts.translatable(PALETTE_TITLE_KEY));
    announcer.say(Announcer.Priority.FOCUS, Texts.translatable(PALETTE_HINT_KEY));
    refilterPalette();
  }

  /**
   * Rebuilds the palette rows from the raw sources behind the filter and highlights the first
   * insertable row.
   */
  private void refilterPalette() {
    // paletteCalls marks where the call rows end. insertPaletteRow inserts rows before it as
    // statements and rows after it at top level.
    List<PaletteRow> rows = new ArrayList<>(filterPalette(paletteFunctions, paletteFilter));
    paletteCalls = rows.size();
    if (!library.isEmpty()) {
      // The library rows go under their own heading, filtered by the same rule.
      List<PaletteRow> codes = new ArrayList<>();
      codes.add(heading(PALETTE_LIBRARY_KEY));
      codes.addAll(library);
      rows.addAll(filterPalette(codes, paletteFilter));
    }
    palette = rows;
    // Starting at -1 lets movePalette(1) land on the first insertable row, skipping a leading
    // heading.
    paletteRow = -1;
    paletteTop = 0;
    movePalette(1);
  }

  /**
   * {@return the rows whose label contains the filter, each under its heading; an empty filter
   * keeps everything}
   */
  static List<PaletteRow> filterPalette(List<PaletteRow> rows, String filter) {
    if (filter.isEmpty()) {
      return rows;
    }
    String wanted = filter.toLowerCase(Locale.ROOT);
    List<PaletteRow> kept = new ArrayList<>();
    // A heading is held back until a row under it matches, so groups with no match vanish whole.
    // For example, with filter "pr", rows [H, "print", "read"] give [H, "print"].
    PaletteRow heading = null; // emitted when the group's first match appears
    for (PaletteRow row : rows) {
      // A row with an empty snippet is a heading: it starts a new group, and the group's unmatched
      // heading is dropped.
      if (row.snippet().isEmpty()) {
        heading = row;
      } else if (row.label().toLowerCase(Locale.ROOT).contains(wanted)) {
        if (heading != null) {
          kept.add(heading);
          heading = null;
        }
        kept.add(row);
      }
    }
    return kept;
  }

  /** {@return a group heading: a row with no snippet of its own} */
  private static PaletteRow heading(String key) {
    return new PaletteRow(Texts.translatable(key).getString(), "", "");
  }

  /**
   * Palette keys: Escape or F4 closes, Enter inserts the highlighted row, Backspace shortens the
   * filter, and up/down move the highlight.
   *
   * @param key the glfw key code
   * @return {@code true}
   */
  private boolean paletteKeyPressed(int key) {
    switch (key) {
      case GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_F4 -> palette = null;
      case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insertPaletteRow(paletteRow);
      case GLFW.GLFW_KEY_BACKSPACE -> {
        if (!paletteFilter.isEmpty()) {
          paletteFilter = paletteFilter.substring(0, paletteFilter.length() - 1);
          refilterPalette();
        }
      }
      case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP -> movePalette(key == GLFW.GLFW_KEY_DOWN ? 1 : -1);
      default -> {}
    }
    return true;
  }

  /**
   * Moves the palette highlight to the next insertable row in a direction, skipping headings,
   * keeps it in view, and narrates it — or says the list is empty when nothing is highlighted.
   */
  private void movePalette(int step) {
    List<PaletteRow> rows = palette;
    if (rows == null) {
      return;
    }
    // When no insertable row lies in that direction, the highlight stays where it was; -1 stays
    // -1.
    for (int i = paletteRow + step; i >= 0 && i < rows.size(); i += step) {
      if (!rows.get(i).snippet().isEmpty()) {
        paletteRow = i;
        break;
      }
    }
    paletteTop = paletteFirst();
    if (paletteRow >= 0) {
      PaletteRow row = rows.get(paletteRow);
      announcer.say(
          Announcer.Priority.FOCUS,
          row.summary().isEmpty()
              ? Texts.literal(row.label())
              : Texts.translatable(PALETTE_ROW_KEY, row.label(), row.summary()));
    } else {
      announcer.say(
          Announcer.Priority.FOCUS,
          paletteFilter.isEmpty()
              ? Texts.translatable(PALETTE_EMPTY_KEY)
              : Texts.translatable(PALETTE_FILTER_KEY, paletteFilter));
    }
  }

  /**
   * Inserts a palette row and returns to the code: a call as a statement, a library row at top
   * level.
   *
   * @param index the row index, or {@code -1} when nothing is highlighted
   */
  private void insertPaletteRow(int index) {
    List<PaletteRow> rows = palette;
    // Headings have empty snippets and cannot be inserted.
    if (rows == null || index < 0 || index >= rows.size() || rows.get(index).snippet().isEmpty()) {
      return; // nothing highlighted, or a heading
    }
    palette = null;
    String snippet = rows.get(index).snippet();
    refusal(
        index < paletteCalls
            ? model().insertStatement(snippet)
            : model().insertTopLevel(snippet));
    scrollToCaret();
    focusRegion(home());
  }

  /**
   * The diagnostics panel's keys: up/down move the caret to the neighbouring diagnostic and name
   * it, Enter opens its codex entry, Escape closes the editor.
   *
   * @param key the glfw key code
   * @return whether the panel consumed it
   */
  private boolean panelKeyPressed(int key) {
    switch (key) {
      case GLFW.GLFW_KEY_ESCAPE -> onClose();
      case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER ->
          selectedMarker().ifPresent(marker -> actions.openCodex(marker.code()));
      case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP -> {
        EditorNarration.neighbour(model().diagnostics(), model().caret().line(), key == GLFW.GLFW_KEY_UP)
            .ifPresent(
                marker -> {
                  model().moveCaret(new TextPosition(marker.line(), marker.column()), false);
                  scrollToCaret();
                });
        selectedMarker().ifPresent(marker -> EditorNarration.panelLine(announcer, Texts::translatable, marker));
      }
      default -> {
        return false;
      }
    }
    return true;
  }

  /**
   * Input-row keys: Enter sends the line to the program, Escape closes the editor, and every
   * key is consumed so none leaks back into the code.
   *
   * @param key the glfw key code
   * @return {@code true}
   */
  private boolean inputKeyPressed(int key) {
    switch (key) {
      case GLFW.GLFW_KEY_ESCAPE -> onClose();
      case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> input.submit().ifPresent(this::sendLine);
      case GLFW.GLFW_KEY_BACKSPACE -> input.backspace();
      default -> {}
    }
    return true;
  }

  /**
   * Sends a line to the running program; when the program isn't waiting for input, says the line
   * was queued.
   *
   * @param line the submitted line
   */
  private void sendLine(String line) {
    ConsolePanel console = ConsolePanel.shared();
    actions.input(line);
    console.submit(line);
    if (!console.inputEnabled()) {
      status(CONSOLE_QUEUED_KEY, STATUS_TICKS);
    }
  }

  /** Types a printable character into the palette filter or the focused region. */
  @Override
  protected boolean charTyped(int codepoint, int modifiers) {
    // Control characters, DEL and anything outside the Basic Multilingual Plane are swallowed
    // here, because the casts to char below would cut a supplementary code point in half.
    if (codepoint < 32 || codepoint == 127 || codepoint > 0xFFFF) {
      return true;
    }
    if (prompt != Prompt.NONE) {
      return false; // the prompt field owns the keyboard
    }
    if (palette != null) {
      // Typing narrows the palette instead of editing the code behind the list.
      paletteFilter += (char) codepoint;
      refilterPalette();
      return true;
    }
    switch (region) {
      case CODE -> {
        model().type((char) codepoint);
        scrollToCaret();
      }
      case BLOCKS -> {
        FieldEditor editing = blocks == null ? null : blocks.field();
        if (editing == null) {
          return false; // no field is being edited
        }
        editing.type((char) codepoint);
      }
      case INPUT -> input.type((char) codepoint);
      default -> {
        return false;
      }
    }
    return true;
  }

  /** Routes a click to the palette, the widgets, the panels, the blocks, or the code. */
  @Override
  protected boolean mouseClicked(MouseInput event) {
    if (palette != null) {
      // A click inside the palette picks a row.
      if (event.x() >= MARGIN
          && event.x() < width - MARGIN
          && event.y() >= textTop()
          && event.y() < sheetBottom()) {
        insertPaletteRow(paletteRowAt(event.x(), event.y()));
        return true;
      }
      palette = null;
      // A click on Functions only closes the palette instead of reopening it.
      PushButton functions = functionsButton;
      if (functions != null && functions.isMouseOver(event.x(), event.y())) {
        return true;
      }
    }
    if (clickWidgets()) {
      // A widget took the click: keep keyboard focus on the prompt field only while it shows.
      focus(prompt != Prompt.NONE && prompt != Prompt.DELETE ? promptBox : null);
      return true;
    }
    int[] doc = docLink;
    // The doc link rectangle is stored as x, top, bottom, right; see drawCompletion.
    if (doc != null
        && event.x() >= doc[0]
        && event.x() < doc[3]
        && event.y() >= doc[1]
        && event.y() < doc[2]) {
      model().openDocLink();
      return true;
    }
    int inputTop = inputTop();
    if (event.y() >= inputTop && event.y() < inputTop + INPUT_HEIGHT
        && event.x() >= MARGIN && event.x() < width - MARGIN) {
      focusRegion(Region.INPUT);
      return true;
    }
    int consoleTop = consoleTop();
    if (consoleShown && event.y() >= consoleTop && event.y() < consoleTop + consoleHeight()
        && event.x() >= MARGIN && event.x() < width - MARGIN) {
      focusRegion(Region.CONSOLE);
      return true;
    }
    int panelTop = textBottom();
    if (event.y() >= panelTop && event.y() < panelTop + panelHeight()) {
      focusRegion(Region.PANEL);
      // Screen rows are scaled font lines. For example, with lineHeight 9 at scale 1.5, y 30 below
      // the panel top (after the 2 pixel inset) gives row 2.
      int row = (int) ((event.y() - panelTop - 2) / (font.lineHeight * settings.fontScale()));
      selectedMarker()
          .filter(marker -> row == DiagnosticPanel.codexLine(panelRows(marker), codexLabel()))
          .ifPresent(marker -> actions.openCodex(marker.code()));
      return true;
    }
    // A click inside the report focuses it rather than placing a caret under it.
    if (blackBoxOpen() && event.x() >= boxLeft() && event.x() < width - MARGIN
        && event.y() >= textTop() && event.y() < textBottom()) {
      focusRegion(Region.BOX);
      return true;
    }
    if (event.isLeft() && onBorder(event.x(), event.y())) {
      pressBorder();
      return true;
    }
    if (blocksShown()
        && event.x() >= MARGIN && event.x() < blocksRight()
        && event.y() >= textTop() && event.y() < textBottom()) {
      return blocksClicked(event);
    }
    // Clicks left of the code, or with the code hidden, are not handled here.
    if (!codeShown() || event.x() < codeLeft()) {
      return false;
    }
    if (region != Region.CODE) {
      focusRegion(home());
    }
    float scale = settings.fontScale();
    // The code is drawn scaled from codeLeft, so the click is divided back into unscaled text
    // pixels.
    double localX = (event.x() - codeLeft()) / scale;
    if (event.y() < textTop() || event.y() >= textBottom()) {
      return false;
    }
    int line = lineAt(event.y());
    if (localX < textLeft()) {
      // The gutter: toggle the fold on this line.
      if (line >= 0 && model().folds().isFoldable(line)) {
        model().toggleFold(line);
        scrollToCaret();
        return true;
      }
      return false;
    }
    PieceTable buffer = model().buffer();
    if (line < 0) {
      // Below the text: land on the last visible line.
      List<Integer> visible = model().visibleLines();
      // Clicks below the last row land on the last visible line, so a folded tail is never
      // entered.
      line = visible.get(visible.size() - 1);
    }
    // The column is the number of characters that fit left of the click in the editor's text
    // style.
    int column = clip(buffer.line(line), (int) localX - textLeft()).length();
    if (event.hasControlDown()) {
      goToDefinition(new TextPosition(line, column));
      return true;
    }
    model().moveCaret(new TextPosition(line, column), event.hasShiftDown());
    return true;
  }

  /**
   * Jumps to a name's definition, opening that file's tab when it is another file; says so when
   * there is nowhere to go.
   */
  private void goToDefinition(TextPosition at) {
    Optional<Location> location = model().goToDefinition(at);
    if (location.isEmpty()) {
      status(DEFINITION_NONE_KEY, STATUS_TICKS);
      return;
    }
    Location found = location.get();
    if (!found.path().equals(path())) {
      // The definition's file must be an open tab; otherwise there is nowhere to go.
      if (!tabs.activate(found.path())) {
        status(DEFINITION_NONE_KEY, STATUS_TICKS);
        return;
      }
      selectTab(found.path());
      model().moveCaret(
          new TextPosition(found.range().start().line(), found.range().start().character()), false);
    }
    scrollToCaret();
  }

  /** Scrolls the text, or {@link #blocksWheel routes} to a blocks panel the cursor is over. */
  @Override
  protected boolean mouseWheel(double x, double y, double horizontal, double vertical) {
    if (palette != null) {
      // The palette floats over everything: the wheel moves its highlight.
      movePalette(-(int) Math.signum(vertical)); // up the list on wheel-up
      return true;
    }
    if (blocksShown()
        && x >= MARGIN && x < blocksRight()
        && y >= textTop() && y < textBottom()) {
      return blocksWheel(x, horizontal, vertical);
    }
    // Three rows per wheel notch.
    firstLine = clampFirstLine(firstLine - (int) Math.signum(vertical) * 3);
    return true;
  }

  /** The standard palette, built once. */
  static final class Standard {
    /**
     * The holder class defers building the standard palette until first use and builds it only
     * once.
     */
    static final Palette PALETTE = Palette.standard(LibraryIndexes.standard());
  }

  /**
   * Resolves a translated pattern, absent when the locale has no translation for the key.
   *
   * @param key the message key
   * @return the pattern or {@code empty}
   */
  static Optional<String> pattern(String key) {
    String raw = Texts.translatable(key).getString();
    // Missing translations come back as the key itself, which is read as absent.
    return raw.equals(key) ? Optional.empty() : Optional.of(raw);
  }

  /**
   * The projector's headers: the standard ones plus the session's other files.
   *
   * @param files the session's sources
   * @param edited the file being projected, which must not resolve against its own text
   * @return the include resolver factory
   */
  private static IncludeResolverFactory headers(Map<String, String> files, String edited) {
    Map<String, String> others = new TreeMap<>(files);
    // The edited file is removed so its own name does not resolve to its saved text instead of the
    // text being projected.
    others.remove(edited);
    return sources ->
        StandardHeaders.withWorkspace(sources, InMemoryIncludeResolver.ofHeaders(sources, others, List.of()));
  }

  /** Best-effort projection: any failure yields {@code null} instead of an exception. */
  private static @Nullable BlockDocument project(String path, String text, Map<String, String> files) {
    try {
      return Projector.project(path, text, headers(files, path));
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * The view that actually shows: split reads as blocks when both halves don't fit.
   */
  EditorSettings.ViewChoice shownView() {
    // Width is zero before init, when layout cannot be measured yet; split is then taken at face
    // value.
    boolean fits = width == 0
        || SplitLayout.fits(blocksLeft(), textRight(), splitPermille());
    return view == EditorSettings.ViewChoice.SPLIT && !fits
        ? EditorSettings.ViewChoice.BLOCKS
        : view;
  }

  /** {@return whether the blocks panel shows} */
  boolean blocksShown() {
    return shownView() != EditorSettings.ViewChoice.TEXT;
  }

  /** {@return whether the code shows} */
  private boolean codeShown() {
    return shownView() != EditorSettings.ViewChoice.BLOCKS;
  }

  /** {@return the region the keyboard rests in for this layout} */
  private Region home() {
    return codeShown() ? Region.CODE : Region.BLOCKS;
  }

  /** {@return the blocks palette column's width} */
  private int paletteWidth() {
    // For example, a right edge of 400 gives (400 - 8) / 4 = 98, under the 130 cap.
    return Math.min(130, (textRight() - MARGIN) / 4);
  }

  /** {@return the blocks panel's left edge} */
  int blocksLeft() {
    return MARGIN + paletteWidth() + 2;
  }

  /** {@return the blocks panel's right edge: the divider when split, else the text's right edge} */
  int blocksRight() {
    return shownView() == EditorSettings.ViewChoice.SPLIT
        ? SplitLayout.blocksRight(blocksLeft(), textRight(), splitPermille())
        : textRight();
  }

  /** {@return the split's divider position in permille — a drag's value while it holds} */
  int splitPermille() {
    return splitDrag >= 0 ? splitDrag : settings.splitPermille();
  }

  /** {@return the code area's left edge, right of the blocks panel while split} */
  int codeLeft() {
    return shownView() == EditorSettings.ViewChoice.SPLIT
        ? blocksRight() + 2
        : MARGIN;
  }

  /** {@return the blocks panel of the shown file, switched and reprojected after a tab change} */
  BlocksView blocksView() {
    BlocksView shown = blocks;
    String edited = path();
    // Switching files parks the old view, so returning to a tab restores its layout and scroll.
    if (shown == null || !blocksPath.equals(edited)) {
      // Park rather than discard, so the view's layout comes back with its file.
      if (shown != null) {
        parkedBlocks.put(blocksPath, shown);
      }
      shown = parkedBlocks.remove(edited);
      if (shown == null) {
        Palette palette = Standard.PALETTE;
        BlockDocument document = project(edited, model().text(), project);
        BlockDocument fallback =
            document != null ? document : Projector.project(edited, "", StandardHeaders::new);
        shown =
            new BlocksView(
                palette,
                profile,
                fallback,
                EditorScreen::pattern,
                Callee.library(palette, LibraryIndexes.standard(), locale.code()),
                this::liveEntries,
                () -> library,
                this::textWidth,
                font.lineHeight + 3);
      }
      blocks = shown;
      blocksPath = edited;
      // A parked view may have been projected from older text.
      if (!shown.document().text().equals(model().text())) {
        reproject(shown); // a parked projection may be stale
      }
      // Recording the caret here stops followCaret from treating the tab switch as a caret move.
      syncedCaret = model().caretOffset(); // a tab change is not a caret move
      blockMarkers = List.of(); // markers are reapplied on the next draw
      blockBox = null; // and so are the debug lines
    }
    return shown;
  }

  /**
   * {@return the live palette entries: completions at the selected block's start, or at the end
   * of the text}
   */
  private List<PaletteEntry> liveEntries() {
    BlocksView shown = blocks;
    if (shown == null) {
      return List.of();
    }
    String text = model().text();
    LineMap lines = LineMap.of(text);
    int offset =
        shown.selection()
            .first()
            .flatMap(shown.document()::resolve)
            .map(Block::start)
            .orElse(text.length());
    // lineOf counts lines from one here, Position from zero, hence the minus one.
    int line = lines.lineOf(offset);
    return Palette.live(
        completions.forFile(path()).complete(text, new Position(line - 1, offset - lines.lineStart(line))),
        profile);
  }

  /** {@return whether the blocks view still shows the buffer's text; says so when it doesn't} */
  private boolean blocksInSync(BlocksView shown) {
    if (shown.document().text().equals(model().text())) {
      return true;
    }
    status("ui.telretra.editor.blocks.stale", STATUS_TICKS);
    return false;
  }

  /** Adopts the background projection when it matches the buffer and differs from what shows. */
  private void acceptProjection() {
    BlockDocument projected = projection;
    BlocksView shown = blocks;
    // Adopted only when the projection is for the file shown in blocks and in the tab, matches the
    // buffer exactly, and would actually change what shows.
    if (projected == null
        || shown == null
        || !projected.path().equals(blocksPath)
        || !blocksPath.equals(path())
        || !projected.text().equals(model().text())
        || projected.text().equals(shown.document().text())) {
      return;
    }
    shown.project(projected);
    // The selection follows the caret only while typing in the code; a blocks-side selection is
    // left alone.
    if (region == Region.CODE) {
      shown.selection().followCaret(projected, model().caretOffset());
    }
  }

  /** Reprojects the blocks view from the buffer, keeping the old document if projection fails. */
  private void reproject(BlocksView shown) {
    BlockDocument projected = project(blocksPath, model().text(), project);
    if (projected != null) {
      shown.project(projected);
    }
  }

  /**
   * Applies one block edit to the text and updates the panel, narrating the result; refused when
   * the blocks view no longer matches the buffer.
   */
  private void applyBlock(BlocksView shown, BlockEdit edit) {
    // Block edits are computed against the shown document, so they are refused once the buffer has
    // moved on.
    if (!blocksInSync(shown)) {
      return;
    }
    BlockDocument before = shown.document();
    BlockPath first = shown.selection().first().orElse(null);
    int count = shown.selection().count();
    BlockChange change;
    try {
      change = BlockEdits.apply(before, edit, headers(project, blocksPath));
    } catch (RuntimeException refused) {
      status("ui.telretra.editor.blocks.refused", STATUS_TICKS);
      reproject(shown);
      return;
    }
    Optional<TextImport.Refused> refused = model().apply(change.edits(), change.focusStart());
    if (refused.isPresent()) {
      refusal(refused);
      return;
    }
    if (edit instanceof BlockEdit.Delete && first != null) {
      BlockNarration.deleted(
          announcer, Texts::translatable, before, first, count, EditorScreen::pattern, shown.callees());
    }
    shown.applied(edit, change);
    // Prevents followCaret from moving the selection in response to the caret move this edit
    // caused.
    syncedCaret = model().caretOffset(); // the caret moved by our own edit; it is not news
    scrollToCaret();
    shown.selection()
        .first()
        .ifPresent(
            at -> {
              if (edit instanceof BlockEdit.ReplaceField) {
                sayBlock(shown); // the edited block stays selected
              } else if (!(edit instanceof BlockEdit.Delete)) {
                BlockNarration.placed(
                    announcer,
                    Texts::translatable,
                    shown.document(),
                    at,
                    shown.selection().count(),
                    EditorScreen::pattern,
                    shown.callees());
              }
              shown.layout().reveal(at);
            });
  }

  /** Narrates the selected block, with its diagnostic when it has one. */
  private void sayBlock(BlocksView shown) {
    BlockPath at = shown.selection().first().orElse(null);
    if (at == null) {
      return;
    }
    Marker marker = shown.marker(at);
    BlockNarration.selected(
        announcer,
        Texts::translatable,
        shown.selection(),
        EditorScreen::pattern,
        shown.callees(),
        shown.locked(at),
        marker == null ? null : marker.message());
  }

  /**
   * Moves the text caret to the selected block's start, unless the buffer drifted.
   *
   * @param shown the displayed panel
   */
  private void syncCaret(BlocksView shown) {
    if (!shown.document().text().equals(model().text())) {
      return;
    }
    shown.selection()
        .first()
        .flatMap(shown.document()::resolve)
        .ifPresent(
            block -> {
              model().moveCaret(model().buffer().positionAt(block.start()), false);
              syncedCaret = model().caretOffset();
              scrollToCaret();
            });
  }

  /**
   * Follows a caret moved in the code: the blocks selection goes where the caret is, unless the
   * buffer drifted.
   */
  private void followCaret(BlocksView shown) {
    int caret = model().caretOffset();
    // Runs every frame, so it acts only when the caret offset actually changed.
    if (caret == syncedCaret) {
      return;
    }
    syncedCaret = caret;
    if (region == Region.CODE && shown.document().text().equals(model().text())) {
      shown.selection().followCaret(shown.document(), caret);
      shown.selection().first().ifPresent(shown.layout()::reveal);
    }
  }

  /** {@return the current-file 0-based line the debugger stops on, or {@code -1} when elsewhere} */
  private int stopLine() {
    BlackBoxModel shown = box;
    return shown != null && boxShown && shown.file().equals(path()) ? shown.line() - 1 : -1;
  }

  /** {@return the 0-based lines carrying a breakpoint in the current file} */
  private Set<Integer> breakpointLines() {
    BlackBoxModel shown = box;
    Set<Integer> lines = new HashSet<>();
    if (shown != null) {
      List<String> sources = shown.box().sources();
      for (BlackBoxData.Breakpoint breakpoint : shown.box().breakpoints()) {
        // Source ids beyond the box's source list are ignored. Breakpoint lines are one-based, set
        // lines zero-based.
        if (breakpoint.sourceId() < sources.size()
            && sources.get(breakpoint.sourceId()).equals(path())) {
          lines.add(breakpoint.line() - 1);
        }
      }
    }
    return lines;
  }

  /** {@return the blocks panel's text drawing and measuring, in the editor's text style} */
  private BlocksPanel.Ink ink(Canvas canvas) {
    return new BlocksPanel.Ink() {
      @Override
      public void text(String text, int x, int y, int argb) {
        EditorScreen.this.drawText(canvas, text, x, y, argb);
      }

      @Override
      public int width(String text) {
        return EditorScreen.this.textWidth(text);
      }
    };
  }

  /** {@return a palette category's translated title} */
  private String categoryTitle(PaletteCategory category) {
    return Texts.translatable("ui.telretra.blocks.category." + category.name().toLowerCase(Locale.ROOT))
        .getString();
  }

  /** {@return a blocks palette row's label: lock count, entry, library row, or category header} */
  private String rowLabel(BlocksView.Row row) {
    if (row.locked() > 0) {
      return Texts.translatable("ui.telretra.blocks.locked", row.locked()).getString();
    }
    PaletteEntry entry = row.entry();
    if (entry != null) {
      return BlocksView.label(entry, EditorScreen::pattern, blocksView().callees());
    }
    PaletteRow code = row.code();
    if (code != null) {
      return code.label();
    }
    BlocksView shown = blocks;
    String mark = shown != null && shown.open() == row.category() ? "v " : "> ";
    return mark + categoryTitle(row.category());
  }

  /** {@return a block context menu action's label} */
  private String menuLabel(BlocksView.Action action) {
    return Texts.translatable(
            "ui.telretra.editor.blocks.menu." + action.name().toLowerCase(Locale.ROOT))
        .getString();
  }

  /** Names the palette column's current row — header or entry alike. */
  private void sayRow(BlocksView shown) {
    BlocksView.Row row = shown.rows().get(shown.row());
    announcer.say(
        Announcer.Priority.FOCUS,
        row.header()
            ? Texts.translatable(
                "ui.telretra.editor.blocks.category",
                categoryTitle(row.category()),
                Long.toString(shown.count(row.category())))
            : Texts.literal(rowLabel(row)));
  }

  /**
   * Paints the blocks palette and panel, then a tooltip: the hovered marker's message, or the
   * words a clipped row or block hides.
   *
   * @param mouseX the mouse x
   * @param mouseY the mouse y
   */
  private void drawBlocksArea(Canvas canvas, int mouseX, int mouseY) {
    BlocksView shown = blocksView();
    followCaret(shown);
    List<Marker> diagnostics = model().diagnostics();
    // Compared by identity: setMarkers runs only when the model hands out a different list object.
    if (diagnostics != blockMarkers) {
      blockMarkers = diagnostics;
      shown.setMarkers(diagnostics);
    }
    // Debug lines are pushed only when the box or its visibility changed since the last frame.
    if (box != blockBox || boxShown != blockBoxShown) {
      blockBox = box;
      blockBoxShown = boxShown;
      shown.setDebugLines(stopLine(), breakpointLines());
    }
    int top = textTop();
    int bottom = textBottom();
    if (splitDrag >= 0 || onBorder(mouseX, mouseY)) {
      canvas.cursor(Canvas.Cursor.RESIZE_HORIZONTAL);
    }
    BlocksPanel.Ink ink = ink(canvas);
    BlocksPanel.drawPalette(
        canvas,
        ink,
        theme,
        shown,
        this::rowLabel,
        shown.fitting() ? Texts.translatable("ui.telretra.editor.blocks.fits").getString() : null,
        MARGIN,
        top,
        blocksLeft() - 2,
        bottom,
        region == Region.PALETTE);
    BlocksPanel.drawBlocks(
        canvas,
        ink,
        theme,
        shown,
        this::menuLabel,
        blockScratch,
        blocksLeft(),
        top,
        blocksRight(),
        bottom,
        region == Region.BLOCKS);
    Marker hovered =
        BlocksPanel.markerAt(shown, blockScratch, mouseX - blocksLeft(), mouseY - top);
    if (hovered != null && mouseX >= blocksLeft() && mouseX < blocksRight() && mouseY >= top
        && mouseY < bottom) {
      canvas.tooltip(font, List.of(Texts.literal(hovered.message()).getVisualOrderText()), mouseX, mouseY);
    } else if (shown.dragging() == null && shown.field() == null && shown.menu().isEmpty()) {
      blockWordsTooltip(canvas, ink, shown, mouseX, mouseY);
    }
  }

  /** Shows the words a clipped palette row or block sentence hides under the mouse, if any. */
  private void blockWordsTooltip(
      Canvas canvas, BlocksPanel.Ink ink, BlocksView shown, int mouseX, int mouseY) {
    String words = cutWordsAt(ink, shown, mouseX, mouseY);
    if (words != null) {
      canvas.tooltip(font, font.split(Texts.literal(words), 170), mouseX, mouseY);
    }
  }

  /**
   * The words a clipped palette row or block sentence hides at a point.
   *
   * @param ink the drawing and measuring the panel uses
   * @return the hidden words, or {@code null} where nothing is clipped
   */
  private @Nullable String cutWordsAt(BlocksPanel.Ink ink, BlocksView shown, int mouseX, int mouseY) {
    int top = textTop();
    if (mouseY < top || mouseY >= textBottom()) {
      return null;
    }
    if (mouseX >= MARGIN && mouseX < blocksLeft() - 2) {
      int visible = BlocksPanel.paletteRows(textBottom() - top);
      return BlocksPanel.cutRow(
          shown, this::rowLabel, ink, blocksLeft() - 2 - MARGIN, mouseY - top, visible);
    }
    if (mouseX >= blocksLeft() && mouseX < blocksRight()) {
      return BlocksPanel.cutSentence(shown, blockScratch, mouseX - blocksLeft(), mouseY - top);
    }
    return null;
  }

  /**
   * Returns the words hidden under a point.
   *
   * @param mouseX the point x
   * @param mouseY the point y
   * @return hidden row or sentence text, or {@code null} where nothing is clipped
   */
  @Nullable String cutWords(int mouseX, int mouseY) {
    // Measuring only: the text callback draws nothing, so this can run outside a frame.
    return cutWordsAt(
        new BlocksPanel.Ink() {
          @Override
          public void text(String text, int x, int y, int argb) {}

          @Override
          public int width(String text) {
            return EditorScreen.this.textWidth(text);
          }
        },
        blocksView(),
        mouseX,
        mouseY);
  }

  /** Sets a pointer that replaces the mouse when drawing the blocks area, or clears it. */
  void setSmokeMouse(int @Nullable [] at) {
    smokeMouse = at;
  }

  /** {@return the view cycler's label for a choice} */
  private static Component viewText(EditorSettings.ViewChoice choice) {
    return Texts.translatable(
        switch (choice) {
          case TEXT -> VIEW_TEXT_KEY;
          case BLOCKS -> VIEW_BLOCKS_KEY;
          case SPLIT -> VIEW_SPLIT_KEY;
        });
  }

  /** Steps the view: text, blocks, split, then text again. */
  private void cycleView() {
    viewChanged(
        switch (view) {
          case TEXT -> EditorSettings.ViewChoice.BLOCKS;
          case BLOCKS -> EditorSettings.ViewChoice.SPLIT;
          case SPLIT -> EditorSettings.ViewChoice.TEXT;
        });
  }

  /** Persists a chosen view, dropping any session override. */
  private void viewChanged(EditorSettings.ViewChoice next) {
    // An explicit choice replaces any per-session view set by showInC.
    sessionView = null;
    applySettings(settings.withView(next));
    viewShown();
  }

  /**
   * Settles the screen after the view changed: cancels a drag, updates the cycler, moves the
   * keyboard off a hidden region, and announces the view.
   */
  private void viewShown() {
    BlocksView shown = blocks;
    if (shown != null) {
      shown.cancel();
    }
    ChoiceButton<EditorSettings.ViewChoice> cycler = viewButton;
    if (cycler != null) {
      cycler.setValue(view);
    }
    if (region == Region.CODE && !codeShown()
        || (region == Region.BLOCKS || region == Region.PALETTE) && !blocksShown()) {
      setRegion(home());
    }
    announcer.say(
        Announcer.Priority.INFO,
        CommonComponents.optionNameValue(Texts.translatable(VIEW_KEY), viewText(view)));
  }

  /** Zooms the blocks panel by a step and announces the zoom. */
  private void zoom(int step) {
    BlocksView shown = blocksView();
    shown.layout().zoomBy(step);
    announcer.say(
        Announcer.Priority.INFO, Texts.translatable("ui.telretra.editor.blocks.zoom", shown.layout().zoom()));
  }

  /** Narrows the palette to what fits the selection and focuses it. */
  private void openFit(BlocksView shown) {
    shown.fitPalette();
    focusRegion(Region.PALETTE);
  }

  /** Opens the codex sheet of the library function the selected block calls. */
  private void help(BlocksView shown) {
    shown.selection()
        .first()
        .flatMap(shown.document()::resolve)
        .flatMap(block -> block.field(FieldRole.NAME))
        .flatMap(name -> LibraryIndexes.standard().find(name.text()))
        .ifPresent(function -> actions.openCodexSheet(function.docKey()));
  }

  /** Shows the selected block's C code: split when it fits, else text, for this session. */
  private void showInC(BlocksView shown) {
    syncCaret(shown);
    if (!codeShown()) {
      // Split is tried first. If split cannot show the code at this width, text is used. Neither
      // choice is saved.
      sessionView = EditorSettings.ViewChoice.SPLIT;
      view = EditorSettings.ViewChoice.SPLIT;
      if (!codeShown()) {
        sessionView = EditorSettings.ViewChoice.TEXT;
        view = EditorSettings.ViewChoice.TEXT;
      }
      viewShown();
    }
    focusRegion(home());
  }

  /** Toggles the fold of the selected top-level block. */
  private void fold(BlocksView shown) {
    shown.selection()
        .first()
        .ifPresent(
            at -> {
              // Folds apply to top-level items, so only the first path step is used.
              int item = at.steps().get(0);
              if (shown.layout().isFoldable(item)) {
                shown.layout().toggleFold(item);
              }
            });
  }

  /** Copies the selected blocks' text to the clipboard. */
  private void copyBlocks(BlocksView shown) {
    String copied = shown.selection().copyText();
    if (!copied.isEmpty()) {
      Mc.setClipboard(minecraft, copied);
    }
  }

  /** {@return the edit pasting the clipboard at the selection, or empty when the text is refused} */
  private Optional<BlockEdit> pasteBlocks(BlocksView shown) {
    TextImport.Result imported = TextImport.normalise(Mc.clipboard(minecraft));
    if (imported instanceof TextImport.Text text) {
      return shown.selection().paste(text);
    }
    // normalise returns either Text or Refused, so anything else here is a Refused.
    refusal(Optional.of((TextImport.Refused) imported));
    return Optional.empty();
  }

  /** The blocks panel's keys: field editing, the context menu, chords, and block commands. */
  private boolean blocksKeyPressed(KeyInput event) {
    BlocksView shown = blocksView();
    int key = event.key();
    FieldEditor editing = shown.field();
    if (editing != null) {
      return fieldKeyPressed(shown, editing, event);
    }
    if (!shown.menu().isEmpty()) {
      return menuKeyPressed(shown, key);
    }
    boolean control = event.hasControlDown();
    if (control && key == GLFW.GLFW_KEY_SPACE) {
      openFit(shown);
      return true;
    }
    if (control && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
      help(shown);
      return true;
    }
    if (KeyDecoder.isDefinition(key, event.modifiers())) {
      showInC(shown);
      return true;
    }
    Optional<KeyCommand> decoded = KeyDecoder.decode(key, event.modifiers());
    // Tab and unindent are left unhandled so they reach the screen's other handlers.
    if (decoded.isEmpty()
        || decoded.get() == KeyCommand.TAB
        || decoded.get() == KeyCommand.UNINDENT) {
      return false;
    }
    KeyCommand command = decoded.get();
    // Escape closes the editor only when no block is selected; otherwise shown.key clears the
    // selection.
    if (command == KeyCommand.ESCAPE && shown.selection().first().isEmpty()) {
      onClose();
      return true;
    }
    BlocksView.Focus before = shown.focus();
    Optional<BlockEdit> edit = Optional.empty();
    switch (command) {
      case COPY -> copyBlocks(shown);
      case CUT -> {
        copyBlocks(shown);
        edit = shown.selection().delete();
      }
      case PASTE -> edit = pasteBlocks(shown);
      case FIND -> openPrompt(Prompt.FIND);
      case REPLACE -> openPrompt(Prompt.REPLACE);
      case ENTER -> {
        if (shown.selection().slot().isPresent()) {
          openFit(shown);
        } else if (shown.editSelection()) {
          sayEditing(shown);
        }
      }
      case COMPLETE -> openFit(shown);
      case UNDO, REDO -> {
        model().apply(command, false);
        reproject(shown);
      }
      case COMMENT -> edit = shown.edit(BlocksView.Action.COMMENT);
      case FOLD -> fold(shown);
      default -> edit = shown.key(command, event.hasShiftDown());
    }
    if (edit.isPresent()) {
      applyBlock(shown, edit.get());
    } else if (!shown.focus().equals(before)) {
      sayBlock(shown);
      syncCaret(shown);
      shown.selection().first().ifPresent(shown.layout()::reveal);
    }
    return true;
  }

  /** An open field's keys: Escape cancels, Enter commits, the rest edit the field. */
  private boolean fieldKeyPressed(BlocksView shown, FieldEditor editing, KeyInput event) {
    int key = event.key();
    if (key == GLFW.GLFW_KEY_ESCAPE) {
      shown.closeField(false);
      sayBlock(shown);
    } else if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER) {
      int choice = editing.choice();
      KeyDecoder.decode(key, event.modifiers()).ifPresent(editing::key);
      if (editing.choice() != choice) {
        BlockNarration.choice(announcer, Texts::translatable, editing.text());
      }
    } else {
      commitField(shown);
    }
    return true;
  }

  /** Narrates the field just opened for editing. */
  private void sayEditing(BlocksView shown) {
    FieldEditor editing = shown.field();
    if (editing != null) {
      BlockNarration.editing(announcer, Texts::translatable, editing.text());
    }
  }

  /** Closes the open field, applying its edit unless the field went stale. */
  private void commitField(BlocksView shown) {
    BlocksView.FieldResult result = shown.closeField(true);
    if (result.stale()) {
      status("ui.telretra.editor.blocks.field_stale", STATUS_TICKS);
    } else {
      result.edit().ifPresent(edit -> applyBlock(shown, edit));
    }
  }

  /** The context menu's keys: Escape closes, Enter runs, up/down move. */
  private boolean menuKeyPressed(BlocksView shown, int key) {
    switch (key) {
      case GLFW.GLFW_KEY_ESCAPE -> shown.closeMenu(false);
      case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> runMenu(shown, shown.closeMenu(true));
      case GLFW.GLFW_KEY_DOWN -> shown.moveMenu(1);
      case GLFW.GLFW_KEY_UP -> shown.moveMenu(-1);
      default -> {}
    }
    return true;
  }

  /** Runs a chosen context menu action. */
  private void runMenu(BlocksView shown, Optional<BlocksView.Action> chosen) {
    chosen.ifPresent(
        action -> {
          switch (action) {
            case HELP -> help(shown);
            case BREAKPOINT -> debugChord("breakpoint");
            case SHOW_C -> showInC(shown);
            default -> shown.edit(action).ifPresent(edit -> applyBlock(shown, edit));
          }
        });
  }

  /** The blocks palette column's keys: insert, open and close categories, move, and history. */
  private boolean paletteColumnKeyPressed(KeyInput event) {
    BlocksView shown = blocksView();
    BlocksView.Row row = shown.rows().get(shown.row());
    switch (event.key()) {
      case GLFW.GLFW_KEY_ESCAPE -> {
        if (!shown.fitting()) {
          focusRegion(Region.BLOCKS);
          return true;
        }
        shown.unfit();
      }
      case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
        PaletteEntry entry = row.entry();
        if (entry != null) {
          shown.insertion(entry).ifPresent(edit -> applyBlock(shown, edit));
          return true;
        }
        PaletteRow code = row.code();
        if (code != null) {
          applyBlock(shown, shown.insertion(code));
          return true;
        }
        if (row.locked() == 0) {
          shown.toggleCategory(shown.row());
        }
      }
      case GLFW.GLFW_KEY_RIGHT -> shown.setCategoryOpen(shown.row(), true);
      case GLFW.GLFW_KEY_LEFT -> shown.setCategoryOpen(shown.row(), false);
      case GLFW.GLFW_KEY_DOWN -> shown.moveRow(1);
      case GLFW.GLFW_KEY_UP -> shown.moveRow(-1);
      default -> {
        Optional<KeyCommand> history = KeyDecoder.history(event.key(), event.modifiers());
        if (history.isPresent()) {
          model().apply(history.get(), false);
          reproject(shown);
          return true;
        }
        return false;
      }
    }
    sayRow(shown);
    return true;
  }

  /** Routes a click inside the blocks area: field dropdown, menu, palette, scroll bar, or blocks. */
  private boolean blocksClicked(MouseInput event) {
    BlocksView shown = blocksView();
    int x = (int) event.x();
    int y = (int) event.y();
    FieldEditor editing = shown.field();
    if (editing != null) {
      int choice = BlocksPanel.dropdownRowAt(shown, this::textWidth, x - blocksLeft(), y - textTop());
      if (choice >= 0) {
        editing.choose(choice);
        BlockNarration.choice(announcer, Texts::translatable, editing.text());
      }
      commitField(shown);
      // A field that stays open, for example after a commit was refused, keeps the click.
      if (shown.field() != null) {
        return true;
      }
      // A click on a dropdown row is fully handled once the field is committed.
      if (choice >= 0) {
        return true;
      }
    }
    if (!shown.menu().isEmpty()) {
      int row = BlocksPanel.menuRowAt(shown, x - blocksLeft(), y - textTop());
      // A click outside the menu closes it without running anything, because closeMenu(false)
      // returns no action.
      shown.selectMenu(Math.max(0, row));
      runMenu(shown, shown.closeMenu(row >= 0));
      return true;
    }
    if (x < blocksLeft() - 1) {
      if (region != Region.PALETTE) {
        focusRegion(Region.PALETTE);
      }
      int visible = BlocksPanel.paletteRows(textBottom() - textTop());
      int row = BlocksPanel.paletteRowAt(shown, y - textTop(), visible);
      if (row >= 0) {
        shown.selectRow(row);
        BlocksView.Row picked = shown.rows().get(row);
        PaletteEntry entry = picked.entry();
        PaletteRow code = picked.code();
        if (entry != null) {
          shown.dragFromPalette(entry);
        } else if (code != null) {
          applyBlock(shown, shown.insertion(code));
        } else if (picked.locked() == 0) {
          shown.toggleCategory(row);
        }
        sayRow(shown);
      }
      return true;
    }
    if (region != Region.BLOCKS) {
      focusRegion(Region.BLOCKS);
    }
    if (onScrollBar(shown, x, y)) {
      scrollBarDrag = true;
      scrollBarTo(shown, x);
      return true;
    }
    int px = x - blocksLeft();
    int py = y - textTop();
    BlocksView.Focus before = shown.focus();
    shown.press(px, py, (event.modifiers() & GLFW.GLFW_MOD_ALT) != 0);
    if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
      BlocksPanel.openMenu(shown, px, py, blocksRight() - blocksLeft(), textBottom() - textTop());
    }
    if (!shown.focus().equals(before)) {
      sayBlock(shown);
      syncCaret(shown);
    }
    return true;
  }

  /** {@return whether a point is on the blocks panel's horizontal scroll bar, when there is one} */
  private boolean onScrollBar(BlocksView shown, int x, int y) {
    BlockLayout layout = shown.layout();
    // Zoom is a percentage, so the bar shows only when the zoomed content is wider than the panel.
    // For example, 600 content at zoom 50 is 300 wide.
    return layout.contentWidth() * layout.zoom() / 100 > blocksRight() - blocksLeft()
        && y >= textBottom() - SCROLL_BAR
        && x >= blocksLeft()
        && x < blocksRight();
  }

  /** Scrolls the blocks panel so the scroll bar's thumb centres on x. */
  private void scrollBarTo(BlocksView shown, int x) {
    BlockLayout layout = shown.layout();
    int panel = Math.max(1, blocksRight() - blocksLeft());
    // Maps the pointer to content x. For example, a 200 wide panel and 800 of content: 50 pixels
    // in gives 200.
    int centre = (x - blocksLeft()) * layout.contentWidth() / panel;
    // Subtracts half the panel's width in content units so the thumb centres on the pointer.
    layout.scrollTo(centre - panel * 100 / layout.zoom() / 2, layout.scrollY());
  }

  /** {@return whether a point is on the split's divider} */
  private boolean onBorder(double x, double y) {
    return shownView() == EditorSettings.ViewChoice.SPLIT
        && y >= textTop()
        && y < textBottom()
        && SplitLayout.onBorder((int) x, blocksRight());
  }

  /** Starts dragging the divider, or resets it on a double click. */
  private void pressBorder() {
    long now = System.currentTimeMillis();
    // A second press soon after resets the divider to its default.
    if (SplitLayout.doubleClick(borderPressedAt, now)) {
      borderPressedAt = -1L;
      applySettings(settings.withSplit(EditorSettings.DEFAULTS.splitPermille()));
    } else {
      borderPressedAt = now;
      splitDrag = settings.splitPermille();
    }
  }

  /** Ends a divider drag, a scroll bar drag, or a block drag. */
  @Override
  protected boolean mouseReleased(MouseInput event) {
    if (splitDrag >= 0) {
      int dragged = splitDrag;
      splitDrag = -1;
      // Only the final drag value is saved; intermediate values live in splitDrag.
      applySettings(settings.withSplit(dragged));
      return true;
    }
    BlocksView shown = blocks;
    if (shown == null) {
      return false;
    }
    if (scrollBarDrag) {
      scrollBarDrag = false;
      return true;
    }
    // Any button other than the left one cancels a block drag.
    if (!event.isLeft()) {
      shown.cancel();
      return false;
    }
    boolean fitting = shown.fitting();
    boolean editing = shown.field() != null;
    followPointer(shown, event);
    Optional<BlockEdit> drop = shown.release();
    drop.ifPresent(edit -> applyBlock(shown, edit));
    // A drop that opened the fitting palette moves the keyboard there.
    if (!fitting && shown.fitting()) {
      focusRegion(Region.PALETTE);
    }
    if (!editing && shown.field() != null) {
      sayEditing(shown);
    }
    return drop.isPresent();
  }

  /** Follows a divider drag, a scroll bar drag, or a block drag. */
  @Override
  protected boolean mouseDragged(MouseInput event, double dx, double dy) {
    if (splitDrag >= 0) {
      splitDrag = SplitLayout.permilleAt(blocksLeft(), textRight(), (int) event.x());
      return true;
    }
    BlocksView shown = blocks;
    if (shown != null && event.isLeft()) {
      if (scrollBarDrag) {
        scrollBarTo(shown, (int) event.x());
        return true;
      }
      followPointer(shown, event);
      return shown.dragging() != null;
    }
    return false;
  }

  /** Tells the blocks view where the pointer is and which zone it is over. */
  private void followPointer(BlocksView shown, MouseInput event) {
    BlocksView.Zone zone = BlocksView.Zone.OUTSIDE;
    if (blocksShown() && event.y() >= textTop() && event.y() < textBottom()) {
      if (event.x() >= MARGIN && event.x() < blocksLeft() - 1) {
        zone = BlocksView.Zone.PALETTE;
      } else if (event.x() >= blocksLeft() - 1 && event.x() < blocksRight()) {
        zone = BlocksView.Zone.BLOCKS;
      }
    }
    shown.drag((int) event.x() - blocksLeft(), (int) event.y() - textTop(), zone);
  }

  /** Scrolls the blocks palette rows, or pans the blocks panel. */
  private boolean blocksWheel(double x, double horizontal, double vertical) {
    BlocksView shown = blocksView();
    int direction = (int) Math.signum(vertical);
    if (x < blocksLeft() - 1) {
      // Three palette rows per notch, wheel up scrolling up.
      shown.wheelRows(-direction * 3, BlocksPanel.paletteRows(textBottom() - textTop()));
    } else {
      BlockLayout layout = shown.layout();
      layout.scrollTo(
          layout.scrollX() - (int) Math.signum(horizontal) * 3 * lineHeight(),
          layout.scrollY() - direction * 3 * lineHeight());
    }
    return true;
  }

  /** {@return text in the editor's text style} */
  private Component styled(String text) {
    return Texts.literal(text).setStyle(textStyle);
  }

  /** {@return the width of text in the editor's text style} */
  private int textWidth(String text) {
    return font.width(styled(text));
  }

  /** {@return the longest prefix of text that fits a width, in the editor's text style} */
  private String clip(String text, int width) {
    return font.substrByWidth(styled(text), width).getString();
  }

  /** Draws text in the editor's text style. */
  private void drawText(Canvas canvas, String text, int x, int y, int color) {
    canvas.text(font, styled(text).getVisualOrderText(), x, y, color, false);
  }

  /** {@return the unscaled height of a code row} */
  private int lineHeight() {
    return font.lineHeight + 2;
  }

  /** {@return the on-screen height of a code row at the font scale} */
  int scaledLineHeight() {
    // For example, a row of 11 at scale 1.5 is 16.5, rounded to 17. It is never below 1, so
    // divisions by it are safe.
    return Math.max(1, Math.round(lineHeight() * settings.fontScale()));
  }

  /** {@return how many code rows fit in the code strip} */
  private int visibleLines() {
    return Math.max(1, (textBottom() - textTop()) / scaledLineHeight());
  }

  /** {@return the code strip's top edge, below the tab strip} */
  int textTop() {
    return TOP + TAB_HEIGHT;
  }

  /** {@return the black box column's left edge} */
  private int boxLeft() {
    return width - MARGIN - BlackBoxPanel.width(width);
  }

  /** {@return the code strip's right edge, left of the black box while it shows} */
  int textRight() {
    return blackBoxOpen() ? boxLeft() - 2 : width - MARGIN;
  }

  /** {@return a line's debugger tint: the stop, a suspected loop, or none} */
  private int boxFill(int line) {
    return stopOn(line)
        ? translucent(Theme.Role.NOTE)
        : loopOn(line) ? translucent(Theme.Role.WARNING) : 0;
  }

  /** {@return whether the debugger stops on a line of the current file} */
  private boolean stopOn(int line) {
    BlackBoxModel shown = box;
    return shown != null && boxShown && line == shown.line() - 1 && shown.file().equals(path());
  }

  /** {@return whether a line of the current file lies in the suspected loop} */
  private boolean loopOn(int line) {
    BlackBoxModel shown = box;
    if (shown != null && boxShown) {
      BlackBoxData.LoopSpan loop = shown.box().loop();
      return line >= loop.from() - 1 && line <= loop.to() - 1 && shown.loopFile().equals(path());
    }
    return false;
  }

  /** {@return a theme colour at a quarter opacity} */
  private int translucent(Theme.Role role) {
    // The alpha byte 0x40 is about a quarter of full opacity.
    return theme.color(role) & 0xffffff | 0x40000000;
  }

  /** {@return whether a line of the current file carries a breakpoint} */
  private boolean breakpointOn(int line) {
    BlackBoxModel shown = box;
    if (shown == null) {
      return false;
    }
    List<String> sources = shown.box().sources();
    for (BlackBoxData.Breakpoint breakpoint : shown.box().breakpoints()) {
      if (breakpoint.line() == line + 1
          && breakpoint.sourceId() < sources.size()
          && sources.get(breakpoint.sourceId()).equals(path())) {
        return true;
      }
    }
    return false;
  }

  /** {@return the diagnostic the panel shows for the caret's line} */
  private Optional<Marker> selectedMarker() {
    return DiagnosticPanel.select(model().diagnostics(), model().caret().line());
  }

  /** {@return how many rows the diagnostics panel shows, zero when closed or empty} */
  private int panelRows() {
    if (!settings.panelOpen()) {
      return 0;
    }
    // One panel row is a scaled font line, rounded up.
    int row = Math.max(1, (int) Math.ceil(font.lineHeight * settings.fontScale()));
    // With blocks showing, the panel leaves the blocks strip its minimum height; otherwise two
    // code rows.
    int kept = blocksShown() ? BLOCKS_MIN_HEIGHT : 2 * scaledLineHeight();
    // Room is at least one row, and the selected diagnostic's row count and PANEL_ROWS cap it
    // further.
    int room = Math.max(1, (height - bottomBar() - textTop() - kept - 4) / row);
    return selectedMarker()
        .map(marker -> Math.min(Math.min(PANEL_ROWS, room), panelRows(marker).size()))
        .orElse(0);
  }

  /** {@return a diagnostic's panel rows, wrapped to the panel's width} */
  private List<String> panelRows(Marker marker) {
    int innerWidth = panelInnerWidth();
    return DiagnosticPanel.rows(
        DiagnosticPanel.lines(marker),
        line ->
            font.getSplitter().splitLines(styled(line), innerWidth, Style.EMPTY).stream()
                .map(FormattedText::getString)
                .toList());
  }

  /** {@return the diagnostics panel's text width, in unscaled pixels} */
  private int panelInnerWidth() {
    return Math.max(1, (int) ((width - 2 * MARGIN - 4) / settings.fontScale()));
  }

  /** {@return the diagnostics panel's height, zero when it shows no rows} */
  private int panelHeight() {
    int rows = panelRows();
    // For example, 3 rows of 9 at scale 1.5 gives 40.5, rounded to 41, plus 4 for the padding: 45.
    return rows == 0 ? 0 : Math.round(rows * font.lineHeight * settings.fontScale()) + 4;
  }

  /** {@return the code strip's bottom edge, above the diagnostics panel} */
  int textBottom() {
    return height - bottomBar() - panelHeight();
  }

  /** {@return where the input row begins} */
  private int inputTop() {
    return height - toolbarBar() + font.lineHeight + 5;
  }

  /** {@return where the console panel's top edge sits, above the input row} */
  private int consoleTop() {
    return inputTop() - consoleHeight();
  }

  /** {@return the gutter's width: line numbers, a gap, and the fold column} */
  private int gutterWidth() {
    // Sized as if for at least 99 lines, so short files don't shift the text when a line is added.
    return textWidth(Integer.toString(Math.max(99, model().buffer().lineCount()))) + 10
        + FOLD_COLUMN;
  }

  /** {@return the buffer line shown in a visible row, or {@code -1} past the text} */
  private int lineAtRow(int row) {
    List<Integer> rows = model().visibleLines();
    return row >= 0 && row < rows.size() ? rows.get(row) : -1;
  }

  /** {@return the buffer line a screen y maps to, or {@code -1} outside the text} */
  private int lineAt(double mouseY) {
    if (mouseY < textTop() || mouseY >= textBottom()) {
      return -1;
    }
    // y is in screen pixels while rows step in unscaled pixels: undo the scale first.
    return lineAtRow(firstLine + (int) ((mouseY - textTop()) / settings.fontScale()) / lineHeight());
  }

  /** {@return the visual row that renders the given logical line} */
  int rowOf(int line) {
    // Folded lines are absent from the visible list; a negative search result clamps to 0.
    return Math.max(0, Collections.binarySearch(model().visibleLines(), line));
  }

  private int textLeft() {
    return gutterWidth() + 4;
  }

  private int clampFirstLine(int row) {
    // Clamped to the last visible row; an empty list still yields 0.
    return Math.max(0, Math.min(row, model().visibleLines().size() - 1));
  }

  /** Adjusts the scroll so the caret's row stays in view. */
  private void scrollToCaret() {
    int row = rowOf(model().caret().line());
    if (row < firstLine) {
      firstLine = row;
    } else if (row >= firstLine + visibleLines()) {
      // Scrolls just enough that the caret row becomes the last visible one.
      firstLine = row - visibleLines() + 1;
    }
    firstLine = clampFirstLine(firstLine);
  }

  /** Paints the code, the panels, the popups, and the tooltips. */
  @Override
  protected void draw(Canvas canvas, int mouseX, int mouseY, float partialTick) {
    PieceTable buffer = model().buffer();
    String text = buffer.text();
    // Text changed outside edited (for example by a model command) is caught here, once per
    // change.
    if (!text.equals(highlightedText)) {
      // The text changed since the last edit pass.
      edited(text);
    }
    float scale = settings.fontScale();
    int textLeft = textLeft();
    int lineHeight = lineHeight();
    int textTop = textTop();
    int textBottom = textBottom();
    int textRight = textRight();
    int codeLeft = codeLeft();
    if (codeShown()) {
      canvas.fill(codeLeft, textTop, textRight, textBottom, theme.color(Theme.Role.BACKGROUND));
      canvas.fill(
          codeLeft, textTop, codeLeft + Math.round(gutterWidth() * scale), textBottom, theme.color(Theme.Role.GUTTER));
    }
    Component title = Texts.translatable(TITLE_KEY, path());
    int cyclers = blocksEnabled ? 3 : 2;
    // The title is drawn only when it fits left of the settings cyclers.
    if (font.width(title) <= width - 2 * MARGIN - cyclers * (SETTING_WIDTH + 4) - DYSLEXIC_WIDTH - 4) {
      canvas.text(font, title.getVisualOrderText(), MARGIN, MARGIN, theme.color(Theme.Role.TEXT), true);
    }
    if (prompt != Prompt.NONE) {
      canvas.text(font, promptLabel().getVisualOrderText(), MARGIN, 23, theme.color(Theme.Role.TEXT), false);
    }
    if (region == Region.CODE && prompt == Prompt.NONE) {
      canvas.outline(
          codeLeft, textTop, textRight - codeLeft, textBottom - textTop, theme.color(Theme.Role.FOCUS));
    }
    Optional<EditorModel.Selection> selection = model().selection();
    int caretOffset = model().caretOffset();
    OptionalInt partner = model().matchingBracket();
    int origin = -1;
    // The caret may sit on a bracket or just after one; the bracket at the caret takes precedence.
    if (partner.isPresent()) {
      // Highlight whichever bracket the caret sits on: the one at it, else the one before it.
      origin =
          caretOffset < text.length() && BRACKETS.indexOf(text.charAt(caretOffset)) >= 0
              ? caretOffset
              : caretOffset - 1;
    }
    // Clipped in screen space before the scale, so the inset is one screen pixel at every scale.
    canvas.clip(codeLeft + 1, textTop + 1, textRight - 1, textBottom - 1);
    canvas.push();
    canvas.translate(codeLeft, textTop);
    canvas.scale(scale, scale);
    // Any mouse move restarts the hover delay and clears the old tooltip.
    if (mouseX != hoverX || mouseY != hoverY) {
      hoverX = mouseX;
      hoverY = mouseY;
      hoverTicks = 0;
      hoverText = null;
    }
    List<Integer> rows = model().visibleLines();
    // With the code hidden, no rows are drawn.
    int last = codeShown() ? Math.min(rows.size(), firstLine + visibleLines()) : firstLine;
    for (int row = firstLine; row < last; row++) {
      int line = rows.get(row);
      int y = (row - firstLine) * lineHeight + 1;
      int fill = boxFill(line);
      if (fill != 0) {
        // The right edge in scaled space, so the tint reaches the strip's edge at every scale.
        int right = (int) ((textRight - codeLeft) / scale);
        canvas.fill(textLeft, y - 1, right, y + lineHeight - 1, fill);
      }
      drawGutter(canvas, line, y);
      int lineStart = buffer.lineStart(line);
      int lineEnd = buffer.lineEnd(line);
      String lineText = buffer.line(line);
      if (selection.isPresent()) {
        int from = Math.max(selection.get().start(), lineStart);
        int to = Math.min(selection.get().end(), lineEnd);
        // from == to covers an empty line lying wholly inside a multi-line selection.
        if (from < to || (from == to && selection.get().start() < lineStart && selection.get().end() > lineEnd)) {
          int x0 = textLeft + textWidth(lineText.substring(0, from - lineStart));
          int x1 = textLeft + textWidth(lineText.substring(0, to - lineStart));
          // +2 keeps a selected empty line visible.
          canvas.fill(x0, y - 1, Math.max(x1, x0 + 2), y + lineHeight - 1, theme.color(Theme.Role.SELECTION));
        }
      }
      if (partner.isPresent()) {
        highlightChar(canvas, lineText, lineStart, lineEnd, partner.getAsInt(), textLeft, y);
        highlightChar(canvas, lineText, lineStart, lineEnd, origin, textLeft, y);
      }
      drawLine(canvas, line, lineText, lineStart, lineEnd, textLeft, y);
      if (model().folds().isFolded(line)) {
        drawText(
            canvas,
            " ... }",
            textLeft + textWidth(lineText),
            y,
            theme.color(Highlighter.Style.COMMENT));
      }
      drawUnderlines(canvas, line, lineText, textLeft, y);
      // Every caret on this line, the main one and each extra one.
      for (int column : model().caretColumns(line)) {
        int x = textLeft + textWidth(lineText.substring(0, column));
        canvas.fill(x, y - 1, x + 1, y + lineHeight - 1, theme.color(Theme.Role.CARET));
      }
    }
    canvas.pop(); // balances the transform push above
    canvas.unclip();
    BlackBoxModel shown = box;
    if (shown != null && boxShown) {
      BlackBoxPanel.draw(
          canvas,
          font,
          theme,
          textStyle,
          scale,
          shown,
          heldReport != null,
          region == Region.BOX || region == Region.VARIABLES,
          region == Region.VARIABLES ? variable : -1,
          boxLeft(),
          textTop,
          width - MARGIN,
          textBottom);
    }
    if (blocksShown()) {
      int[] pointer = smokeMouse;
      // When set, the smoke pointer stands in for the real mouse in the blocks area only.
      drawBlocksArea(canvas, pointer != null ? pointer[0] : mouseX, pointer != null ? pointer[1] : mouseY);
    }
    drawPanel(canvas);
    drawStatus(canvas);
    drawConsole(canvas);
    drawInput(canvas);
    if (sheetOpen) {
      drawSheet(canvas);
    }
    if (codeShown()) {
      drawCompletion(canvas);
      drawSignature(canvas);
    }
    if (palette != null) {
      drawPalette(canvas, mouseX, mouseY);
    } else if (!lockedTooltip(canvas, mouseX, mouseY) && hoverText != null) {
      canvas.tooltip(font, List.of(hoverText.getVisualOrderText()), mouseX, mouseY);
    }
    hardwareTooltip(canvas, mouseX, mouseY);
    super.draw(canvas, mouseX, mouseY, partialTick);
  }

  /** Paints the function palette over the code area, the selected row highlighted and kept in view. */
  private void drawPalette(Canvas canvas, int mouseX, int mouseY) {
    List<PaletteRow> rows = palette;
    if (rows == null) {
      return;
    }
    int top = textTop();
    int bottom = sheetBottom();
    int lineHeight = lineHeight();
    int right = width - MARGIN;
    int room = right - MARGIN - MARGIN;
    canvas.fill(MARGIN, top, right, bottom, theme.color(Theme.Role.PANEL));
    canvas.outline(MARGIN, top, right - MARGIN, bottom - top, theme.color(Theme.Role.FOCUS));
    Component title = Texts.translatable(PALETTE_TITLE_KEY);
    canvas.text(font, title.getVisualOrderText(), MARGIN + 4, top + 4, theme.color(Theme.Role.TEXT), false);
    int filterX = MARGIN + 4 + font.width(title) + 8;
    if (filterX < right - 4) {
      canvas.text(
          font,
          font.plainSubstrByWidth(
              Texts.translatable(PALETTE_FILTER_KEY, paletteFilter).getString(), right - 4 - filterX),
          filterX,
          top + 4,
          theme.color(Theme.Role.LINK),
          false);
    }
    int first = paletteFirst();
    int last = Math.min(rows.size(), first + paletteRoom());
    int hovered = paletteRowAt(mouseX, mouseY); // highlight and hover share the window arithmetic
    for (int i = first; i < last; i++) {
      PaletteRow row = rows.get(i);
      int y = top + 4 + lineHeight * (1 + i - first);
      if (row.snippet().isEmpty()) {
        // A heading, clipped like any other row that would outrun its panel.
        canvas.text(
            font, font.plainSubstrByWidth(row.label(), room), MARGIN + 4, y, theme.color(Theme.Role.STATUS), false);
      } else {
        if (i == paletteRow) {
          canvas.fill(
              MARGIN + 2, y - 1, right - 2, y + lineHeight - 1, theme.color(Theme.Role.POPUP_SELECTED));
        }
        String label = font.plainSubstrByWidth(row.label(), room);
        canvas.text(font, label, MARGIN + 4, y, theme.color(Theme.Role.TEXT), false);
        int x = MARGIN + 4 + font.width(label) + 8; // the summary reads after the label
        if (!row.summary().isEmpty() && x < right - 4) {
          canvas.text(
              font,
              font.plainSubstrByWidth(row.summary(), right - 4 - x),
              x,
              y,
              theme.color(i == paletteRow ? Theme.Role.TEXT : Theme.Role.COMMENT),
              false);
        }
        if (i == hovered) {
          // The full label and summary, which the row itself may clip.
          MutableComponent whole = Texts.literal(row.label());
          if (!row.summary().isEmpty()) {
            whole.append("\n").append(row.summary());
          }
          canvas.tooltip(
              font, font.split(whole, Math.max(120, width / 2)), mouseX, mouseY);
        }
      }
    }
    canvas.text(
        font,
        Texts.translatable(PALETTE_HINT_KEY).getVisualOrderText(),
        MARGIN + 4,
        bottom - lineHeight,
        theme.color(Theme.Role.STATUS),
        false);
  }

  /** {@return how many rows fit under the palette's header and footer lines} */
  private int paletteRoom() {
    // Two rows are reserved for the title line and the hint footer.
    return Math.max(1, (sheetBottom() - textTop() - 4) / lineHeight() - 2);
  }

  /** {@return the first palette row shown, moved just enough to keep the highlight in view} */
  private int paletteFirst() {
    // Scrolls the least needed. For example, with room 10 and highlight 15, the first row is at
    // least 6 and at most 15.
    return Numbers.clamp(
        paletteTop, Math.max(0, paletteRow - paletteRoom() + 1), Math.max(0, paletteRow));
  }

  /**
   * {@return the palette row a point lands on, or {@code -1} off the visible rows}
   *
   * @param mouseX the mouse x
   * @param mouseY the mouse y
   */
  private int paletteRowAt(double mouseX, double mouseY) {
    List<PaletteRow> rows = palette;
    // Rows start one line below the title line: top + 4 + lineHeight, shifted up by one pixel.
    int offset = (int) Math.floor(mouseY) - (textTop() + 3 + lineHeight());
    if (rows == null || mouseX < MARGIN || mouseX >= width - MARGIN || offset < 0) {
      return -1;
    }
    int index = paletteFirst() + offset / lineHeight();
    return offset / lineHeight() < paletteRoom() && index < rows.size() ? index : -1;
  }

  /**
   * The shortcut sheet: an overlay over the code area, one page at a time, with each effect
   * wrapped beside its chord.
   */
  private void drawSheet(Canvas canvas) {
    List<List<KeyDecoder.Shortcut>> pages = sheetPages();
    // Clamped because the page count can shrink after a resize.
    int page = Math.min(sheetPage, pages.size() - 1);
    int top = textTop();
    int bottom = sheetBottom();
    int lineHeight = lineHeight();
    canvas.fill(MARGIN, top, width - MARGIN, bottom, theme.color(Theme.Role.PANEL));
    canvas.text(
        font,
        Texts.translatable(SHEET_TITLE_KEY, page + 1, pages.size()).getVisualOrderText(),
        MARGIN + 4,
        top + 4,
        theme.color(Theme.Role.TEXT),
        false);
    int y = top + 4 + lineHeight;
    for (KeyDecoder.Shortcut row : pages.get(page)) {
      canvas.text(
          font, Texts.literal(row.chord()).getVisualOrderText(), MARGIN + 4, y, theme.color(Theme.Role.STATUS), false);
      for (FormattedCharSequence line : sheetEffect(row)) {
        canvas.text(
            font, line, MARGIN + 4 + SHEET_CHORD_WIDTH, y, theme.color(Theme.Role.TEXT), false);
        y += lineHeight;
      }
    }
    canvas.text(
        font,
        Texts.translatable(SHEET_LAYOUT_KEY).getVisualOrderText(),
        MARGIN + 4,
        bottom - lineHeight,
        theme.color(Theme.Role.STATUS),
        false);
  }

  /**
   * The sheet's rows chunked into pages against its room, in order, counting each row's wrapped
   * effect lines.
   */
  private List<List<KeyDecoder.Shortcut>> sheetPages() {
    int room = Math.max(1, (sheetBottom() - textTop() - 4) / lineHeight() - 2);
    List<List<KeyDecoder.Shortcut>> pages = new ArrayList<>();
    List<KeyDecoder.Shortcut> page = new ArrayList<>();
    int used = 0;
    for (KeyDecoder.Shortcut row : KeyDecoder.sheet(blocksEnabled)) {
      int lines = sheetEffect(row).size();
      // A page breaks before the row that would overflow. A row taller than the whole room still
      // gets a page of its own.
      if (!page.isEmpty() && used + lines > room) {
        pages.add(page);
        page = new ArrayList<>();
        used = 0;
      }
      page.add(row);
      used += lines;
    }
    pages.add(page);
    return pages;
  }

  /** {@return a sheet row's effect, resolved and wrapped to its column} */
  private List<FormattedCharSequence> sheetEffect(KeyDecoder.Shortcut row) {
    return font.split(
        styled(Texts.translatable(row.messageKey()).getString()),
        width - 2 * MARGIN - SHEET_CHORD_WIDTH - MARGIN);
  }

  /** {@return where the shortcut sheet's overlay ends} */
  private int sheetBottom() {
    return inputTop() + INPUT_HEIGHT;
  }

  /** Highlights the character at an offset when it falls on this line. */
  private void highlightChar(
      Canvas canvas, String lineText, int lineStart, int lineEnd, int offset, int textLeft, int y) {
    if (offset < lineStart || offset >= lineEnd) {
      return;
    }
    int x0 = textLeft + textWidth(lineText.substring(0, offset - lineStart));
    int x1 = textLeft + textWidth(lineText.substring(0, offset - lineStart + 1));
    canvas.fill(x0, y - 1, Math.max(x1, x0 + 2), y + lineHeight() - 1, theme.color(Theme.Role.SELECTION));
  }

  /**
   * Paints a line's gutter: a diagnostic or debugger glyph, the fold toggle, and the right-aligned
   * line number.
   */
  private void drawGutter(Canvas canvas, int line, int y) {
    List<Marker> markers = model().diagnosticsOnLine(line);
    if (!markers.isEmpty()) {
      // Errors win over warnings and notes for the single gutter glyph.
      Marker worst = markers.stream().filter(Marker::error).findFirst().orElse(markers.get(0));
      canvas.text(font, glyphOf(worst), MARGIN - 6, y, severityColor(worst), false);
    } else if (stopOn(line)) {
      // The debugger's stop arrow.
      canvas.text(font, "\u25b6", MARGIN - 6, y, theme.color(Theme.Role.NOTE), false);
    } else if (loopOn(line)) {
      // A suspected loop.
      canvas.text(font, "\u21bb", MARGIN - 6, y, theme.color(Theme.Role.WARNING), false);
    } else if (breakpointOn(line)) {
      // A breakpoint.
      canvas.text(font, "\u25cf", MARGIN - 6, y, theme.color(Theme.Role.ERROR), false);
    }
    if (model().folds().isFoldable(line)) {
      String glyph = model().folds().isFolded(line) ? "+" : "-";
      drawText(canvas, glyph, FOLD_X, y, theme.color(Theme.Role.LINE_NUMBER));
    }
    String number = Integer.toString(line + 1);
    drawText(
        canvas,
        number,
        gutterWidth() - 4 - textWidth(number),
        y,
        theme.color(Theme.Role.LINE_NUMBER));
  }

  /** {@return the gutter glyph for a marker: "x" error, "!" warning, "i" note} */
  private static String glyphOf(Marker marker) {
    // Non-errors whose code starts with W count as warnings; all others are notes.
    return marker.error() ? "x" : marker.code().startsWith("W") ? "!" : "i";
  }

  /** A marker's theme color by severity. */
  private int severityColor(Marker marker) {
    return theme.color(
        marker.error()
            ? Theme.Role.ERROR
            : marker.code().startsWith("W") ? Theme.Role.WARNING : Theme.Role.NOTE);
  }

  /**
   * Draws one line using its styled spans, colouring any text the spans don't cover as an
   * identifier.
   */
  private void drawLine(
      Canvas canvas, int line, String lineText, int lineStart, int lineEnd, int textLeft, int y) {
    int x = textLeft;
    int cursor = lineStart;
    for (Highlighter.StyledSpan span : model().spansOnLine(line)) {
      int from = Math.max(span.start(), lineStart);
      int to = Math.min(span.end(), lineEnd);
      // Gaps between spans are skipped by width, not drawn.
      if (from > cursor) {
        x += textWidth(lineText.substring(cursor - lineStart, from - lineStart));
      }
      String piece = lineText.substring(from - lineStart, to - lineStart);
      drawText(canvas, piece, x, y, theme.color(span.style()));
      x += textWidth(piece);
      cursor = to;
    }
    if (cursor < lineEnd) {
      drawText(canvas, lineText.substring(cursor - lineStart), x, y, theme.color(Highlighter.Style.IDENTIFIER));
    }
  }

  /** Underlines every diagnostic's span on a line in its severity color. */
  private void drawUnderlines(Canvas canvas, int line, String lineText, int textLeft, int y) {
    for (Marker marker : model().diagnosticsOnLine(line)) {
      // Clamped so markers past the line end still underline at the end, at least UNDERLINE_MIN
      // wide.
      int column = Math.min(marker.column(), lineText.length());
      int end = Math.min(column + marker.length(), lineText.length());
      int x0 = textLeft + textWidth(lineText.substring(0, column));
      int x1 = Math.max(x0 + UNDERLINE_MIN, x0 + textWidth(lineText.substring(column, end)));
      // Just under the glyphs' baseline.
      int underlineY = y + font.lineHeight - 1;
      canvas.fill(x0, underlineY, x1, underlineY + 1, severityColor(marker));
    }
  }

  /**
   * Paints the diagnostics panel under the text: the selected diagnostic's rows, the first in its
   * severity colour and the codex link underlined.
   */
  private void drawPanel(Canvas canvas) {
    int rows = panelRows();
    Optional<Marker> selected = selectedMarker();
    if (rows == 0 || selected.isEmpty()) {
      return;
    }
    Marker marker = selected.get();
    int top = textBottom();
    int bottom = top + panelHeight();
    canvas.fill(MARGIN, top, width - MARGIN, bottom, theme.color(Theme.Role.PANEL));
    if (region == Region.PANEL) {
      canvas.outline(MARGIN, top, width - 2 * MARGIN, bottom - top, theme.color(Theme.Role.FOCUS));
    }
    float scale = settings.fontScale();
    List<String> lines = panelRows(marker);
    int codex = DiagnosticPanel.codexLine(lines, codexLabel());
    int innerWidth = panelInnerWidth();
    canvas.clip(MARGIN + 1, top + 1, width - MARGIN - 1, bottom - 1);
    canvas.push();
    canvas.translate(MARGIN + 2f, top + 2);
    canvas.scale(scale, scale);
    for (int row = 0; row < rows; row++) {
      String line = clip(lines.get(row), innerWidth);
      int y = row * font.lineHeight;
      int color =
          row == 0
              ? severityColor(marker)
              : row == codex ? theme.color(Theme.Role.LINK) : theme.color(Theme.Role.TEXT);
      drawText(canvas, line, 0, y, color);
      if (row == codex) {
        canvas.fill(0, y + font.lineHeight - 1, textWidth(line), y + font.lineHeight, color);
      }
    }
    canvas.pop();
    canvas.unclip();
  }

  /**
   * The status line: the caret summary, then a transient status, a locked word's unlock, the
   * caret line's diagnostic, or the miner's state.
   */
  private void drawStatus(Canvas canvas) {
    int y = height - bottomBar() + 3;
    // Only a drawn state sets the hover rectangle, so this frame's other branches disable the
    // hardware tooltip.
    stateLeft = Integer.MAX_VALUE; // a stale rect must not answer the next frame's hardware hover
    String status = (model().isDirty() ? "* " : "") + model().caret();
    int x = MARGIN + font.width(status) + 8;
    int room = width - MARGIN - x;
    Component timed = statusText;
    // A status wider than the room wraps upward over the full width and hides the caret summary.
    if (timed != null && font.width(timed) > room) {
      // A long status wraps over the full width instead of being cut off.
      List<FormattedCharSequence> lines = font.split(timed, width - 2 * MARGIN);
      int extra = lines.size() - 1;
      int top = y - extra * font.lineHeight;
      canvas.fill(MARGIN, top - 2, width - MARGIN, y + font.lineHeight, theme.color(Theme.Role.PANEL));
      for (int index = 0; index < lines.size(); index++) {
        canvas.text(font, lines.get(index), MARGIN, top + index * font.lineHeight, theme.color(Theme.Role.TEXT), false);
      }
      return;
    }
    canvas.text(font, status, MARGIN, y, theme.color(Theme.Role.STATUS), false);
    if (timed != null) {
      canvas.text(font, timed.getVisualOrderText(), x, y, theme.color(Theme.Role.TEXT), false);
      return; // a transient status owns the line until its timeout
    }
    Optional<LockedWords.Unlock> locked = lockedAt(model().caretOffset());
    if (locked.isPresent()) {
      Component tooltip = Texts.translatable(locked.get().key(), locked.get().argument());
      canvas.text(
          font,
          font.substrByWidth(tooltip, room).getString(),
          x,
          y,
          theme.color(Theme.Role.LOCKED),
          false);
      return;
    }
    Optional<Marker> selected = selectedMarker();
    if (selected.isPresent()) {
      // The diagnostic's first line.
      String message = font.plainSubstrByWidth(DiagnosticPanel.lines(selected.get()).get(0), room);
      canvas.text(font, message, x, y, severityColor(selected.get()), false);
    } else if (!link.present()) {
      Component none = Texts.translatable(NO_MINER_KEY);
      canvas.text(
          font, font.substrByWidth(none, room).getString(), x, y, theme.color(Theme.Role.LOCKED), false);
    } else {
      VisualState visual = link.state().get();
      Component state =
          visual == VisualState.THROTTLED
              ? Texts.translatable(GAUGE_KEY, link.gauge().getAsInt())
              : Texts.translatable(STATE_KEY_PREFIX + visual.name().toLowerCase(Locale.ROOT));
      String text = font.substrByWidth(state, room).getString();
      int stateX = width - MARGIN - font.width(text);
      canvas.text(font, text, stateX, y, theme.color(Theme.Role.STATUS), false);
      stateLeft = stateX;
      stateTop = y;
      // The hint only shows when it fits left of the state.
      Component idle = Texts.translatable(IDLE_HINT_KEY);
      if (font.width(idle) <= stateX - MARGIN - x) {
        canvas.text(font, idle.getVisualOrderText(), x, y, theme.color(Theme.Role.LINE_NUMBER), false);
      }
    }
  }

  /** {@return the unlock note for the locked word at an offset, if the offset is inside one} */
  private Optional<LockedWords.Unlock> lockedAt(int offset) {
    int line = model().buffer().positionAt(offset).line();
    for (Highlighter.StyledSpan span : model().spansOnLine(line)) {
      if (span.style() == Highlighter.Style.LOCKED && span.start() <= offset && offset < span.end()) {
        // Spans were computed for highlightedText, so offsets are read from it, not from the
        // buffer.
        return model().locked().unlockOf(highlightedText.substring(span.start(), span.end()));
      }
    }
    return Optional.empty();
  }

  /**
   * Shows the unlock note of a locked word under the mouse; returns whether there was one, so the
   * caller can suppress the hover tooltip.
   */
  private boolean lockedTooltip(Canvas canvas, int mouseX, int mouseY) {
    TextPosition at = positionAt(mouseX, mouseY);
    if (at == null) {
      return false;
    }
    Optional<LockedWords.Unlock> unlock = lockedAt(model().buffer().lineStart(at.line()) + at.column());
    unlock.ifPresent(
        u -> canvas.tooltip(font, List.of(Texts.translatable(u.key(), u.argument()).getVisualOrderText()), mouseX, mouseY));
    return unlock.isPresent();
  }

  /** Shows the miner's hardware as a tooltip over the status line's state. */
  private void hardwareTooltip(Canvas canvas, int mouseX, int mouseY) {
    if (sheetOpen || palette != null || mouseX < stateLeft || mouseX >= width - MARGIN
        || mouseY < stateTop || mouseY >= stateTop + font.lineHeight) {
      return;
    }
    canvas.tooltip(
        font,
        hardwareLines(link.hardware().getAsInt()).stream().map(Component::getVisualOrderText).toList(),
        mouseX,
        mouseY);
  }

  /**
   * The hardware tooltip's rows for a packed hardware word: each upgrade's tier and line, empty
   * when the word is zero.
   */
  static List<Component> hardwareLines(int packed) {
    // A zero word means no hardware, so there is no tooltip at all.
    if (packed == 0) {
      return List.of();
    }
    List<Component> lines = new ArrayList<>();
    for (Upgrade kind : Upgrade.values()) {
      int tier = kind.tier(packed);
      lines.add(
          Texts.translatable(
              HARDWARE_KEY_PREFIX + kind.name().toLowerCase(Locale.ROOT),
              tier,
              kind.line(tier)));
    }
    return lines;
  }

  /**
   * The buffer position under a mouse point, or {@code null} off the code or past a line's end.
   */
  private @Nullable TextPosition positionAt(int mouseX, int mouseY) {
    if (!codeShown() || mouseX < codeLeft() || mouseX >= textRight()) {
      return null;
    }
    int line = lineAt(mouseY);
    int localX = (int) ((mouseX - codeLeft()) / settings.fontScale()) - textLeft();
    if (line < 0 || localX < 0) {
      return null;
    }
    String lineText = model().buffer().line(line);
    int column = clip(lineText, localX).length();
    // A point past the line's last character gives no position, so nothing is hovered there.
    return column < lineText.length() ? new TextPosition(line, column) : null;
  }

  /** {@return the hover tooltip at the hover point, or {@code null}} */
  private @Nullable Component hoverText() {
    TextPosition at = positionAt(hoverX, hoverY);
    if (at == null) {
      return null;
    }
    return model().hover(at).map(this::hoverLines).orElse(null);
  }

  /** {@return the hover's rows: the declaration, then its documentation summary} */
  private Component hoverLines(Hover hover) {
    String head;
    if (hover instanceof Hover.SymbolHover symbol) {
      head =
          symbol.header() == null
              ? symbol.declaration()
              : symbol.declaration() + "  <" + symbol.header() + ">";
    } else if (hover instanceof Hover.MemberHover member) {
      head = member.record() + " { " + member.declaration() + " }";
    } else if (hover instanceof Hover.MacroHover macro) {
      head = macro.defineLine();
    } else if (hover instanceof Hover.TagHover tag) {
      head = tag.kind().name().toLowerCase(Locale.ROOT) + " " + tag.name();
    } else {
      throw new IllegalStateException(hover.getClass().getName());
    }
    MutableComponent text = Texts.literal(head);
    if (hover instanceof Hover.SymbolHover symbol) {
      symbol.documentation()
          .flatMap(key -> model().documentation(key, locale.code()))
          .ifPresent(
              summary ->
                  text.append("\n")
                      .append(
                          Texts.literal(summary)
                              .withStyle(style -> style.withColor(theme.color(Theme.Role.COMMENT)))));
    }
    return text;
  }

  /**
   * The signature-help popup above the caret (below when there is no room): the parameter list
   * with the active parameter bold and underlined, plus its documentation summary; a muted notice
   * when the signature is missing.
   */
  private void drawSignature(Canvas canvas) {
    Optional<SignatureHelp> help = model().signature();
    Optional<String> summary = Optional.empty();
    Component line;
    if (help.isPresent()) {
      MutableComponent signature = Texts.empty();
      for (SignatureText.Span span : SignatureText.spans(help.get())) {
        signature.append(
            Texts.literal(span.text())
                .withStyle(
                    style ->
                        style
                            .withColor(theme.color(Theme.Role.TEXT))
                            .withBold(span.active())
                            .withUnderlined(span.active())));
      }
      line = signature;
      summary =
          help.get().signature().documentation()
              .flatMap(key -> model().documentation(key, locale.code()));
    } else if (model().signatureMissing()) {
      line =
          messages()
              .literal(NO_SIGNATURE_KEY, Map.of())
              .withStyle(style -> style.withColor(theme.color(Theme.Role.LOCKED)));
    } else {
      return;
    }
    TextPosition caret = model().caret();
    float scale = settings.fontScale();
    int lineHeight = lineHeight();
    int rows = summary.isPresent() ? 2 : 1;
    int popupWidth =
        Math.max(font.width(line), summary.map(font::width).orElse(0)) + 4;
    int caretX = textLeft() + textWidth(model().buffer().line(caret.line()).substring(0, caret.column()));
    int x = Math.max(codeLeft(), Math.min(width - MARGIN - popupWidth, codeLeft() + Math.round(caretX * scale)));
    int caretTop = textTop() + Math.round((rowOf(caret.line()) - firstLine) * lineHeight * scale);
    // The popup goes above the caret row, or below it when that would cross the strip's top.
    int y = caretTop - rows * lineHeight;
    if (y < textTop()) {
      y = caretTop + Math.round(lineHeight * scale);
    }
    canvas.fill(x, y, x + popupWidth, y + rows * lineHeight, theme.color(Theme.Role.POPUP));
    canvas.text(font, line.getVisualOrderText(), x + 2, y + 1, theme.color(Theme.Role.TEXT), false);
    if (summary.isPresent()) {
      canvas.text(
          font, summary.get(), x + 2, y + 1 + lineHeight, theme.color(Theme.Role.COMMENT), false);
    }
  }

  /** Paints the console panel: header, then the recent output lines. */
  private void drawConsole(Canvas canvas) {
    if (!consoleShown) {
      return;
    }
    int top = consoleTop();
    int bottom = top + consoleHeight();
    canvas.fill(MARGIN, top, width - MARGIN, bottom, theme.color(Theme.Role.PANEL));
    if (region == Region.CONSOLE) {
      canvas.outline(MARGIN, top, width - 2 * MARGIN, bottom - top, theme.color(Theme.Role.FOCUS));
    }
    int y = top + 2;
    canvas.text(
        font,
        Texts.translatable(CONSOLE_TITLE_KEY).getVisualOrderText(),
        MARGIN + 2,
        y,
        theme.color(Theme.Role.STATUS),
        false);
    int room = width - 2 * MARGIN - 4;
    ConsolePanel console = ConsolePanel.shared();
    List<ConsolePanel.Line> visible = console.visible(consoleRows());
    // The visible row the reading cursor is on.
    int read = visible.size() - 1 - (console.reading() - console.scroll());
    for (int row = 0; row < visible.size(); row++) {
      ConsolePanel.Line line = visible.get(row);
      y += font.lineHeight;
      if (region == Region.CONSOLE && row == read) {
        canvas.outline(MARGIN + 1, y - 1, room + 2, font.lineHeight, theme.color(Theme.Role.FOCUS));
      }
      String text = line.kind() == ConsolePanel.Kind.STDERR ? "!" + line.text() : line.text();
      int color =
          switch (line.kind()) {
            case STDOUT -> theme.color(Theme.Role.TEXT);
            case STDERR -> theme.color(Theme.Role.ERROR);
            case STDIN -> theme.color(Theme.Role.NOTE);
          };
      canvas.text(font, font.plainSubstrByWidth(text, room), MARGIN + 2, y, color, false);
    }
  }

  /** Paints the console input box, showing its prompt when empty and not focused. */
  private void drawInput(Canvas canvas) {
    int y = inputTop();
    boolean enabled = ConsolePanel.shared().inputEnabled();
    canvas.fill(
        MARGIN,
        y,
        width - MARGIN,
        y + INPUT_HEIGHT,
        theme.color(enabled ? Theme.Role.INPUT_BOX : Theme.Role.PANEL));
    if (input.focused()) {
      canvas.outline(MARGIN, y, width - 2 * MARGIN, INPUT_HEIGHT, theme.color(Theme.Role.FOCUS));
    }
    String text = input.text();
    if (text.isEmpty() && !input.focused()) {
      canvas.text(
          font,
          Texts.translatable(enabled ? CONSOLE_PROMPT_KEY : INPUT_KEY).getVisualOrderText(),
          MARGIN + 3,
          y + 3,
          theme.color(enabled ? Theme.Role.LINE_NUMBER : Theme.Role.LOCKED),
          false);
      return;
    }
    canvas.text(font, text, MARGIN + 3, y + 3, theme.color(Theme.Role.TEXT), false);
    if (input.focused()) {
      int x = MARGIN + 3 + font.width(text);
      canvas.fill(x, y + 2, x + 1, y + INPUT_HEIGHT - 2, theme.color(Theme.Role.CARET));
    }
  }

  /**
   * A completion row's text: the label, then the detail when there is one.
   *
   * @param item the item
   * @return the row text
   */
  private static String itemLabel(CompletionItem item) {
    return item.label() + (item.detail().isEmpty() ? "" : "  " + item.detail());
  }

  /**
   * The completion popup at the caret, flipped above when it doesn't fit below: the item rows with
   * the selection highlighted, a locked-summary row wrapped in the link colour, and the selected
   * item's documentation summary as a clickable link row.
   */
  private void drawCompletion(Canvas canvas) {
    // Cleared every frame, so a stale link rectangle never takes a click after the popup closes.
    docLink = null; // set again below when a doc line is drawn
    Optional<EditorModel.Completion> completion = model().completion();
    if (completion.isEmpty()) {
      return;
    }
    List<CompletionItem> items = completion.get().list().items();
    int selected = completion.get().selected();
    @Nullable String summary =
        completion.get()
            .selectedItem()
            .documentation()
            .flatMap(key -> model().documentation(key, locale.code()))
            .orElse(null);
    float scale = settings.fontScale();
    int lineHeight = lineHeight();
    TextPosition caret = model().caret();
    int caretRow = rowOf(caret.line()) - firstLine;
    int caretTop = textTop() + Math.round(caretRow * lineHeight * scale);
    int caretBottom = textTop() + Math.round((caretRow + 1) * lineHeight * scale);
    int summaryRows = summary == null ? 0 : 1;
    // Flip above when the capped popup won't fit below the caret and there is more room above.
    int below = textBottom() - caretBottom;
    int above = caretTop - textTop();
    // Flips up only when the capped popup overflows below and there is more room above.
    boolean up = (Math.min(POPUP_ROWS, items.size()) + summaryRows) * lineHeight * scale > below
        && above > below;
    // Fit the visible rows into the room, keeping the selection near the middle.
    int visible =
        Math.max(1, Math.min(POPUP_ROWS, (int) ((up ? above : below) / (lineHeight * scale)) - summaryRows));
    // Centres the selection. For example, selected 10, 8 visible and 20 items gives first = 6.
    int first = Math.max(0, Math.min(selected - visible / 2, items.size() - visible));
    int itemRows = Math.min(visible, items.size() - first);
    // Wide enough for every item's row; the locked summary wraps instead of widening the popup.
    int popupWidth = POPUP_WIDTH;
    for (CompletionItem item : items) {
      if (!item.isLockedSummary()) {
        popupWidth = Math.max(popupWidth, font.width(itemLabel(item)) + 4);
      }
    }
    // Never wider than the window, measured in scaled units.
    popupWidth = Math.min(popupWidth, (int) ((width - 2 * MARGIN) / scale));
    List<List<FormattedCharSequence>> labels = new ArrayList<>();
    int itemLines = 0;
    for (int row = 0; row < itemRows; row++) {
      CompletionItem item = items.get(first + row);
      labels.add(
          item.isLockedSummary()
              ? font.split(
                  Texts.literal(messages().text(LOCKED_SUMMARY_KEY, Map.of("count", item.lockedCount()))),
                  popupWidth - 4)
              : List.of(
                  Texts.literal(font.plainSubstrByWidth(itemLabel(item), popupWidth - 4))
                      .getVisualOrderText()));
      itemLines += labels.get(row).size();
    }
    int rows = itemLines + summaryRows;
    int screenWidth = Math.round(popupWidth * scale);
    int screenHeight = Math.round(rows * lineHeight * scale);
    int caretX = textLeft() + textWidth(model().buffer().line(caret.line()).substring(0, caret.column()));
    int x = Math.max(codeLeft(), Math.min(width - MARGIN - screenWidth, codeLeft() + Math.round(caretX * scale)));
    int y = up ? Math.max(textTop(), caretTop - screenHeight) : caretBottom;
    canvas.push();
    canvas.translate(x, y);
    canvas.scale(scale, scale);
    canvas.fill(0, 0, popupWidth, rows * lineHeight, theme.color(Theme.Role.POPUP));
    if (summary != null) {
      // The doc line below the items, in the link colour; a click on it opens the sheet.
      int top = itemLines * lineHeight;
      // Stored in screen coordinates, since mouseClicked tests raw mouse positions.
      docLink =
          new int[] {
            x, y + Math.round(top * scale), y + Math.round((top + lineHeight) * scale), x + screenWidth
          };
      canvas.text(font, font.plainSubstrByWidth(summary, popupWidth - 4), 2, top + 1, theme.color(Theme.Role.LINK), false);
    }
    int rowY = 0;
    for (int row = 0; row < itemRows; row++) {
      List<FormattedCharSequence> label = labels.get(row);
      if (first + row == selected) {
        canvas.fill(0, rowY, popupWidth, rowY + label.size() * lineHeight, theme.color(Theme.Role.POPUP_SELECTED));
      }
      int color =
          items.get(first + row).isLockedSummary()
              ? theme.color(Theme.Role.LINK)
              : theme.color(Theme.Role.TEXT);
      for (FormattedCharSequence line : label) {
        canvas.text(font, line, 2, rowY + 1, color, false);
        rowY += lineHeight;
      }
    }
    canvas.pop();
  }
}
