package telretra.editor.codex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.Snippet;
import telretra.content.pack.ContentPack;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.WrappedText;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;
import telretra.editor.screen.TelretraStyle;
import telretra.i18n.MessageKey;

/// The snippet library: every snippet of the pack, the known ones openable and
/// the rest listed as unknown. An open snippet shows its text and code, and the
/// code can be copied to the clipboard.
public final class LibraryScreen extends HubScreen {
  public static final String TITLE_KEY = "ui.telretra.library.title";
  public static final String OPEN_KEY = "ui.telretra.library.open";
  public static final String COUNT_KEY = "ui.telretra.library.count";
  public static final String HINT_KEY = "ui.telretra.library.hint";
  public static final String COPY_KEY = "ui.telretra.library.copy";
  public static final String COPIED_KEY = "ui.telretra.library.copied";
  public static final String UNKNOWN_KEY = "ui.telretra.library.unknown";
  public static final String LOCKED_KEY = "ui.telretra.library.locked";
  public static final String ANY_MODEL_KEY = "ui.telretra.library.any_model";
  public static final String MODULE_KEY = "ui.telretra.library.module";

  /**
   * Snippets for this model need no particular module, the same as having no model.
   */
  private static final ContentId BASE_KIT = new ContentId("telretra", "miner");

  private static final int MARGIN = 8;
  private static final int BUTTON_WIDTH = 90;
  private static final int BUTTON_HEIGHT = 20;
  private static final int SWITCH_WIDTH = 140;
  private static final int ROWS_Y = 28;
  private static final int GAP = 4;

  /// What the library shows for one snippet. Title and text are already
  /// translated.
  public record Entry(
      /// The snippet id, as written.
      String id,
      /// The translated title.
      String title,
      /// The prose, already translated.
      String text,
      /// The code as read from the snippet's file.
      String code,
      /// The module it needs, or null when any will do.
      @Nullable String module,
      /// Whether it is in the player's library — discovered, or starter.
      boolean known) {
  }

  private final List<Entry> entries;
  private final Runnable back;

  private @Nullable String open;
  private @Nullable String toggled;
  private @Nullable ScrollPanel list;

  public LibraryScreen(List<Entry> entries, Runnable back, Hub hub) {
    super(Texts.translatable(TITLE_KEY), HubTab.CODEX, hub);
    this.entries = List.copyOf(entries);
    this.back = back;
  }

  /// Builds the entries, known snippets first, each group sorted by title.
  public static List<Entry> entries(ContentPack pack, Set<String> known, Function<MessageKey, String> text) {
    // A starter snippet is always known, whether or not it is in the known set.
    return pack.snippets().values().stream()
        .map(snippet -> new Entry(
            snippet.id().toString(),
            text.apply(snippet.title()),
            text.apply(snippet.text()),
            code(pack, snippet),
            module(pack, snippet, text),
            snippet.rarity() == Snippet.Rarity.STARTER
                || known.contains(snippet.id().toString())))
        .sorted(Comparator.comparing((Entry entry) -> !entry.known()).thenComparing(Entry::title))
        .toList();
  }

  /// Snippet code cached per pack; a different pack clears the cache.
  private static @Nullable ContentPack codesPack;
  private static Map<ContentId, String> codes = new HashMap<>();

  /**
   * Synchronized because the cache is shared and warm may fill it from another thread. Packs are
   * compared by identity, so a new pack object clears the cache even with the same content.
   */
  private static synchronized String code(ContentPack pack, Snippet snippet) {
    if (pack != codesPack) {
      codesPack = pack;
      codes = new HashMap<>();
    }
    return codes.computeIfAbsent(snippet.id(), id -> read(pack, snippet));
  }

  /// Fills the code cache for every snippet of the pack.
  public static void warm(ContentPack pack) {
    // Reads every code file ahead of time so later entry building finds them cached.
    pack.snippets().values().forEach(snippet -> code(pack, snippet));
  }

  private static String read(ContentPack pack, Snippet snippet) {
    try {
      // Line endings are normalised to \n.
      return Files.readString(
              pack.contentRoot(snippet.id().namespace()).resolve(snippet.codeFile()),
              StandardCharsets.UTF_8)
          .replace("\r\n", "\n");
    } catch (IOException err) {
      // An unreadable file shows as empty code; the entry stays.
      return "";
    }
  }

  private static @Nullable String module(ContentPack pack, Snippet snippet,
      Function<MessageKey, String> text) {
    ContentId model = snippet.model();
    if (model == null || model.equals(BASE_KIT)) {
      return null;
    }
    AutomatonDefinition kit = pack.automata().get(model);
    // A model missing from the pack is shown by its raw id instead of a display name.
    return kit == null ? model.toString() : text.apply(kit.display());
  }

  @Override
  protected void init() {
    // Keep the scroll from the list being replaced so opening or closing an entry does not jump to
    // the top.
    ScrollPanel prior = list;
    double scroll = prior == null ? 0.0 : prior.scroll();
    addTabBar();
    int footer = height - MARGIN - BUTTON_HEIGHT;
    add(PushButton.builder(Texts.translatable("ui.telretra.codex.back"), back)
        .bounds(MARGIN, footer, BUTTON_WIDTH, BUTTON_HEIGHT)
        .build());
    if (CodeSamples.offered()) {
      add(CodeSamples.button(MARGIN + BUTTON_WIDTH + GAP, footer, SWITCH_WIDTH,
          BUTTON_HEIGHT, this::rebuild));
    }

    // One row per snippet; the body scrolls.
    int contentWidth = width - MARGIN * 2 - CodexScreen.SCROLLBAR;
    LinearBox box = LinearBox.vertical().spacing(GAP);
    PushButton wanted = null;

    int discovered = 0;
    for (Entry entry : entries) {
      if (entry.known()) {
        discovered++;
      }
    }
    // The long cast makes the count argument match the one the index screen passes.
    box.add(text(TelretraStyle.heading(
            Texts.translatable(COUNT_KEY, (long) discovered, entries.size()))
        .append(CommonComponents.NEW_LINE)
        .append(Texts.translatable(HINT_KEY).withStyle(ChatFormatting.WHITE)), contentWidth));

    for (Entry entry : entries) {
      if (!entry.known()) {
        // An unknown snippet is listed, but cannot be opened.
        PushButton button = box.add(
            PushButton.builder(
                    Texts.translatable(UNKNOWN_KEY).withStyle(ChatFormatting.GRAY),
                    () -> {
                    })
                .bounds(0, 0, contentWidth, BUTTON_HEIGHT)
                .tooltip(Texts.translatable(LOCKED_KEY))
                .build());
        button.setActive(false);
        continue;
      }
      PushButton row = box.add(
          PushButton.builder(Texts.literal(entry.title()), () -> toggle(entry.id()))
              .bounds(0, 0, contentWidth, BUTTON_HEIGHT)
              .tooltip(tag(entry))
              .build());
      // Remembers the row just pressed so focus can return to it after the rebuild.
      if (entry.id().equals(toggled)) {
        wanted = row;
      }
      // Only the open entry gets its text, code and copy button under its row.
      if (!entry.id().equals(open)) {
        continue;
      }
      box.add(text(tag(entry).copy()
          .withStyle(ChatFormatting.GOLD)
          .append(CommonComponents.NEW_LINE)
          .append(Texts.literal(entry.text()).withStyle(ChatFormatting.WHITE)), contentWidth));
      if (CodeSamples.showsBlocks()) {
        box.add(
            CodeSamples.blocks(
                entry.code(), "", font, contentWidth, Mc.language(minecraft)));
      } else {
        box.add(text(Texts.literal(entry.code()).withStyle(ChatFormatting.GRAY), contentWidth));
      }
      box.add(new CopyButton(entry.code()));
    }

    int scrollTop = ROWS_Y;
    int scrollBottom = footer - GAP;
    ScrollPanel body = new ScrollPanel(box, Math.max(1, scrollBottom - scrollTop));
    body.setMinWidth(contentWidth);
    body.arrange(MARGIN, scrollTop);
    bodyPanel(
        MARGIN - 2, ROWS_Y - 2, width - MARGIN * 2 + 4, scrollBottom - ROWS_Y + 4);
    this.list = add(body);
    body.setScroll(scroll);
    // Focus goes back to the pressed row so keyboard users keep their place.
    if (wanted != null) {
      body.focus(wanted);
      focus(body);
    }
  }

  @Override
  public void onClose() {
    back.run();
  }

  @Override
  protected void setInitialFocus() {
    // After a toggle, the focus set in init is kept rather than reset.
    if (toggled == null) {
      super.setInitialFocus();
    }
  }

  private void toggle(String id) {
    toggled = id;
    // Pressing the open entry closes it; pressing another opens it instead, so at most one is
    // open.
    open = id.equals(open) ? null : id;
    rebuild();
  }

  // Which module the snippet needs, or that any will do.
  private static Component tag(Entry entry) {
    String module = entry.module();
    return module == null
        ? Texts.translatable(ANY_MODEL_KEY)
        : Texts.translatable(MODULE_KEY, module);
  }

  // A wrapped, focusable text row.
  private WrappedText text(Component text, int width) {
    return new WrappedText(0, 0, text, font).setMaxWidth(width).setFocusable(true);
  }

  /// Puts the code on the clipboard and says so.
  private final class CopyButton extends PushButton {
    private final String code;

    CopyButton(String code) {
      super(0, 0, BUTTON_WIDTH, BUTTON_HEIGHT, Texts.translatable(COPY_KEY));
      this.code = code;
    }

    @Override
    protected void onPress(boolean shift) {
      Mc.setClipboard(LibraryScreen.this.minecraft, code);
      // The label stays on copied until the next rebuild makes a new button.
      setMessage(Texts.translatable(COPIED_KEY));
    }
  }
}
