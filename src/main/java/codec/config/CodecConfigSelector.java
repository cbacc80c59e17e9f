package codec.config;

import android.util.Range;
import android.util.Size;

import androidx.camera.core.impl.EncoderProfilesProxy;

import androidx.camera.video.internal.config.VideoConfigUtil;

/**
 * Methods to determine or validate codec configuration values.
 */
public abstract class CodecConfigSelector {

    /**
     * Returns a copy of the video profile with the given size and a bitrate scaled to match it.
     */
    public static EncoderProfilesProxy.VideoProfileProxy adjustForSize(EncoderProfilesProxy.VideoProfileProxy config, Size videoSize, Range<Integer> supportedBitrates) {
        // Only the width and height pairs differ between source and target; bit depth and frame
        // rate are passed for both.
        int correctLevel = VideoConfigUtil.scaleAndClampBitrate(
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
        EncoderProfilesProxy.VideoProfileProxy adjusted =
                EncoderProfilesProxy.VideoProfileProxy.create(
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
    public static EncoderProfilesProxy.VideoProfileProxy getFirstConfig(EncoderProfilesProxy config) {
        // Null for a missing set and for a set with no video profiles; otherwise list order
        // decides which profile is first.
        if (config == null || config.getVideoProfiles().isEmpty()) {
            return null;
        }
        return config.getVideoProfiles().get(0);
    }
}
