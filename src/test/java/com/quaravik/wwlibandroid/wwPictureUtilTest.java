/*
 * Tests the photo flows of wwPictureUtil end to end. SelectPhoto starts an ACTION_PICK request
 * (1234567) and TakePhoto an image capture request (1234566). Each answer leads to a crop screen
 * (1234568), which cropAndFrame runs as a real CropImage activity before passing its result back.
 * The engine should then get JniPicturePicked with a square 32 bpp image taken from the centre.
 * picture() paints blue bands on both sides so that a crop off the centre would show blue at the
 * top-left pixel.
 */
package com.quaravik.wwlibandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.quaravik.engine.wwEngine;
import com.quaravik.jetrun.wwInvadersActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class wwPictureUtilTest
{
    private NativeActivity a;
    private ShadowActivity sa;

    @Before
    public void setUp()
    {
        Robolectric.buildActivity(wwInvadersActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        a = wwEngine.activity;
        sa = shadowOf(a);
        sa.getNextStartedActivityForResult(); // the start's permission request
        // Runs after the permission request is drained, so JniPicturePicked checks see only this
        // test's results.
        wwEngine.reset();
    }

    // A red picture with blue bands left and right of its centred square (JPEG block aligned)
    private static Bitmap picture(int w, int h)
    {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < (w - h) / 2; x++)
            {
                b.setPixel(x, y, Color.BLUE);
                b.setPixel(w - 1 - x, y, Color.BLUE);
            }
        return b;
    }

    private ShadowActivity.IntentForResult next(int requestCode, String action)
    {
        ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        assertEquals(action, r.intent.getAction());
        return r;
    }

    // The crop screen runs on the intent wwPictureUtil started; its result goes back
    private void cropAndFrame()
    {
        ShadowActivity.IntentForResult crop = sa.getNextStartedActivityForResult();
        assertEquals(1234568, crop.requestCode);
        // Creating the activity is enough for CropImage to set its result, which is then given
        // back to wwPictureUtil's request.
        ShadowActivity sc = shadowOf(Robolectric.buildActivity(CropImage.class, crop.intent).create().get());
        sa.receiveResult(crop.intent, sc.getResultCode(), sc.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        wwUtil.dispatchPendingRunnables();
    }

    private static void assertPicked(int side)
    {
        wwImageUtil.wwRawImageData d = (wwImageUtil.wwRawImageData) wwEngine.last("JniPicturePicked")[0];
        assertEquals(side, d.width);
        assertEquals(side, d.height);
        assertEquals(32, d.bpp);
        // Four bytes per pixel, matching 32 bpp.
        assertEquals(side * side * 4, d.data.length);
        // the red centre, not the blue band
        Bitmap b = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(ByteBuffer.wrap(d.data));
        int p = b.getPixel(0, 0);
        // Pixel (0,0) of the square lies in the red centre. A crop of the whole frame would start
        // inside the blue band. The bounds allow for compression loss.
        assertTrue(Color.red(p) > 200 && Color.blue(p) < 60);
    }

    @Test
    public void selectPhotoReachesEngine()
    {
        wwPictureUtil.SelectPhoto(a);
        ShadowActivity.IntentForResult pick = next(1234567, Intent.ACTION_PICK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture(64, 32).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver now returns the PNG bytes for this URI, as a gallery provider
        // would.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        cropAndFrame();
        assertPicked(32);
    }

    @Test
    public void takePhotoReachesEngine()
    {
        wwPictureUtil.TakePhoto(a);
        ShadowActivity.IntentForResult cap = next(1234566, MediaStore.ACTION_IMAGE_CAPTURE);
        // A camera result arrives as a "data" bitmap extra, not as a URI.
        sa.receiveResult(cap.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(96, 32)));
        cropAndFrame();
        assertPicked(32);
    }

    @Test
    public void cancelledPickOrCropReachesNothingAndCameraFeature()
    {
        wwPictureUtil.SelectPhoto(a);
        sa.receiveResult(next(1234567, Intent.ACTION_PICK).intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick starts no crop screen.
        assertNull(sa.getNextStartedActivityForResult());
        wwPictureUtil.TakePhoto(a);
        sa.receiveResult(next(1234566, MediaStore.ACTION_IMAGE_CAPTURE).intent, Activity.RESULT_OK,
            new Intent().putExtra("data", picture(20, 20)));
        Intent crop = sa.getNextStartedActivityForResult().intent;
        sa.receiveResult(crop, Activity.RESULT_CANCELED, null);
        // A crop result whose file no longer decodes reaches nothing either.
        new File(crop.getStringExtra("image-path")).delete();
        // The crop intent's "image-path" extra is reused, but the file has been deleted, so
        // decoding fails.
        sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("image-path", crop.getStringExtra("image-path")));
        wwUtil.dispatchPendingRunnables();
        // Neither the cancelled crop nor the failed decode sent a picture to the engine.
        assertNull(wwEngine.last("JniPicturePicked"));

        PackageManager pm = a.getPackageManager();
        // The shadow package manager's camera feature is switched off and then on, and
        // IsSupportCamera must follow it each time.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertFalse(wwPictureUtil.IsSupportCamera(a));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertTrue(wwPictureUtil.IsSupportCamera(a));
    }
}
