package telretra.lang.api;

import java.util.List;

/// One function of the bot API, as declared in `telretra/bot.h` or `telretra/world.h`.
///
/// @param name   the C name, also the name of its syscall
/// @param models the paths of the bot models that have it (`miner`, `builder`, `farmer`); empty
///               when every model has it
/// @param unlock where it unlocks when no profile says otherwise (`chapter:act1.ch1`, `act:2`)
public record ApiFunctionInfo(String name, List<String> models, String unlock) {

    public ApiFunctionInfo {
        // Copied so the record does not change when the caller's list does; a null list or model
        // name throws.
        models = List.copyOf(models);
    }
}
