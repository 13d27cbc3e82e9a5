/*
 * Shows a recipe browser. init fetches the recipes from ClientRecipes, lays a centred grid of Icon
 * buttons under a wrapped hint, and sizes one panel below them for every recipe. draw then renders
 * the selected recipe: its name, a crop of the crafting-table texture with the 3x3 cells and
 * result, and a column of needs. Pressing or focusing an Icon writes the shared field selected,
 * which draw reads. ticks, advanced in tick, decides which choice a multi-item slot shows.
 */
package telretra.editor.codex;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.FocusMove;
import telretra.compat.recipe.ClientRecipes;
import telretra.compat.recipe.RecipeView;
import telretra.compat.text.Texts;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.WrappedText;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;

/**
 * Recipe book: pick a recipe from a row of result icons, read its crafting grid.
 *
 * <p>A slot that accepts several items cycles through them. The grid is drawn from the
 * crafting-table container texture, and hovering an item shows its tooltip.
 */
public final class RecipesScreen extends HubScreen {

    public static final String TITLE_KEY = "ui.telretra.codex.recipes";
    public static final String HINT_KEY = "ui.telretra.codex.recipes.hint";

    static final int MARGIN = 8;
    static final int BUTTON_WIDTH = 90;
    static final int BUTTON_HEIGHT = 20;
    /** Below the tab row. */
    static final int HINT_Y = 28;
    static final int HINT_ROWS = 3;
    static final int GAP = 4;

    private static final int ICON = 22;
    private static final int ICON_GAP = 2;
    private static final int PAD = 7;
    private static final int TITLE_ROW = 12;
    private static final int NEED_ROW = 18;
    private static final int NEED_GAP = 10;

    /** How long each ingredient stays on screen before the next one takes its place. At 20
        ticks/second this is roughly one change every second and a half. */
    private static final int CYCLE_TICKS = 30;

    private static final Identifier CRAFTING_TABLE =
            Identifier.withDefaultNamespace("textures/gui/container/crafting_table.png");
    private static final int TEXTURE = 256;
    private static final int CRAFT_U = 29;
    private static final int CRAFT_V = 16;
    private static final int CRAFT_SPAN_X = 116;
    private static final int CRAFT_SPAN_Y = 54;
    /** Where the result sits in the crafting-table texture, measured from the crop above. */
    private static final int RESULT_X = 95;
    private static final int RESULT_Y = 19;
    private static final int SLOT = 18;
    private static final int INK = 0xFFFFFFFF;

    private final RecipeView view = new ClientRecipes();
    private final Runnable back;

    private List<RecipeView.Recipe> recipes = List.of();
    private int selected;
    private int ticks;

    private int panelX;
    private int panelY;

    public RecipesScreen(Hub hub, Runnable back) {
        super(Texts.translatable(TITLE_KEY), HubTab.CODEX, hub);
        this.back = back;
    }

    @Override
    protected void init() {
        addTabBar();

        recipes = view.recipes(minecraft);
        // Keeps a selection from an earlier init but clamps it to the new list, so 7 with 5
        // recipes becomes 4. An empty list gives 0, which is never used as an index because draw
        // returns early.
        selected = Math.min(selected, Math.max(0, recipes.size() - 1));

        WrappedText hint = add(new WrappedText(MARGIN, HINT_Y,
                Texts.translatable(HINT_KEY,
                        minecraft.options.keyInventory.getTranslatedKeyMessage()),
                font).setMaxWidth(width - MARGIN * 2).setMaxRows(HINT_ROWS).setCentered(true));
        // The hint is first placed at MARGIN. After wrapping, its measured width is known, so it
        // is moved to sit centred.
        hint.setPosition((width - hint.width()) / 2, hint.y());

        PushButton backButton = add(PushButton.builder(
                Texts.translatable("ui.telretra.codex.back"), this::closeScreen)
                .bounds(MARGIN, height - MARGIN - BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT).build());

        // Top of the icon grid, GAP below the wrapped hint's bottom edge.
        int row = hint.y() + hint.height() + GAP;
        if (recipes.isEmpty()) {
            // Say so rather than leave a blank panel.
            WrappedText empty = new WrappedText(0, 0, Texts.translatable("ui.telretra.codex.empty"), font)
                    .setMaxWidth(width - MARGIN * 2);
            empty.setPosition((width - empty.width()) / 2, row + 4);
            add(empty);
            setInitialFocus(backButton);
            return;
        }

        // Adding one ICON_GAP to the usable width allows for the last icon having no gap after it.
        // For example, a width of 320 gives (320 - 16 + 2) / 24 = 12. The floor of 1 keeps the
        // division and modulo below valid on very narrow screens.
        int perRow = Math.max(1, (width - MARGIN * 2 + ICON_GAP) / (ICON + ICON_GAP));
        Icon focus = null;

        for (int i = 0; i < recipes.size(); i++) {
            int col = i % perRow;
            int rowIndex = i / perRow;
            // Centre each row: the last row usually has fewer icons.
            int rowCount = Math.min(perRow, recipes.size() - rowIndex * perRow);
            int rowWidth = rowCount * ICON + (rowCount - 1) * ICON_GAP;
            int x = (width - rowWidth) / 2 + col * (ICON + ICON_GAP);
            int y = row + rowIndex * (ICON + ICON_GAP);

            Icon icon = add(new Icon(x, y, i));
            // Remembers the selected recipe's icon for initial focus. Focusing an Icon sets
            // selected, so a re-init keeps the same recipe shown.
            if (i == selected) {
                focus = icon;
            }
        }

        // Ceiling division: 30 recipes at 12 per row need 3 rows.
        int rows = (recipes.size() + perRow - 1) / perRow;
        layOutPanel(row + rows * (ICON + ICON_GAP) + GAP);

        setInitialFocus(focus != null ? focus : backButton);
    }

    /**
     * Sizes the panel for the widest and tallest content across all recipes, not only the selected
     * one, so switching recipes never resizes it. The width is the larger of any result name and
     * the grid crop plus gap, slot and name of any choice. The height comes from the recipe with
     * the most needs.
     */
    private void layOutPanel(int top) {
        int width = 0;
        int needs = 0;
        for (RecipeView.Recipe recipe : recipes) {
            width = Math.max(width, font.width(recipe.result().getHoverName()));
            for (RecipeView.Need need : recipe.needs()) {
                needs = Math.max(needs, recipe.needs().size());
                for (ItemStack choice : need.choices()) {
                    width = Math.max(width, CRAFT_SPAN_X + NEED_GAP + SLOT + font.width(choice.getHoverName()));
                }
            }
        }
        width = PAD + width + PAD;

        // Here width is the local panel width and this.width is the screen's. The panel is centred
        // but never starts left of MARGIN.
        panelX = Math.max(MARGIN, (this.width - width) / 2);
        panelY = top;
        // The grid and the needs column sit side by side, so the taller one wins: 4 needs give 72
        // over 54, for 7 + 12 + 72 + 7 = 98.
        int height = PAD + TITLE_ROW + Math.max(CRAFT_SPAN_Y, needs * NEED_ROW) + PAD;
        bodyPanel(panelX, panelY, width, height);
    }

    @Override
    public void tick() {
        ticks++;
    }

    /**
     * Closing hands control to the callback given at construction.
     */
    @Override
    public void onClose() {
        back.run();
    }

    @Override
    protected void draw(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        super.draw(canvas, mouseX, mouseY, partialTick);
        if (recipes.isEmpty()) {
            return;
        }

        // selected is in range here: init clamps it, and each Icon only writes its own valid
        // index.
        RecipeView.Recipe recipe = recipes.get(selected);
        canvas.text(font, recipe.result().getHoverName().getVisualOrderText(),
                panelX + PAD, panelY + PAD, INK, false);

        int grid = panelY + PAD + TITLE_ROW;
        int left = panelX + PAD;

        // The crafting-table container texture, cropped to the grid and arrow so the rest of the
        // texture -- the player's inventory, etc. -- is never drawn.
        canvas.texture(CRAFTING_TABLE, left, grid, CRAFT_U, CRAFT_V,
                CRAFT_SPAN_X, CRAFT_SPAN_Y, TEXTURE, TEXTURE);

        // Cells are read row-major as y * 3 + x, so this expects nine entries. The +1 puts each
        // 16-pixel item inside its 18-pixel slot frame.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                ItemStack stack = shown(recipe.cells().get(y * 3 + x));
                item(canvas, stack, left + 1 + x * SLOT, grid + 1 + y * SLOT, mouseX, mouseY, null);
            }
        }
        item(canvas, recipe.result(), left + RESULT_X, grid + RESULT_Y, mouseX, mouseY, null);

        // The needs column starts NEED_GAP right of the grid crop and steps down NEED_ROW per
        // need.
        int lineX = left + CRAFT_SPAN_X + NEED_GAP;
        int lineY = grid;
        for (RecipeView.Need need : recipe.needs()) {
            ItemStack stack = shown(need.choices());
            // Counts above one are drawn as a stack size on the item.
            item(canvas, stack, lineX, lineY + 1, mouseX, mouseY,
                    need.count() > 1 ? String.valueOf(need.count()) : null);
            // The name comes from the same cycled stack as the icon, so label and item change
            // together.
            canvas.text(font, stack.getHoverName().getVisualOrderText(),
                    lineX + SLOT + 2, lineY + 5, INK, false);
            lineY += NEED_ROW;
        }
    }

    /** One item slot; the tooltip appears on hover, same as a container screen. */
    private void item(Canvas canvas, ItemStack stack, int x, int y, int mouseX, int mouseY,
                      @Nullable String count) {
        // Empty cells draw nothing and get no tooltip.
        if (stack.isEmpty()) {
            return;
        }
        canvas.item(stack, x, y);
        if (count != null) {
            canvas.itemDecorations(font, stack, x, y, count);
        }
        // The hover test covers the 16-pixel item, not the 18-pixel slot.
        if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
            canvas.itemTooltip(font, stack, mouseX, mouseY);
        }
    }

    private ItemStack shown(List<ItemStack> choices) {
        // ticks / CYCLE_TICKS counts elapsed periods, and the modulo wraps them over the choices.
        // With ticks 95 and 3 choices, 95 / 30 = 3 and 3 % 3 = 0 gives the first choice. No
        // choices yields EMPTY, which item skips.
        return choices.isEmpty() ? ItemStack.EMPTY : choices.get(ticks / CYCLE_TICKS % choices.size());
    }

    /**
     * A square button that shows one recipe's result. Both a press and keyboard focus select it,
     * so moving focus across the icons previews each recipe.
     */
    private final class Icon extends PushButton {

        private final int index;

        Icon(int x, int y, int index) {
            super(x, y, ICON, ICON, recipes.get(index).result().getHoverName());
            this.index = index;
            // The icon draws only the item, so the tooltip carries the result's name.
            setTooltip(getMessage());
        }

        @Override
        protected void onPress(boolean reverse) {
            selected = index;
        }

        @Override
        public void setFocused(boolean focused, @Nullable FocusMove via) {
            super.setFocused(focused, via);
            if (focused) {
                selected = index;
            }
        }

        @Override
        protected void renderContents(Canvas canvas) {
            // Highlighted while its recipe is selected, rather than on hover or focus as a plain
            // PushButton would be.
            renderSprite(canvas, selected == index);
            // The +3 offset centres the 16-pixel item in the 22-pixel icon.
            canvas.item(recipes.get(index).result(), x() + 3, y() + 3);
        }
    }
}
