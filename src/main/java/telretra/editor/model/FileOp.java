package telretra.editor.model;

/** The file operations the editor asks the server for. */
public enum FileOp {
    /**
     * Only a rename also needs a new name; see ProjectTabs.refuse.
     */
    CREATE,
    RENAME,
    DELETE
}
