/*
 * Converts between encoded images and raw 32-bit pixel arrays for native code. DecodeImage turns
 * decodable image bytes into a wwRawImageData of ARGB_8888 pixels. EncodeImage takes such a block,
 * resizes it and writes it to disk as a JPEG. Both use the Bitmap buffer copy methods, so the byte
 * layout produced by one is the layout the other reads.
 */
package com.quaravik.wwlibandroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class wwImageUtil
{
    // simple structure of raw bitmap data:
    public static class wwRawImageData
    {
        /**
         * Size in pixels; data holds rows of 4-byte pixels, so a 100x50 image needs 20000 bytes.
         */
        public int width;
        public int height;
        /**
         * Always 32 from DecodeImage, and EncodeImage rejects any other value.
         */
        public int bpp;          // bits per pixel
        public byte[] data;
    };

    ///////////////////////////////////////////////
    /// takes disk-based bitmap content and decodes into basic bitmap data
    ///////////////////////////////////////////////
    public static wwRawImageData DecodeImage( byte[] theEncodedData )
    {
        // become verbose
        wwUtil.Trace( "wwImageUtil::DecodeImage  data length: " + theEncodedData.length );

        // allocate
        wwRawImageData theRawData = new wwRawImageData();

        // Create bitmap options
        final BitmapFactory.Options theOptions = new BitmapFactory.Options();
        theOptions.inDither = true;

        // Set bitmap option for alpha pixel support
        theOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Decode bitmap
        final Bitmap theBitmap = BitmapFactory.decodeByteArray( theEncodedData, 0, theEncodedData.length, theOptions );

        // leave now if null
        if ( theBitmap == null )
        {
            return null;
        }

        // If the bitmap does not contain alpha pixel support, ensure support is added
        Bitmap theDecodedBitmap = theBitmap;
        // The preferred config is only a hint and the decoder may return another format. Copying
        // to ARGB_8888 makes every result 4 bytes per pixel, so the fixed bpp of 32 holds.
        if ( theBitmap.getConfig() != Bitmap.Config.ARGB_8888)
        {
            // Copy bitmap
            theDecodedBitmap = theBitmap.copy( Bitmap.Config.ARGB_8888, false );
        }

        // null now?
        if ( theDecodedBitmap == null )
        {
            return null;
        }

        // set information
        theRawData.width  = theDecodedBitmap.getWidth();
        theRawData.height = theDecodedBitmap.getHeight();
        theRawData.bpp = 32;

        // Allocate a byte buffer of the correct size
        final int iAllocationSize = theDecodedBitmap.getRowBytes() * theDecodedBitmap.getHeight();

        // fail on zero sized data
        if ( iAllocationSize <= 0 )
        {
            // The buffer size is row bytes times height, e.g. 400 bytes per row times 50 rows
            // gives 20000 bytes. A zero result means an empty bitmap and yields null rather than
            // an empty array.
            return null;
        }

        // The allocate buffer should be the size of a four-byte pixel
        // multiplied by the pixel area of the image.
        ByteBuffer theDataBuffer = ByteBuffer.allocate( iAllocationSize );
        // copyPixelsToBuffer needs the buffer to hold the whole bitmap, so the size computed above
        // must cover every row.
        theDecodedBitmap.copyPixelsToBuffer( theDataBuffer );

        // fill array
        theRawData.data = theDataBuffer.array();

        // done
        return theRawData;
    }

    ///////////////////////////////////////////////
    /// takes raw bitmap data, scales it and saves it as a jpeg file
    ///////////////////////////////////////////////
    public static boolean EncodeImage(
            wwRawImageData rawData, int iMaxWidth, int iMaxHeight,
            String imgFilePath )
    {
        // verify the right format
        if ( rawData.bpp != 32 || rawData.data.length != rawData.width * rawData.height * 4 )
        {
            // Guards the buffer copy below, which needs exactly width*height*4 bytes; a 64x32
            // image must carry 8192.
            return false;
        }

        // create the bitmap at full size
        Bitmap bm = Bitmap.createBitmap( rawData.width, rawData.height, Bitmap.Config.ARGB_8888 );
        // The scaling that follows stretches to exactly iMaxWidth by iMaxHeight, so aspect ratio
        // is kept only if the caller passes matching sizes. The result is then compressed to JPEG
        // at quality 90 in memory.
        bm.copyPixelsFromBuffer( ByteBuffer.wrap( rawData.data ) );

        // scale bitmap
        Bitmap scaledBitmap = Bitmap.createScaledBitmap( bm, iMaxWidth, iMaxHeight, true );

        // compress to jpeg file
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // compress jpeg
        scaledBitmap.compress( Bitmap.CompressFormat.JPEG, 90, bos );

        // to byte array
        byte[] bitmapdata = bos.toByteArray();

        // save as jpeg file
        try
        {
            // Any existing file at imgFilePath is truncated and replaced with the in-memory JPEG
            // in one write.
            FileOutputStream fos = new FileOutputStream( imgFilePath );
            fos.write( bitmapdata );
            fos.close();
        }
        catch (IOException e)
        {
            // Any IOException, including a path that cannot be opened, makes the method return
            // false.
            return false;
        }

        return true;
    }
};
