package telretra.lang.parse;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import telretra.lang.types.DataLayout;

/// The names the parser knows to be typedef names, by block scope.
///
/// C's grammar depends on it: `T * x;` declares `x` when `T` names a type and multiplies
/// otherwise. Every scope maps a name to whether it is a typedef; an ordinary declaration in an
/// inner scope hides an outer typedef of the same name.
public final class TypedefScope {
  /// The scopes, innermost first; each maps a declared name to `true` for a typedef.
  private final Deque<Map<String, Boolean>> scopes = new ArrayDeque<>();

  /// Creates the file scope, which knows the built-in typedef names.
  public TypedefScope() {
    push();
    // The built-in name must parse as a type at file scope before any declaration.
    declare(DataLayout.MAX_ALIGN_TYPEDEF, true);
  }

  /// Opens an inner scope.
  public void push() {
    scopes.push(new HashMap<>());
  }

  /// Closes the innermost scope; the file scope stays open.
  public void pop() {
    // Keeping the file scope open means `declare` always finds a map; `element()` would throw on
    // an empty deque.
    if (scopes.size() > 1) {
      scopes.pop();
    }
  }

  /// Declares `name` in the innermost scope.
  ///
  /// @param name the declared name
  /// @param typedef `true` for a typedef name, `false` for an ordinary identifier
  void declare(String name, boolean typedef) {
    scopes.element().put(name, typedef);
  }

  /// Returns whether `name` denotes a type where it is used.
  ///
  /// @param name the identifier
  /// @return `true` when the innermost declaration of `name` is a typedef
  boolean isTypedef(String name) {
    // `push` adds at the head, so iteration runs from the innermost scope out.
    for (Map<String, Boolean> scope : scopes) {
      var typedef = scope.get(name);
      if (typedef != null) {
        // A `false` entry ends the search too: an inner `int T;` hides an outer `typedef ... T`,
        // and `T * x` then multiplies.
        return typedef;
      }
    }
    return false;
  }
}
