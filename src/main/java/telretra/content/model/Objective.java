package telretra.content.model;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import telretra.content.ContentId;

/** One goal of a mission or a quest run. */
public sealed interface Objective {

    /** How an objective shows in the world. */
    record Display(boolean hologram, Marker marker) {

        /**
         * Neither a hologram nor a marker is shown.
         */
        public static final Display NONE = new Display(false, Marker.NONE);

        /** How its region is highlighted. */
        public enum Marker {
            NONE,
            OUTLINE
        }
    }

    /** The region's blocks match the target pattern placed at the region's minimum, air included. */
    record RegionMatches(String region, ContentId target, Display display) implements Objective {}

    /** A bot stands in the region. */
    record EntityPresent(String region, Display display) implements Objective {}

    /** The containers in the region hold at least these items. */
    record ChestContains(String region, Map<ContentId, Integer> items, Display display) implements Objective {

        /**
         * Copied so the required items cannot change after the objective is built.
         */
        public ChestContains {
            items = Map.copyOf(items);
        }
    }

    /** A bot holds at least these items. */
    record InventoryContains(Map<ContentId, Integer> items) implements Objective {

        /**
         * Copied so the required items cannot change after the objective is built.
         */
        public InventoryContains {
            items = Map.copyOf(items);
        }
    }

    /** The program's function returns the expected value for every case. */
    record FunctionTests(String function, List<FunctionTestCase> visible, List<FunctionTestCase> hidden)
            implements Objective {

        /**
         * Copied so the cases cannot change after the objective is built.
         */
        public FunctionTests {
            visible = List.copyOf(visible);
            hidden = List.copyOf(hidden);
        }
    }

    /** The run uses no more cycles than this. */
    record MaxCycles(long cycles) implements Objective {}

    /** One call of a function test: its arguments and its result, as C integer text. */
    record FunctionTestCase(List<String> arguments, String expected) {

        /**
         * Copied so the arguments cannot change after the case is built.
         */
        public FunctionTestCase {
            arguments = List.copyOf(arguments);
        }

        /**
         * The number a C integer constant stands for: decimal, {@code 0x} hex, {@code 0b} binary
         * or {@code 0} octal, with an optional sign; empty for any other text.
         */
        public static Optional<Long> value(String text) {
            String digits = text.strip();
            // The sign is read before the prefix, so "-0x1F" gives -31.
            boolean negative = digits.startsWith("-");
            if (negative || digits.startsWith("+")) {
                digits = digits.substring(1);
            }
            int radix = 10;
            String lower = digits.toLowerCase(Locale.ROOT);
            // Prefixes are matched case-insensitively, so "0X1f" is hex too.
            if (lower.startsWith("0x") || lower.startsWith("0b")) {
                radix = lower.charAt(1) == 'x' ? 16 : 2;
                digits = digits.substring(2);
            } else if (digits.length() > 1 && digits.startsWith("0")) {
                radix = 8;
                digits = digits.substring(1);
            }
            // Rejects a bare prefix such as "0x", and a second sign such as "--5" or "0x-5", which
            // parseLong would otherwise accept.
            if (digits.isEmpty() || digits.charAt(0) == '-' || digits.charAt(0) == '+') {
                return Optional.empty();
            }
            try {
                // The sign is put back before parsing, so "-0x8000000000000000" reaches
                // Long.MIN_VALUE. Values out of long range and digits invalid for the radix, such
                // as "09", give empty.
                return Optional.of(Long.parseLong((negative ? "-" : "") + digits, radix));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        }
    }
}
