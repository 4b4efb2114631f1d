/*
 * Checks three static helpers of StopMotionEncoder in isolation. These are the output size for
 * each ratio label, the YUV color format chosen from a codec's list, and how a bitmap becomes YUV
 * bytes. Native graphics mode makes the bitmaps hold real pixels, and a one-codec Robolectric
 * codec list supplies the capabilities.
 */
package com.qualerix.cameracompanion;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StopMotionEncoderTest {
    @Test
    public void outputSizeKnowsFiveRatiosAndFallsBackToLandscape() {
        assertArrayEquals(new int[] {720, 1280}, StopMotionEncoder.outputSize("9:16"));
        assertArrayEquals(new int[] {720, 960}, StopMotionEncoder.outputSize("3:4"));
        assertArrayEquals(new int[] {720, 720}, StopMotionEncoder.outputSize("1:1"));
        assertArrayEquals(new int[] {960, 720}, StopMotionEncoder.outputSize("4:3"));
        assertArrayEquals(new int[] {1280, 720}, StopMotionEncoder.outputSize("16:9"));
        assertArrayEquals(new int[] {1280, 720}, StopMotionEncoder.outputSize(null));
    }

    @Test
    public void chooseColorFormatPrefersPlanarThenSemiPlanar() throws Exception {
        assertEquals(COLOR_FormatYUV420Planar, colorFormatOf(COLOR_FormatYUV420SemiPlanar, COLOR_FormatYUV420Planar));
        assertEquals(COLOR_FormatYUV420SemiPlanar, colorFormatOf(COLOR_FormatYUV420Flexible, COLOR_FormatYUV420SemiPlanar));
        assertEquals(COLOR_FormatYUV420Flexible, colorFormatOf(COLOR_FormatYUV420Flexible));
    }

    // Robolectric's MediaCodec finds its info as the list's first codec, so the list holds one.
    private static int colorFormatOf(int... formats) throws Exception {
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 720))
                        .setIsEncoder(true).setColorFormats(formats).build())
                .build());
        // Created by the registered name and released in finally even when chooseColorFormat
        // throws.
        MediaCodec codec = MediaCodec.createByCodecName("encoder");
        try {
            return StopMotionEncoder.chooseColorFormat(codec);
        } finally {
            codec.release();
        }
    }

    @Test
    public void toYuvSeparatesOrInterleavesChroma() {
        // A 4x2 bitmap with the left 2x2 block red and the right block green. With 4:2:0
        // subsampling each 2x2 block yields one U and one V, so two chroma pairs follow the eight
        // luma bytes.
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int y = 0; y < 2; y++) for (int x = 2; x < 4; x++) bitmap.setPixel(x, y, Color.GREEN);
        byte[] planar = StopMotionEncoder.toYuv(bitmap, COLOR_FormatYUV420Planar);
        byte[] semiPlanar = StopMotionEncoder.toYuv(bitmap, COLOR_FormatYUV420SemiPlanar);
        // Luma runs row by row, red 82 and green 144; values above 127 need the byte cast.
        byte[] luma = {82, 82, (byte) 144, (byte) 144, 82, 82, (byte) 144, (byte) 144};
        // Red gives U 90 and V 240, green U 54 and V 34.
        assertArrayEquals(concat(luma, 90, 54, 240, 34), planar);
        // Planar stores all U then all V, giving 90, 54, 240, 34. Semi-planar interleaves each
        // block's U and V, giving 90, 240, 54, 34.
        assertArrayEquals(concat(luma, 90, 240, 54, 34), semiPlanar);
    }

    private static byte[] concat(byte[] luma, int... chroma) {
        // Copies the luma bytes, then appends each chroma value narrowed to a byte, so 240 is
        // stored as -16.
        byte[] all = new byte[luma.length + chroma.length];
        System.arraycopy(luma, 0, all, 0, luma.length);
        for (int i = 0; i < chroma.length; i++) all[luma.length + i] = (byte) chroma[i];
        return all;
    }
}
