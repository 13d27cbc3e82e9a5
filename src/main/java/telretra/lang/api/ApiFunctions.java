package telretra.lang.api;

import java.util.List;

import telretra.lang.api.generated.BotApi;

/// The functions of the bot API.
public final class ApiFunctions {

    /// Every bot and world function, in declaration order.
    public static final List<ApiFunctionInfo> ALL = BotApi.ALL;

    /**
     * Holds only the constant and is never instantiated.
     */
    private ApiFunctions() {
    }
}
