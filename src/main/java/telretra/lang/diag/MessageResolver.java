package telretra.lang.diag;

import java.util.Map;
import java.util.Optional;

import telretra.i18n.MessageKey;

/// The localized texts that diagnostics are rendered with.
public interface MessageResolver {

    /// The message under `key` with its named arguments filled in; empty when there is none.
    Optional<String> format(MessageKey key, Map<String, ?> arguments);
}
