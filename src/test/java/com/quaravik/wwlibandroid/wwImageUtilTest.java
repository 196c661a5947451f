/*
 * Checks the round trip between a PNG and wwImageUtil's raw pixel record, then JPEG encoding with
 * scaling and its failure cases, and finally wwTextUtil's text rendering. The source bitmap is a
 * 2x1 image, compressed to PNG by png() for each test. The raw record's data is compared with
 * Bitmap's own buffer copy, because EncodeImage reads that same layout back.
 */
package com.quaravik.wwlibandroid;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class wwImageUtilTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // 2x1: red, then blue.
    private final Bitmap source = Bitmap.createBitmap(new int[] { Color.RED, Color.BLUE }, 2, 1, Bitmap.Config.ARGB_8888);

    private byte[] png()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect; the decoded pixels match the
        // source exactly.
        source.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void decodeImageGivesRawPixels()
    {
        wwImageUtil.wwRawImageData raw = wwImageUtil.DecodeImage(png());
        assertEquals(2, raw.width);
        assertEquals(1, raw.height);
        assertEquals(32, raw.bpp);
        // The byte layout of Bitmap's buffer copy, which EncodeImage reads back.
        ByteBuffer pixels = ByteBuffer.allocate(8);
        source.copyPixelsToBuffer(pixels);
        assertArrayEquals(pixels.array(), raw.data);
        // Bytes that do not decode give null rather than an empty record.
        assertNull(wwImageUtil.DecodeImage(new byte[] { 1, 2, 3 }));
    }

    @Test
    public void encodeImageWritesScaledJpeg() throws Exception
    {
        wwImageUtil.wwRawImageData raw = wwImageUtil.DecodeImage(png());
        File jpg = new File(folder.getRoot(), "out.jpg");
        // Scales the 2x1 image up to 8x4.
        assertTrue(wwImageUtil.EncodeImage(raw, 8, 4, jpg.getPath()));
        BitmapFactory.Options opts = new BitmapFactory.Options();
        byte[] jpeg = Files.readAllBytes(jpg.toPath());
        Bitmap bm = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        assertEquals("image/jpeg", opts.outMimeType);
        assertEquals(8, bm.getWidth());
        assertEquals(4, bm.getHeight());
        // Column 0 comes from the red half and column 7 from the blue half. The > 200 bound allows
        // for JPEG loss.
        assertTrue(Color.red(bm.getPixel(0, 2)) > 200 && Color.blue(bm.getPixel(7, 2)) > 200);

        File other = new File(folder.getRoot(), "other.jpg");
        raw.data = new byte[12];
        // Twelve bytes do not match 2 x 1 x 4 = 8, so the encode is refused.
        assertFalse(wwImageUtil.EncodeImage(raw, 8, 4, other.getPath()));
        raw.data = new byte[8];
        raw.bpp = 24;
        // Even with the right 8 bytes, a bpp of 24 is refused.
        assertFalse(wwImageUtil.EncodeImage(raw, 8, 4, other.getPath()));
        // Neither refused encode left a file behind.
        assertFalse(other.exists());
        raw.bpp = 32;
        // A path into a directory that does not exist makes the encode return false.
        assertFalse(wwImageUtil.EncodeImage(raw, 8, 4, folder.getRoot() + "/none/x.jpg"));
    }

    @Test
    public void createTextTextureShrinksToFit()
    {
        int[] pixels = new int[256 * 64];
        // The two calls differ only in one argument, 256 here and 60 below. The returned int must
        // be positive, and smaller for the narrower call.
        int full = wwTextUtil.CreateTextTexture(pixels, "Jet Run", 256, 64, 0, 256, 256, 40, 1f, 0f, 0f);
        assertTrue(full > 30);
        boolean colour = false;
        for (int p : pixels)
            colour |= p == 0xff0000ff;
        assertTrue(colour);

        int shrunk = wwTextUtil.CreateTextTexture(pixels, "Jet Run", 256, 64, 0, 256, 60, 40, 1f, 0f, 0f);
        // Shrunk to one line within 57 px rather than wrapped at size 40.
        assertTrue(shrunk > 0 && shrunk < full);
    }
}
