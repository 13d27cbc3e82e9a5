package telretra.editor.screen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.editor.model.EditorModel;
import telretra.lang.edit.CompletionList;
import telretra.lang.edit.EditingService;
import telretra.lang.edit.Hover;
import telretra.lang.edit.Location;
import telretra.lang.edit.Position;
import telretra.lang.edit.Range;
import telretra.lang.edit.SignatureHelp;
import telretra.lang.profile.LanguageProfile;

/**
 * The editing services over a terminal's project, for the editor's files. A changed file is only
 * stored; it is analysed again when a request needs it.
 */
public final class WorkspaceCompletions implements EditorModel.CompletionProvider {

    private final EditingService service;

    /** @param path the file the editor opens on, part of the project even before it has text */
    public WorkspaceCompletions(String path, Map<String, String> files, LanguageProfile profile) {
        // The map is copied, so putIfAbsent never changes the caller's map.
        Map<String, String> project = new HashMap<>(files);
        // putIfAbsent keeps any text the project already has for the path.
        project.putIfAbsent(path, "");
        this.service = new EditingService(project, profile);
    }

    @Override
    public EditorModel.FileServices forFile(String path) {
        // Each call returns a new view bound to this path. Every request sends the current text
        // along with it, and all views share one service.
        return new EditorModel.FileServices() {
            @Override
            public CompletionList complete(String text, Position at) {
                return service.complete(path, text, at);
            }

            @Override
            public Optional<Hover> hover(String text, Position at) {
                return service.hover(path, text, at);
            }

            @Override
            public Optional<Location> definition(String text, Position at) {
                return service.definition(path, text, at);
            }

            @Override
            public Optional<SignatureHelp> signatureHelp(String text, Position at) {
                return service.signatureHelp(path, text, at);
            }

            @Override
            public List<Range> foldingRanges(String text) {
                return service.foldingRanges(path, text);
            }
        };
    }

    @Override
    public void fileChanged(String path, String text) {
        service.fileChanged(path, text);
    }

    @Override
    public void fileRemoved(String path) {
        service.fileRemoved(path);
    }
}
