/*
 * Tests chapter profiles: which features, headers and library functions each allows and what
 * unlock reason is given for one it refuses. They also check how a profile built by extending
 * another inherits both grants and exclusions, and that the unlock reasons agree with each
 * feature's stage and with the API function list.
 */
package telretra.lang.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import telretra.lang.api.ApiFunctions;

class ProfilesTest {

    @Test
    void aChapterRefusesWhatALaterChapterUnlocksAndNamesWhere() {
        // ACT1 holds eight chapter profiles and ACT2 nine.
        assertEquals(8, Profiles.ACT1.size());
        assertEquals(9, Profiles.ACT2.size());
        var ch3 = Profiles.ACT1_CH3;
        assertEquals("act1.ch3", ch3.id());
        assertTrue(ch3.allows(LanguageFeature.IF_STATEMENT));
        assertFalse(ch3.allows(LanguageFeature.FOR_STATEMENT));
        // A chapter unlock reason is chapter: followed by the id of the profile that allows the
        // feature, so ACT1_CH4 must allow it, as the next line checks.
        assertEquals(Optional.of("chapter:act1.ch4"), ch3.unlockOf(LanguageFeature.FOR_STATEMENT));
        assertTrue(Profiles.ACT1_CH4.allows(LanguageFeature.FOR_STATEMENT));
        assertFalse(ch3.allowsHeader("string.h"));
        // headerUnlocks maps a header name to a reason in the same chapter form.
        assertEquals("chapter:act1.ch7", ch3.headerUnlocks().get("string.h"));
        assertFalse(Profiles.ACT1_CH8.allowsFunction("bot_position"));
        assertEquals(Optional.of("chapter:act2.ch1"), Profiles.ACT1_CH8.functionUnlockOf("bot_position"));
        // a library function no chapter lists stays locked to the last chapter
        assertFalse(Profiles.ACT2_CH9.allowsFunction("malloc"));
        // byId finds both chapter profiles and the sandbox.
        assertEquals(Optional.of(Profiles.ACT2_CH5), Profiles.byId("act2.ch5"));
        assertEquals(Optional.of(Profiles.SANDBOX), Profiles.byId(Profiles.SANDBOX.id()));
    }

    @Test
    void anExtendingProfileKeepsWhatItsParentGrants() {
        var last = Profiles.ACT2_CH9;
        assertTrue(last.allows(LanguageFeature.FUNCTION_DEFINITION));
        assertTrue(last.allowsHeader("stdio.h"));
        assertTrue(last.allowsFunction("printf"));
        assertTrue(last.allowsFunction("bot_dig"));
        // alternative gives a feature for ARRAY_1D in ACT2_CH9 but none in ACT1_CH3.
        assertEquals(Optional.of(LanguageFeature.VARIABLE_DECLARATION), last.alternative(LanguageFeature.ARRAY_1D));
        assertEquals(Optional.empty(), Profiles.ACT1_CH3.alternative(LanguageFeature.ARRAY_1D));
        // an exclusion withdraws a granted function, names its owner and is inherited in turn
        var bound = LanguageProfile.extending("act2.ch9@builder", last)
                .excludeFunction("bot_dig", "model:telretra:miner").build();
        // The child grants bot_dig again, but the exclusion inherited from bound still refuses it,
        // and the reason becomes the exclusion's owner rather than a chapter.
        var child = LanguageProfile.extending("child", bound).function("bot_dig").build();
        for (var profile : List.of(bound, child)) {
            assertFalse(profile.allowsFunction("bot_dig"));
            assertEquals(Optional.of("model:telretra:miner"), profile.functionUnlockOf("bot_dig"));
            assertTrue(profile.allowsFunction("bot_place"));
        }
        // Building the derived profiles leaves ACT2_CH9 itself unchanged.
        assertTrue(last.allowsFunction("bot_dig"));
    }

    @Test
    void everythingAllowsEveryFeatureHeaderAndFunction() {
        var sandbox = LanguageProfile.everything();
        for (var feature : LanguageFeature.values()) {
            assertTrue(sandbox.allows(feature), feature.name());
        }
        // With an unrestricted library, everything() allows malloc, which even ACT2_CH9 refuses.
        assertTrue(sandbox.hasUnrestrictedLibrary());
        assertTrue(sandbox.allowsHeader("stdlib.h"));
        assertTrue(sandbox.allowsFunction("malloc"));
        ApiFunctions.ALL.forEach(function -> assertTrue(sandbox.allowsFunction(function.name())));
        assertTrue(Profiles.byId("act1.ch1").isPresent());
        // The sandbox is reachable through byId but is not one of the ACT2 chapters.
        assertFalse(Profiles.ACT2.stream().anyMatch(profile -> profile.id().equals(sandbox.id())));
    }

    @Test
    void unlocksAgreeWithStagesAndTheApiList() {
        var last = Profiles.ACT2_CH9;
        for (var feature : LanguageFeature.values()) {
            assertEquals(Optional.of(feature), LanguageFeature.byId(feature.id()));
            // ACT2_CH9 must report an unlock reason for every feature, including ones it allows.
            String unlock = last.unlockOf(feature).orElseThrow();
            // every feature a chapter teaches is staged in that chapter's act
            assertTrue(unlock.startsWith("chapter:act" + feature.stage().number() + ".")
                    || unlock.equals("act:" + feature.stage().number()), feature + " " + unlock);
        }
        assertEquals(Optional.empty(), LanguageFeature.byId("c-goto-typo"));
        for (var function : ApiFunctions.ALL) {
            // Each API function's own unlock value must equal what the last chapter reports for
            // its name.
            assertEquals(Optional.of(function.unlock()), last.functionUnlockOf(function.name()), function.name());
        }
    }
}
