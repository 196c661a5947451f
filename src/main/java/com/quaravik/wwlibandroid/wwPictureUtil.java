/*
 * Lets an activity take a camera photo or pick a gallery image, crops it to a square with
 * CropImage, and hands the cropped pixels to native code. SelectPhoto and TakePhoto only launch
 * intents; the host activity must forward its onActivityResult here so the flow can continue. Each
 * capture or pick result is written into one shared cache file, mFileTemp, and the crop is started
 * on that path. The crop result is then decoded from the same file into a raw 32-bit buffer.
 * Delivery to JniPicturePicked goes through wwUtil.runOnMainThread, so it happens only when that
 * queue is dispatched.
 */
package com.quaravik.wwlibandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class wwPictureUtil
{
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to route each
     * result. They must stay distinct from any other request codes the host activity handles.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1234566;
    public static final int REQUEST_IMAGE_PICK    = 1234567;
    public static final int REQUEST_IMAGE_CROP    = 1234568;
    
    private static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    /**
     * Created lazily on the first capture or pick result and then reused for every later image.
     * The crop result is read back from this same path, so each new image overwrites the previous
     * one.
     */
    private static File mFileTemp = null;
    
    public static Boolean IsSupportCamera(final Activity activity)
    {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private static native void JniPicturePicked(wwImageUtil.wwRawImageData rawData);

    public static void SelectPhoto(final Activity activity)
    {
        // The launch is posted to the UI thread, so callers on other threads, such as native code,
        // can call this directly.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                activity.startActivityForResult(intent, wwPictureUtil.REQUEST_IMAGE_PICK);    
            }
        });
    }
    
    public static void TakePhoto(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                activity.startActivityForResult(intent, wwPictureUtil.REQUEST_IMAGE_CAPTURE);    
            }
        });        
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
     * owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException 
    {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
    
    /**
     * Decodes in two passes: a bounds-only pass to read the size, then a subsampled decode. For
     * example, a 1000x800 image halves once to 500x400 (scale 2); the next halving would give
     * width 250, which is under 256, so the loop stops.
     */
    private static Bitmap decodeUri(Uri selectedImage, Activity activity) throws FileNotFoundException 
    {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        // The bounds pass consumes its stream, so the real decode below opens a fresh stream on
        // the same Uri.
        BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(selectedImage), null, o);
        
        // The new size we want to scale to
        final int REQUIRED_SIZE = 256;
        
        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) 
        {
            // Stops as soon as halving either side would go below 256. The smaller side therefore
            // stays at least 256 whenever it started that large, and scale is always a power of
            // two.
            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) 
            {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        
        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;

        Bitmap resultBitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(selectedImage), null, o2);
        return resultBitmap;
    }
    
    /**
     * Any result other than RESULT_OK, such as a cancel, is ignored entirely, and the temp file is
     * left untouched.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, final Activity activity) 
    {
        // Ok
        if (resultCode == Activity.RESULT_OK) 
        {
            // Photo captured or picked, make sure the temp file is set up
            if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_PICK)
            {
                // Make file if not already created
                if (mFileTemp == null)
                {
                    mFileTemp = new File(activity.getCacheDir().getAbsolutePath(), TEMP_PHOTO_FILE_NAME);
                }
            }
            
            // Photo capture
            if (requestCode == REQUEST_IMAGE_CAPTURE) 
            {
                // Without EXTRA_OUTPUT on the capture intent, the camera returns a small bitmap in
                // the "data" extra. It is re-encoded as JPEG at quality 90 so the crop activity
                // has a file to read.
                Bitmap photo = (Bitmap) data.getExtras().get("data");  
                                
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                byte[] byteArray = bytes.toByteArray();
                FileOutputStream fo;
                try {
                    fo = new FileOutputStream(mFileTemp);
                    fo.write(byteArray);
                    fo.close();
                    startCropImage(activity); 
                } catch (java.io.IOException e1) {
                }                        
            }
            // Photo pick
            else if (requestCode == REQUEST_IMAGE_PICK) 
            {
                try 
                {
                    Uri pickedImageUri = data.getData();
                    // The picked content is copied byte for byte, keeping its original encoding,
                    // so the crop works from a local file path rather than a content Uri.
                    InputStream in = activity.getContentResolver().openInputStream(pickedImageUri);
                    
                    // Write original data to temp file, to be further croped
                    try 
                    {
                        FileOutputStream fo = new FileOutputStream(mFileTemp);
                        copyStream(in, fo);
                        fo.close();
                        in.close();
                        startCropImage(activity); 
                    } 
                    catch (java.io.IOException e1) 
                    {
                    }    
                } 
                catch (Exception e) 
                {
                }
            }
            // Photo croped to final file
            else if (requestCode == REQUEST_IMAGE_CROP) 
            {
                if (data.getExtras() != null) 
                {
                    // The crop result must carry an "image-path" extra, but the pixels are read
                    // from mFileTemp, not from that extra's value.
                    if (data.getStringExtra("image-path") != null)
                    {
                        Bitmap photo = BitmapFactory.decodeFile(mFileTemp.getPath());
                        if (photo != null && photo.getRowBytes() * photo.getHeight() > 0)
                        {
                            final wwImageUtil.wwRawImageData result = new wwImageUtil.wwRawImageData();
                            result.width = photo.getWidth();
                            result.height = photo.getHeight();
                            // Fixed at 32 because BitmapFactory decodes to ARGB_8888 by default.
                            // The buffer is sized as rowBytes * height; a 300x300 image gives 1200
                            // * 300 = 360000 bytes.
                            result.bpp = 32;
                            result.data = new byte[photo.getRowBytes() * photo.getHeight()];
                            photo.copyPixelsToBuffer(ByteBuffer.wrap(result.data));
                            // Only queued here: JniPicturePicked runs later, on whichever thread
                            // calls wwUtil.dispatchPendingRunnables.
                            wwUtil.runOnMainThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    wwPictureUtil.JniPicturePicked(result);
                                }
                            });
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Requires mFileTemp to be already set, which happens in the capture or pick branch. aspectX
     * and aspectY of 1 force a square crop, and the result is written back to the same path.
     */
    private static void startCropImage(Activity activity) 
    {
        Intent intent = new Intent(activity, CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        activity.startActivityForResult(intent, REQUEST_IMAGE_CROP);
    }    
}
