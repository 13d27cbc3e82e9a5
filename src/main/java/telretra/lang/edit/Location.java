package telretra.lang.edit;

/**
 * A range in one file of the workspace, or in a bundled header.
 *
 * @param path  the file's path, as the source manager knows it
 * @param range where in that file
 */
public record Location(String path, Range range) {
}
