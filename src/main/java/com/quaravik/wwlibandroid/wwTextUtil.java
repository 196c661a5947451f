/*
 * Renders a string into an int pixel array that the caller uses as a texture, and returns the
 * height of the laid-out text. The text is drawn with a StaticLayout onto a transparent ARGB
 * bitmap. The font is first shrunk so that the unwrapped line fits maxWidth, and then wrapped at
 * the clamped fontWidth. The pixels are then copied into the caller's array.
 */
package com.quaravik.wwlibandroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class wwTextUtil
{
    private wwTextUtil()
    {
        throw new AssertionError();
    }
    
    /**
     * pixels must hold at least texWidth * texHeight ints. r, g and b are expected in the range 0
     * to 1, so 1.0 maps to 255.
     */
    public static int CreateTextTexture(int[] pixels, String theText, int texWidth, 
                                        int texHeight, int textAlign, int fontWidth, int maxWidth,
                                        int textSize, float r, float g, float b) 
    {
        Bitmap stringBitmap = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(stringBitmap);
        
        stringBitmap.eraseColor(0x00000000);
        
        //  Setup the paint (the colour components are passed to setARGB in reverse order)
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);    
        textPaint.setARGB(0xff, (int)(b*255.0), (int)(g*255.0), (int)(r*255.0));
        
        //  Figure out alignment
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        // 1 centres the text, 2 aligns it to the opposite edge, and any other value keeps the
        // normal alignment.
        if (textAlign == 1)
        {
            alignment = Layout.Alignment.ALIGN_CENTER;
        }
        else if (textAlign == 2)
        {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        
        //  See if it will fit
        if (maxWidth <= texWidth)
        {
             StaticLayout tempLayout = new StaticLayout(theText, textPaint, 9999999, alignment, 1, 1, false); 
            float lineWidth = tempLayout.getLineWidth(0);
            
            //  Size the text down if too big
            if (lineWidth > (float)maxWidth - 3.0f)
            {
                // Keeps a 3px margin. For example, with maxWidth 203, a line width of 400 and a
                // size of 32, the ratio is 200/400 = 0.5, giving a new size of 16.
                float ratio = ((float)maxWidth - 3.0f) / lineWidth;
                textSize = (int)(textSize * ratio);
                textPaint.setTextSize(textSize);
            }
        }
        
        //  Actual draw the text                              
        if (fontWidth > maxWidth) fontWidth = maxWidth;
        if (fontWidth > texWidth) fontWidth = texWidth;
        StaticLayout textLayout = new StaticLayout(theText, textPaint, fontWidth, alignment,  1, 1, false);      
        // Covers all wrapped lines. If it exceeds texHeight, the drawing is clipped to the bitmap,
        // but the full height is still returned.
        int fontHeight = textLayout.getHeight();        
        textLayout.draw(tempCanvas);
        
        //  Copy to return buffer
        stringBitmap.getPixels(pixels, 0, texWidth, 0, 0, texWidth, texHeight);
        stringBitmap.recycle();
        
        return fontHeight;
    }
}
