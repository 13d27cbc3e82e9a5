/*
 * Builds the codex tab's index: a footer with close, recipes and library buttons, and a scrolling
 * column that opens with an unlocked-of-total count followed by one button per row. Unlocked rows
 * open their page through the follow function. Locked rows are greyed, inactive and carry a
 * tooltip. Pages and the recipes screen opened from here get a back action that sets this same
 * screen instance again, so the rows are kept and init lays the widgets out afresh.
 */
package telretra.editor.codex;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.editor.gui.Label;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;
import telretra.editor.screen.TelretraStyle;

/** Codex index: every entry, with the locked ones greyed out. */
public final class CodexIndexScreen extends HubScreen {
  private static final int MARGIN = 8;
  private static final int BUTTON_WIDTH = 90;
  private static final int BUTTON_HEIGHT = 20;
  private static final int ROWS_Y = 28;
  private static final int GAP = 4;

  private final List<CodexIndexModel.Row> rows;
  private final Function<ContentId, Optional<CodexModel>> follow;
  private final Executor worker;
  private final Runnable library;

  public CodexIndexScreen(List<CodexIndexModel.Row> rows, Function<ContentId, Optional<CodexModel>> follow,
      Executor worker, Hub hub, Runnable library) {
    super(Texts.translatable("ui.telretra.codex.title"), HubTab.CODEX, hub);
    // List.copyOf fixes the rows at construction, so later changes to the caller's list never
    // show, and a null element throws here.
    this.rows = List.copyOf(rows);
    this.follow = follow;
    this.worker = worker;
    this.library = library;
  }

  @Override
  protected void init() {
    addTabBar();
    // Y of the footer row, one margin above the bottom edge; a height of 240 gives 240 - 8 - 20 =
    // 212.
    int close = height - MARGIN - BUTTON_HEIGHT;
    PushButton done =
        add(PushButton.builder(Texts.translatable("ui.telretra.hub.close"), this::closeScreen)
            .bounds(width - MARGIN - BUTTON_WIDTH, close, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    add(PushButton.builder(Texts.translatable("ui.telretra.codex.recipes"),
        () -> Mc.setScreen(minecraft, new RecipesScreen(hub(), () -> Mc.setScreen(minecraft, this))))
        .bounds(MARGIN, close, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    // At x = 8 * 2 + 90 = 106 this sits just right of the recipes button at x = 8.
    add(PushButton.builder(Texts.translatable("ui.telretra.library.open"), library)
        .bounds(MARGIN * 2 + BUTTON_WIDTH, close, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    // A locked entry is listed but inactive; its tooltip names what unlocks it, when known.
    boolean any = false;
    int contentWidth = width - MARGIN * 2 - CodexScreen.SCROLLBAR;
    LinearBox box = LinearBox.vertical().spacing(GAP);
    // The count leaves out the about row, but the loop below still makes a button for every row,
    // the about row included; 11 rows with the about row and 5 others unlocked read as 5 of 10.
    List<CodexIndexModel.Row> listed =
        rows.stream().filter(row -> !row.id().equals(CodexIndexModel.ABOUT_ID)).toList();
    long unlocked = listed.stream().filter(CodexIndexModel.Row::unlocked).count();
    box.add(new Label(0, 0, TelretraStyle.heading(
        Texts.translatable("ui.telretra.codex.count", unlocked, listed.size())), font));
    for (CodexIndexModel.Row row : rows) {
      Component title = Texts.literal(row.title());
      PushButton button = box.add(
          PushButton.builder(row.unlocked() ? title : title.copy().withStyle(ChatFormatting.GRAY),
                  () -> open(row.id()))
              .bounds(0, 0, contentWidth, BUTTON_HEIGHT)
              .tooltip(row.unlocked() ? null : locked(row))
              .build());
      // Locked buttons still hold an open action, but being inactive they cannot fire it.
      button.setActive(row.unlocked());
      // Records whether at least one row is clickable; when none is, initial focus falls to the
      // close button.
      any |= row.unlocked();
    }
    int scrollTop = ROWS_Y;
    int scrollBottom = close - GAP;
    // The floor of 1 keeps the panel height positive on very short windows; a height of 240 gives
    // 208 - 28 = 180.
    ScrollPanel scroll = new ScrollPanel(box, Math.max(1, scrollBottom - scrollTop));
    scroll.setMinWidth(contentWidth);
    scroll.arrange(MARGIN, scrollTop);
    // The frame reaches 2 pixels past the scroll area on every side.
    bodyPanel(MARGIN - 2, ROWS_Y - 2, width - MARGIN * 2 + 4, scrollBottom - ROWS_Y + 4);
    add(scroll);
    if (!any) {
      setInitialFocus(done);
    }
  }

  /**
   * The tooltip names the unlocking requirement only when lockedBy is non-null; otherwise it uses
   * the generic locked text.
   */
  private static Component locked(CodexIndexModel.Row row) {
    String needs = row.lockedBy();
    return needs == null
        ? Texts.translatable("ui.telretra.codex.locked", row.title())
        : Texts.translatable("ui.telretra.codex.locked_by", row.title(), needs);
  }

  /**
   * An empty result from follow leaves this screen in place; the opened page's back action
   * reinstates this index.
   */
  private void open(ContentId id) {
    follow.apply(id).ifPresent(page -> Mc.setScreen(minecraft,
        new CodexScreen(page, () -> Mc.setScreen(minecraft, this), follow, worker)));
  }
}
