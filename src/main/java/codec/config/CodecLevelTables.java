package codec.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import androidx.camera.core.impl.EncoderProfilesProxy;

import androidx.camera.core.DynamicRange;

import androidx.core.util.Preconditions;

/**
 * Static lookup tables relating dynamic ranges to video profile values.
 */
public abstract class CodecLevelTables {

    /**
     * Compatible bit depths, keyed by bit depth.
     */
    public static final Map<Integer, Set<Integer>> profileCompat =
            new HashMap<Integer, Set<Integer>>() { {
                    // Each depth matches only itself; key 0 matches both 8 and 10.
                    put(8, new HashSet<>(Arrays.asList(8)));
                    put(10, new HashSet<>(Arrays.asList(10)));
                    put(0, new HashSet<>(Arrays.asList(8, 10)));
                }
            };
    /**
     * Compatible HDR formats, keyed by encoding.
     */
    public static final Map<Integer, Set<Integer>> levelCompat =
            new HashMap<Integer, Set<Integer>>() { {
                    // Encoding 0 accepts HDR formats 0 to 4 and encoding 2 accepts 1 to 4; every
                    // other key accepts exactly one format.
                    put(0, new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)));
                    put(1, new HashSet<>(Arrays.asList(0)));
                    put(2, new HashSet<>(Arrays.asList(1, 2, 3, 4)));
                    put(3, new HashSet<>(Arrays.asList(1)));
                    put(4, new HashSet<>(Arrays.asList(2)));
                    put(5, new HashSet<>(Arrays.asList(3)));
                    put(6, new HashSet<>(Arrays.asList(4)));
        }
    };

    /**
     * Bit depth values, keyed by bit depth.
     */
    public static final Map<Integer, Integer> profileValues = new HashMap(){{
        put(8, 8);
        put(10, 10);
    }};

    /**
     * Encodings, keyed by HDR format.
     */
    public static final Map<Integer, Integer> levelValues = new HashMap() {{
            // Example: HDR format 2 maps to encoding 4. There is no key for encodings 0 or 2.
            put(0, 1);
            put(1, 3);
            put(2, 4);
            put(3, 5);
            put(4, 6);
        }
    };

    /**
     * Codec profile values per mime type, keyed by dynamic range.
     */
    private static final Map<String, Map<DynamicRange, Integer>> mimeLevelTable = new HashMap() {{
            // The same numbers as av1Levels; vp9Levels differs for HLG (4) and HDR10+ (16384).
            Map<DynamicRange, Integer> hevcLevels = new HashMap() { {
                    put(DynamicRange.SDR, 1);
                    put(DynamicRange.HLG_10_BIT, 2);
                    put(DynamicRange.HDR10_10_BIT, 4096);
                    put(DynamicRange.HDR10_PLUS_10_BIT, 8192);
                }
            };
            Map<DynamicRange, Integer> av1Levels = new HashMap() { {
                    put(DynamicRange.SDR, 1);
                    put(DynamicRange.HLG_10_BIT, 2);
                    put(DynamicRange.HDR10_10_BIT, 4096);
                    put(DynamicRange.HDR10_PLUS_10_BIT, 8192);
                }
            };
            Map<DynamicRange, Integer> vp9Levels = new HashMap() { {
                    put(DynamicRange.SDR, 1);
                    put(DynamicRange.HLG_10_BIT, 4);
                    put(DynamicRange.HDR10_10_BIT, 4096);
                    put(DynamicRange.HDR10_PLUS_10_BIT, 16384);
                }
            };

            // Only the two Dolby Vision ranges are listed, so SDR or HDR10 with this mime type
            // gives -1 from findLevel.
            Map<DynamicRange, Integer> dv8Levels = new HashMap() { {
                    put(DynamicRange.DOLBY_VISION_10_BIT, 256);
                    put(DynamicRange.DOLBY_VISION_8_BIT, 512);
                }
            };
            put("video/hevc", hevcLevels);
            put("video/av01", av1Levels);
            put("video/x-vnd.on2.vp9", vp9Levels);
            put("video/dolby-vision", dv8Levels);
        }
    };

    /** Returns the codec profile for the mime type and dynamic range, or -1 if none is known. */
    public static int findLevel(String mimeType, DynamicRange profile) {
        // -1 when the mime type is unknown or the range has no entry for it, e.g.
        // ("video/dolby-vision", SDR).
        int lev = -1;
        Map<DynamicRange, Integer> levles = mimeLevelTable.get(mimeType);
        if (levles != null) {
            Integer lvl = levles.get(profile);
            if (lvl != null) {
                lev = lvl.intValue();
            }
        }
        return lev;
    }

    /** Returns the bit depths compatible with the dynamic range's bit depth. */
    public static Set<Integer> getCompatibleProfiles(DynamicRange profile) {
        // An unlisted bit depth gives an empty set. A listed one gives the set stored in the
        // table, so a change made through the result changes the table.
        Set<Integer> profileLevels = profileCompat.get(profile.getBitDepth());
        if (profileLevels == null) {
            profileLevels = Collections.<Integer>emptySet();
        }
        return profileLevels;
    }

    /** Returns the HDR formats compatible with the dynamic range's encoding. */
    public static Set<Integer> getCompatibleLevels(DynamicRange level) {
        // An unlisted encoding gives an empty set; otherwise the returned set is the table's own.
        Set<Integer> levels = levelCompat.get(level.getEncoding());
        if (levels == null) {
            levels = Collections.<Integer>emptySet();
        }
        return levels;
    }

    private static boolean isProfileCompatible(int profile, DynamicRange config) {
        Set<Integer> profileLevels = profileCompat.get(config.getBitDepth());
        // False, not an exception, when the range's bit depth has no entry.
        return profileLevels != null && profileLevels.contains(profile);
    }

    private static boolean isLevelCompatible(int level, DynamicRange config) {
        Set<Integer> levels = levelCompat.get(config.getEncoding());
        return levels != null && levels.contains(level);
    }

    /** Returns whether the video profile's bit depth and HDR format fit the dynamic range. */
    public static boolean isSupported(EncoderProfilesProxy.VideoProfileProxy settings, DynamicRange config) {
        // Both checks must pass. Example: a 10-bit profile fits a range with bit depth 0, because
        // key 0 allows 8 and 10.
        return isProfileCompatible(settings.getBitDepth(), config)
                && isLevelCompatible(settings.getHdrFormat(), config);
    }

    /** Returns the value mapped to the given key in profileValues; the key must be present. */
    public static int getLegacyProfile(int profile) {
        // Fails for any key but 8 or 10.
        Preconditions.checkArgument(profileValues.containsKey(profile));
        Integer value = profileValues.get(profile);
        Objects.requireNonNull(value);
        return value;
    }

    /** Returns the value mapped to the given key in levelValues; the key must be present. */
    public static int getLegacyLevel(int level) {
        // Fails unless the key is 0 to 4. Example: 3 returns 5.
        Preconditions.checkArgument(levelValues.containsKey(level));
        Integer value = levelValues.get(level);
        Objects.requireNonNull(value);
        return value;
    }

}
