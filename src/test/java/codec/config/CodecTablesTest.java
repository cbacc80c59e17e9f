package codec.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Range;
import android.util.Size;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.impl.EncoderProfilesProxy.ImmutableEncoderProfilesProxy;
import androidx.camera.core.impl.EncoderProfilesProxy.VideoProfileProxy;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTablesTest {
    // 1080p HEVC, 10 Mbps, 30 fps, 10-bit HDR10 (hdr format 2)
    static final VideoProfileProxy HDR10 = VideoProfileProxy.create(5, "video/hevc", 10_000_000, 30, 1920, 1080, 4096, 10, 0, 2);

    @Test
    public void dynamicRangesMapToCodecProfilesAndBack() {
        assertEquals(4096, CodecLevelTables.findLevel("video/hevc", DynamicRange.HDR10_10_BIT));
        assertEquals(4, CodecLevelTables.findLevel("video/x-vnd.on2.vp9", DynamicRange.HLG_10_BIT));
        assertEquals(-1, CodecLevelTables.findLevel("video/dolby-vision", DynamicRange.SDR));
        assertEquals(-1, CodecLevelTables.findLevel("video/avc", DynamicRange.SDR));

        assertTrue(CodecLevelTables.isSupported(HDR10, DynamicRange.HDR10_10_BIT));
        assertTrue(CodecLevelTables.isSupported(HDR10, DynamicRange.HDR_UNSPECIFIED_10_BIT));
        assertFalse(CodecLevelTables.isSupported(HDR10, DynamicRange.SDR));
        assertFalse(CodecLevelTables.isSupported(HDR10, DynamicRange.HLG_10_BIT));

        assertEquals(5, CodecLevelTables.getLegacyLevel(3));
        assertEquals(10, CodecLevelTables.getLegacyProfile(10));
        assertThrows(IllegalArgumentException.class, () -> CodecLevelTables.getLegacyProfile(12));
    }

    @Test
    public void profileIsResizedWithItsBitrateScaledAndClamped() {
        VideoProfileProxy hd = CodecConfigSelector.adjustForSize(HDR10, new Size(1280, 720), new Range<>(1, 100_000_000));
        assertEquals(1280, hd.getWidth());
        assertEquals(720, hd.getHeight());
        assertEquals(4_444_444, hd.getBitrate(), 1);
        assertEquals(2, hd.getHdrFormat());
        assertEquals(3_000_000, CodecConfigSelector.adjustForSize(HDR10, new Size(1280, 720), new Range<>(1, 3_000_000)).getBitrate());

        assertNull(CodecConfigSelector.getFirstConfig(null));
        assertNull(CodecConfigSelector.getFirstConfig(ImmutableEncoderProfilesProxy.create(10, 2, Collections.emptyList(), Collections.emptyList())));
        assertSame(HDR10, CodecConfigSelector.getFirstConfig(ImmutableEncoderProfilesProxy.create(10, 2, Collections.emptyList(), Arrays.asList(HDR10, hd))));
    }
}
