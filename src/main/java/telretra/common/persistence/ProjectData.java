package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A project's files, path to text. Saved as exactly two fields, {@code telretra_schema_version}
 * and {@code telretra_files}; a version newer than this build's does not decode, so callers keep
 * it raw.
 */
public record ProjectData(SortedMap<String, String> files) {

    /** The schema version this build writes and reads. */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Encoding always writes SCHEMA_VERSION, whatever version the data was read with. Any saved
     * version up to it, including 0 or below, decodes.
     */
    public static final MapCodec<ProjectData> MAP_CODEC = RecordCodecBuilder.<Versioned>mapCodec(i -> i.group(
            Codec.INT.fieldOf("telretra_schema_version").forGetter(Versioned::version),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("telretra_files").forGetter(Versioned::files))
            .apply(i, Versioned::new))
            .flatXmap(Versioned::project, project -> DataResult.success(new Versioned(SCHEMA_VERSION, project.files())));

    public static final Codec<ProjectData> CODEC = MAP_CODEC.codec();

    /** The decoded pair, before the version is checked. */
    private record Versioned(int version, Map<String, String> files) {
        DataResult<ProjectData> project() {
            // With SCHEMA_VERSION 1, a saved version 2 fails as "schema 2 is newer than 1".
            return version > SCHEMA_VERSION
                    ? DataResult.error(() -> "schema " + version + " is newer than " + SCHEMA_VERSION)
                    : DataResult.success(ProjectData.of(files));
        }
    }

    public ProjectData {
        // The files are copied into a fresh TreeMap, so later changes to the caller's map do not
        // show. Paths sort in String order, and a null path throws.
        files = Collections.unmodifiableSortedMap(new TreeMap<>(files));
    }

    public static ProjectData of(Map<String, String> files) {
        return new ProjectData(new TreeMap<>(files));
    }

    /** The files, in path order; a copy the caller may change. */
    @Override
    public SortedMap<String, String> files() {
        // Each call returns a new copy, so edits to it never reach the record.
        return new TreeMap<>(files);
    }
}
