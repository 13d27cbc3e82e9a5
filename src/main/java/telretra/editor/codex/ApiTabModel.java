package telretra.editor.codex;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.edit.LibraryFunction;
import telretra.lang.edit.LibraryIndex;
import telretra.lang.profile.LanguageProfile;

/** The library functions a language profile lets the player call, each ready to insert as a call. */
public final class ApiTabModel {

    /**
     * One function.
     *
     * @param snippet a call statement to insert; {@code $0} marks where the caret goes
     */
    public record Entry(String docKey, String signature, String snippet) {}

    private final List<Entry> unlocked;

    private ApiTabModel(List<Entry> unlocked) {
        this.unlocked = List.copyOf(unlocked);
    }

    /** The functions whose header and name the profile allows, header by header. */
    public static ApiTabModel of(LanguageProfile profile, LibraryIndex index) {
        List<Entry> entries = new ArrayList<>();
        for (LibraryFunction function : index.functions()) {
            // Both checks must pass, so an allowed name under a disallowed header stays out.
            if (profile.allowsHeader(function.header()) && profile.allowsFunction(function.name())) {
                entries.add(new Entry(function.docKey(), function.signature(), call(function)));
            }
        }
        return new ApiTabModel(entries);
    }

    /** A call with the caret between the parentheses when the function takes arguments. */
    private static String call(LibraryFunction function) {
        String signature = function.signature();
        int open = signature.indexOf('(');
        int close = signature.lastIndexOf(')');
        // For a signature "int f(int x)" this is "int x". A signature without a '(' followed later
        // by a ')' counts as taking no parameters.
        String parameters = open < 0 || close < open ? "" : signature.substring(open + 1, close).strip();
        // "f()" and "f(void)" give "f();$0", with the caret after the statement. Any other
        // parameter list gives "f($0);", with the caret between the parentheses.
        return function.name() + (parameters.isEmpty() || parameters.equals("void") ? "();$0" : "($0);");
    }

    public List<Entry> unlocked() {
        return unlocked;
    }
}
