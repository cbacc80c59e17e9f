package codec.config;

import android.util.Range;
import android.util.Size;

import encoder.EncoderProfileSet;

import video.BitrateScaler;

/**
 * Methods to determine or validate codec configuration values.
 */
public abstract class CodecConfigSelector {

    /**
     * Returns a copy of the video profile with the given size and a bitrate scaled to match it.
     */
    public static EncoderProfileSet.VideoSpec adjustForSize(EncoderProfileSet.VideoSpec config, Size videoSize, Range<Integer> supportedBitrates) {
        // Only the width and height pairs differ between source and target; bit depth and frame
        // rate are passed for both.
        int correctLevel = BitrateScaler.scaleAndClamp(
                config.getBitrate(),
                config.getBitDepth(),
                config.getBitDepth(),
                config.getFrameRate(),
                config.getFrameRate(),
                videoSize.getWidth(),
                config.getWidth(),
                videoSize.getHeight(),
                config.getHeight(),
                supportedBitrates);

        // Builds a new profile from the scaled value and videoSize's dimensions, keeping every
        // other field from config.
        EncoderProfileSet.VideoSpec adjusted =
                EncoderProfileSet.VideoSpec.create(
                        config.getCodec(),
                        config.getMediaType(),
                        correctLevel,
                        config.getFrameRate(),
                        videoSize.getWidth(),
                        videoSize.getHeight(),
                        config.getProfile(),
                        config.getBitDepth(),
                        config.getChromaSubsampling(),
                        config.getHdrFormat());
        return adjusted;
    }

    /** Returns the first video profile, or null if there is none. */
    public static EncoderProfileSet.VideoSpec getFirstConfig(EncoderProfileSet config) {
        // Null for a missing set and for a set with no video profiles; otherwise list order
        // decides which profile is first.
        if (config == null || config.getVideoSpecs().isEmpty()) {
            return null;
        }
        return config.getVideoSpecs().get(0);
    }
}
