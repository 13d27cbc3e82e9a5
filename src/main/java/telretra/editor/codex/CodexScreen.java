/*
 * Shows one codex page: a centred title, a back button, a try button when the model has an
 * example, an optional code-view switch, and a scrolling body built from the page's markdown
 * blocks plus a grey list of related names. Pressing try starts a CodexTry on the worker executor.
 * tick then compares its state with the last one drawn and rebuilds the screen on any change, so
 * the output box above the footer follows the run. Each rebuild copies the scroll offset from the
 * previous body panel. Links become small buttons that open the target page with a back action
 * returning here.
 */
package telretra.editor.codex;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.TelretraScreen;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.editor.gui.Label;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.WrappedText;
import telretra.editor.model.Highlighter;
import telretra.editor.screen.TelretraStyle;
import telretra.editor.screen.Theme;

/** One codex page. */
public final class CodexScreen extends TelretraScreen {
  private static final int MARGIN = 8;
  private static final int BUTTON_WIDTH = 90;
  private static final int BUTTON_HEIGHT = 20;
  private static final int SWITCH_WIDTH = 140;
  private static final int SMALL_BUTTON_HEIGHT = 14;
  /**
   * 8 * 2 + 6 = 22, the body's top edge below the title row.
   */
  private static final int BODY_Y = MARGIN * 2 + 6;
  private static final int GAP = 4;
  /**
   * Package-visible so the index can subtract the same scrollbar width from its content width.
   */
  static final int SCROLLBAR = 10;
  private static final int OUTPUT_ROWS = 6;

  private final CodexModel model;
  private final Runnable back;
  private final Function<ContentId, Optional<CodexModel>> follow;
  private final Executor worker;
  /**
   * Null until try is first pressed; shown holds the state last drawn, which lets tick spot
   * changes.
   */
  private @Nullable CodexTry run;
  private CodexTry.@Nullable State shown;
  /**
   * Kept across rebuilds only so that the next init can read its scroll offset.
   */
  private @Nullable ScrollPanel bodyPanel;

  public CodexScreen(
      CodexModel model,
      Runnable back,
      Function<ContentId, Optional<CodexModel>> follow,
      Executor worker) {
    super(Texts.literal(model.title()));
    this.model = model;
    this.back = back;
    this.follow = follow;
    this.worker = worker;
  }

  @Override
  protected void init() {
    Component header = getTitle();
    // Capping at the usable width keeps long titles inside the margins; a 320-wide screen with a
    // 100-pixel title puts the label at x = 110.
    int headerWidth = Math.min(font.width(header), width - MARGIN * 2);
    add(new Label((width - headerWidth) / 2, MARGIN, headerWidth, font.lineHeight, header, font));

    int footer = height - MARGIN - BUTTON_HEIGHT;
    PushButton back =
        add(PushButton.builder(Texts.translatable("ui.telretra.codex.back"), this::closeScreen)
            .bounds(MARGIN, footer, BUTTON_WIDTH, BUTTON_HEIGHT)
            .build());
    if (model.hasExample()) {
      PushButton tryButton =
          add(PushButton.builder(Texts.translatable("ui.telretra.codex.try"), this::startRun)
              .bounds(MARGIN + BUTTON_WIDTH + GAP, footer, BUTTON_WIDTH, BUTTON_HEIGHT)
              .build());
      // Disabled while the current run is Running, so a second run cannot start until the first
      // leaves that state.
      tryButton.setActive(run == null || !(run.state() instanceof CodexTry.Running));
    }
    // The code view switch is only offered on pages that have code.
    if (CodeSamples.offered() && hasCode()) {
      // With a try button the switch takes the third slot at x = 8 + 2 * 94 = 196; without one it
      // takes the second, at 102.
      int slot = model.hasExample() ? 2 : 1;
      add(CodeSamples.button(MARGIN + slot * (BUTTON_WIDTH + GAP), footer, SWITCH_WIDTH,
          BUTTON_HEIGHT, this::rebuild));
    }
    // Rebuilding keeps the scroll, so a run ticking away underneath does not
    // strand the player back at the top of a page they were reading.
    ScrollPanel prior = bodyPanel;
    // Read before the new body replaces bodyPanel further down.
    double scroll = prior == null ? 0.0 : prior.scroll();
    setInitialFocus(back);

    // The try output sits above the footer; the body scrolls in what is left.
    int limit = footer - GAP;
    CodexTry current = run;
    if (current != null) {
      WrappedText output =
          new WrappedText(MARGIN, 0, output(current.state()), font)
              .setMaxWidth(width - MARGIN * 2)
              .setMaxRows(OUTPUT_ROWS);
      // Placed after measuring, so the output's bottom edge sits one gap above the footer however
      // many rows, up to six, it wraps to.
      output.setPosition(MARGIN, limit - output.height());
      add(output);
      // The body loses the output's height plus one gap.
      limit = output.y() - GAP;
    }
    int contentWidth = width - MARGIN * 2 - SCROLLBAR;
    LinearBox content = LinearBox.vertical().spacing(GAP);
    for (CodexMarkdown.Block block : blocks()) {
      add(block, content, contentWidth);
    }
    if (!model.related().isEmpty()) {
      content.add(
          new WrappedText(
                  0,
                  0,
                  Texts.literal(String.join(", ", model.related())).withStyle(ChatFormatting.GRAY),
                  font)
              .setMaxWidth(contentWidth));
    }
    ScrollPanel body = new ScrollPanel(content, Math.max(1, limit - BODY_Y));
    body.setMinWidth(contentWidth);
    body.arrange(MARGIN, BODY_Y);
    bodyPanel = add(body);
    // Applied after arrange, once the content has been laid out at its position.
    body.setScroll(scroll);
  }

  private boolean hasCode() {
    // Only body blocks count, so a page built from sections alone never offers the switch.
    return model.body().stream().anyMatch(CodexMarkdown.Code.class::isInstance);
  }

  @Override
  public void tick() {
    CodexTry current = run;
    // startRun resets shown to null, so the first tick after a new run always rebuilds.
    if (current != null && !current.state().equals(shown)) {
      shown = current.state();
      rebuild();
    }
  }

  @Override
  public void onClose() {
    // The opener's back action decides which screen follows.
    back.run();
  }

  private void startRun() {
    // Replaces any earlier run; from then on tick watches only the new one.
    run = CodexTry.start(model, worker);
    shown = null;
  }

  private List<CodexMarkdown.Block> blocks() {
    // The body takes precedence, then sections; when both are empty the page shows one translated
    // empty-page paragraph.
    if (!model.body().isEmpty()) {
      return model.body();
    }
    if (model.sections().isEmpty()) {
      return List.of(
          new CodexMarkdown.Paragraph(
              List.of(new CodexMarkdown.Span(Texts.translatable("ui.telretra.codex.empty").getString(), null))));
    }
    // No body: each section becomes a plain paragraph.
    return model.sections().stream()
        .<CodexMarkdown.Block>map(section -> new CodexMarkdown.Paragraph(List.of(new CodexMarkdown.Span(section, null))))
        .toList();
  }

  private void add(CodexMarkdown.Block block, LinearBox content, int contentWidth) {
    if (block instanceof CodexMarkdown.Heading heading) {
      // A level-one heading repeats the title already shown at the top.
      if (heading.level() != 1) {
        content.add(
            new Label(
                    0,
                    0,
                    Texts.literal(heading.text()).withStyle(ChatFormatting.BOLD),
                    font)
                .setMaxWidth(contentWidth),
            0,
            GAP);
      }
    } else if (block instanceof CodexMarkdown.Paragraph paragraph) {
      content.add(
          new WrappedText(0, 0, styled(paragraph.spans()), font).setMaxWidth(contentWidth));
      links(paragraph.spans(), content);
    } else if (block instanceof CodexMarkdown.Code code && CodeSamples.showsBlocks()) {
      content.add(
          CodeSamples.blocks(code.text(), code.prelude(), font, contentWidth - GAP,
              Mc.language(minecraft)),
          GAP, 0);
    } else if (block instanceof CodexMarkdown.Code code) {
      // Plain listing, highlighted and framed.
      content.add(
          new CodeBlock(highlighted(code.text()), font, contentWidth - GAP)
              .setMaxWidth(contentWidth - GAP),
          GAP,
          0);
    } else if (block instanceof CodexMarkdown.Bullet bullet) {
      content.add(
          new WrappedText(
                  0,
                  0,
                  Texts.literal("- ").append(styled(bullet.spans())),
                  font)
              .setMaxWidth(contentWidth - GAP),
          GAP,
          0);
      links(bullet.spans(), content);
    } else {
      // Any other block type makes init fail rather than being dropped silently.
      throw new IllegalStateException(block.getClass().getName());
    }
  }

  // The linked spans of a block get a row of buttons below it.
  private void links(List<CodexMarkdown.Span> spans, LinearBox content) {
    LinearBox row = LinearBox.horizontal().spacing(GAP);
    boolean any = false;
    for (CodexMarkdown.Span span : spans) {
      ContentId link = span.link();
      if (link == null) {
        continue;
      }
      // Button width is the text width plus one margin, capped at the content width; 40-pixel text
      // gives a 48-pixel button.
      int width = Math.min(font.width(span.text()) + MARGIN, this.width - MARGIN * 2 - SCROLLBAR);
      row.add(
          PushButton.builder(Texts.literal(span.text()), () -> open(link))
              .bounds(0, 0, width, SMALL_BUTTON_HEIGHT)
              .build());
      any = true;
    }
    // No empty row is added when the spans carry no links.
    if (any) {
      content.add(row, GAP, 0);
    }
  }

  private void open(ContentId id) {
    // An empty result from follow does nothing; the new page returns here through reopen.
    follow.apply(id).ifPresent(page -> Mc.setScreen(minecraft,
        new CodexScreen(page, this::reopen, follow, worker)));
  }

  // A linked page closing returns here, not to the index.
  private void reopen() {
    Mc.setScreen(minecraft, this);
  }

  /// Colours the code by the highlighter's spans, in the dark theme.
  private static MutableComponent highlighted(String code) {
    // Walks the highlighter's spans in order, appending the uncoloured gap before each one and
    // then the coloured span, and finally the tail. Spans must be ascending and non-overlapping,
    // or substring throws. For "a = 1" with one span over [4, 5), "a = " stays plain, "1" is
    // coloured and the tail is empty.
    MutableComponent out = Texts.empty();
    int at = 0;
    for (Highlighter.StyledSpan span : Highlighter.highlight(code)) {
      out.append(code.substring(at, span.start()));
      out.append(
          Texts.literal(code.substring(span.start(), span.end()))
              .withStyle(style -> style.withColor(Theme.DARK.color(span.style()))));
      at = span.end();
    }
    return out.append(code.substring(at));
  }

  /// Wrapped text drawn on a panel.
  private static final class CodeBlock extends WrappedText {
    private final int panelWidth;

    CodeBlock(Component text, Font font, int panelWidth) {
      super(0, 0, text, font);
      this.panelWidth = panelWidth;
    }

    @Override
    protected void renderWidget(final Canvas canvas, final int mouseX, final int mouseY, final float partialTick) {
      // The panel uses the fixed panelWidth, not the text's width, so every listing gets the same
      // frame width, 2 pixels beyond on each side.
      TelretraStyle.panel(canvas, x() - 2, y() - 2, panelWidth + 4, height() + 4);
      super.renderWidget(canvas, mouseX, mouseY, partialTick);
    }
  }

  private static MutableComponent styled(List<CodexMarkdown.Span> spans) {
    MutableComponent line = Texts.empty();
    for (CodexMarkdown.Span span : spans) {
      line.append(
          span.link() == null
              ? Texts.literal(span.text())
              // Linked spans are underlined.
              : Texts.literal(span.text()).withStyle(ChatFormatting.UNDERLINE));
    }
    return line;
  }

  /**
   * Running shows grey progress, a successful Done green output, a failed Done red output plus the
   * expected hint; every other state is cast to Failed.
   */
  private Component output(CodexTry.State state) {
    if (state instanceof CodexTry.Running) {
      return Texts.translatable("ui.telretra.codex.try.running").withStyle(ChatFormatting.GRAY);
    }
    if (state instanceof CodexTry.Done done) {
      if (done.ok()) {
        return Texts.literal(done.output()).withStyle(ChatFormatting.GREEN);
      }
      // A missing expected output is passed to the message as an empty string.
      String hint = model.expectedOutput();
      return Texts.literal(done.output())
          .withStyle(ChatFormatting.RED)
          .append(CommonComponents.NEW_LINE)
          .append(
              Texts.translatable("ui.telretra.codex.try.expected", hint == null ? "" : hint)
                  .withStyle(ChatFormatting.GRAY));
    }
    CodexTry.Failed failed = (CodexTry.Failed) state;
    return Texts.translatable(CodexModel.failedKey(failed.kind())).withStyle(ChatFormatting.RED);
  }
}
