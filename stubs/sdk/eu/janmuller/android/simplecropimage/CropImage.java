/*
 * Small working replacement for the simple crop image library's CropImage screen: not the real
 * library. It crops the image at the "image-path" extra at once (no crop UI) to its centred
 * region of the "aspectX":"aspectY" ratio, writes it back there as a JPEG and finishes with
 * RESULT_OK and an intent carrying "image-path"; with no readable image, RESULT_CANCELED.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setResult( RESULT_CANCELED );
        String path = getIntent().getStringExtra( "image-path" );
        Bitmap image = path == null ? null : BitmapFactory.decodeFile( path );
        if ( image != null )
        {
            int w = image.getWidth(), h = image.getHeight();
            // Without a ratio the whole image is kept
            int ax = getIntent().getIntExtra( "aspectX", w ), ay = getIntent().getIntExtra( "aspectY", h );
            // Largest region of ratio ax:ay that fits, centred
            int cw = Math.min( w, h * ax / ay ), ch = Math.min( h, cw * ay / ax );
            Bitmap cropped = Bitmap.createBitmap( image, ( w - cw ) / 2, ( h - ch ) / 2, cw, ch );
            try ( FileOutputStream out = new FileOutputStream( path ) )
            {
                cropped.compress( Bitmap.CompressFormat.JPEG, 90, out );
                setResult( RESULT_OK, new Intent().putExtra( "image-path", path ) );
            }
            catch ( IOException e )
            {
            }
        }
        finish();
    }
}
