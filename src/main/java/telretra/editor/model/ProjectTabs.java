package telretra.editor.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import telretra.common.terminal.FileOperations;

/**
 * The open files of a terminal's project, one tab each, the entry file first: which one shows,
 * which hold unsaved edits, and which the disk changed under unsaved edits.
 */
public final class ProjectTabs {

    private static final String MAIN = "main.c";
    private static final String ADDED_KEY = "ui.telretra.editor.file.added";
    private static final String RELOADED_KEY = "ui.telretra.editor.file.reloaded";
    private static final String EXTERNAL_KEY = "ui.telretra.editor.file.external";
    private static final String REMOVED_KEY = "ui.telretra.editor.file.removed";

    private final BiFunction<String, String, EditorModel> factory;
    /**
     * false sorts before true, so main.c comes first and the rest follow by name. paths, cycle and
     * firstKey all follow this order.
     */
    private final TreeMap<String, EditorModel> models =
            new TreeMap<>(Comparator.comparing((String path) -> !path.equals(MAIN)).thenComparing(path -> path));
    private final Set<String> external = new HashSet<>();
    private final Set<String> pendingBackup = new HashSet<>();
    private final Set<String> deleting = new HashSet<>();
    private String current;
    private Runnable onLockedSummary = () -> { };
    private Consumer<String> onDocLink = docKey -> { };

    /** @param factory makes a file's model from its path and text */
    public ProjectTabs(String path, Map<String, String> files, BiFunction<String, String, EditorModel> factory) {
        this.factory = factory;
        // A path missing from the files gets an empty tab, so current always names an open tab.
        files.forEach(this::open);
        if (!models.containsKey(path)) {
            open(path, "");
        }
        this.current = path;
    }

    private EditorModel open(String path, String text) {
        EditorModel model = factory.apply(path, text);
        // New tabs take the callbacks set so far, and the setters update open tabs, so every tab
        // gets the latest callback whichever comes first.
        model.setOnLockedSummary(onLockedSummary);
        model.setOnDocLink(onDocLink);
        models.put(path, model);
        return model;
    }

    public void setOnLockedSummary(Runnable onLockedSummary) {
        this.onLockedSummary = onLockedSummary;
        models.values().forEach(model -> model.setOnLockedSummary(onLockedSummary));
    }

    public void setOnDocLink(Consumer<String> onDocLink) {
        this.onDocLink = onDocLink;
        models.values().forEach(model -> model.setOnDocLink(onDocLink));
    }

    public EditorModel current() {
        return models.get(current);
    }

    public String currentPath() {
        return current;
    }

    public List<String> paths() {
        return List.copyOf(models.keySet());
    }

    public Optional<EditorModel> model(String path) {
        return Optional.ofNullable(models.get(path));
    }

    /** Shows the tab; true when the path is open, whether or not it showed already. */
    public boolean activate(String path) {
        if (!models.containsKey(path)) {
            return false;
        }
        current = path;
        return true;
    }

    /** Shows the tab {@code step} places on, going round. */
    public void cycle(int step) {
        List<String> paths = paths();
        // floorMod wraps negative steps: with three tabs, index 0 and step -1 give index 2.
        current = paths.get(Math.floorMod(paths.indexOf(current) + step, paths.size()));
    }

    /** Every file's text, a copy another thread may read. */
    public Map<String, String> snapshot() {
        Map<String, String> texts = new LinkedHashMap<>();
        // The texts are read now, on the calling thread; later edits do not reach the returned
        // map.
        models.forEach((path, model) -> texts.put(path, model.text()));
        return Map.copyOf(texts);
    }

    /** The files with unsaved edits, a copy: saving one does not change it. */
    public List<String> dirtyPaths() {
        List<String> dirty = new ArrayList<>();
        models.forEach((path, model) -> {
            if (model.isDirty()) {
                dirty.add(path);
            }
        });
        return dirty;
    }

    public void markSaved(String path) {
        model(path).ifPresent(EditorModel::markSaved);
        // pendingBackup is left for takePendingExternal to consume.
        external.remove(path);
    }

    /** Whether the disk changed the file while it held unsaved edits. */
    public boolean isExternal(String path) {
        return external.contains(path);
    }

    /** Whether the disk's copy wants backing up before the next save; asked once. */
    public boolean takePendingExternal(String path) {
        // True only on the first ask after the disk changed a dirty file.
        return pendingBackup.remove(path);
    }

    /**
     * The disk's text of a file: a new file gets a tab, a clean one takes the text, and one with
     * unsaved edits keeps them and is marked. The status key to show, taking the path.
     */
    public Optional<String> fileChanged(String path, String text) {
        EditorModel model = models.get(path);
        if (model == null) {
            open(path, text);
            return Optional.of(ADDED_KEY);
        }
        // The disk matches the edits, so the file counts as saved and nothing is shown.
        if (model.text().equals(text)) {
            model.markSaved();
            return Optional.empty();
        }
        // A file with no unsaved edits takes the disk's text.
        if (!model.isDirty()) {
            model.adopt(text);
            return Optional.of(RELOADED_KEY);
        }
        // Unsaved edits win. The file is marked, and the disk's copy is owed a backup.
        external.add(path);
        pendingBackup.add(path);
        return Optional.of(EXTERNAL_KEY);
    }

    /** Closes a removed file's tab; the status key to show, none after the player's own delete. */
    public Optional<String> fileRemoved(String path) {
        // Taken even when no tab closes, so a stale confirmation cannot silence a later removal.
        boolean own = deleting.remove(path);
        // The last tab never closes, so current always has a model.
        if (!models.containsKey(path) || models.size() == 1) {
            return Optional.empty();
        }
        models.remove(path);
        external.remove(path);
        pendingBackup.remove(path);
        if (current.equals(path)) {
            // The shown tab went away, so the first in order shows: main.c when it is open.
            current = models.firstKey();
        }
        return own ? Optional.empty() : Optional.of(REMOVED_KEY);
    }

    /** Why the server would refuse the operation, as a key; {@code to} is a rename's new name. */
    public Optional<String> refuse(FileOp op, String path, String to) {
        // Checked against the tabs that are open now.
        Set<String> existing = models.keySet();
        return (switch (op) {
            case CREATE -> FileOperations.refuseCreate(existing, path);
            case RENAME -> FileOperations.refuseRename(existing, path, to);
            case DELETE -> FileOperations.refuseDelete(existing, path);
        }).map(FileOperations.Refusal::key);
    }

    /** The player confirmed deleting the file, so its removal needs no notice. */
    public void confirmDelete(String path) {
        deleting.add(path);
    }
}
