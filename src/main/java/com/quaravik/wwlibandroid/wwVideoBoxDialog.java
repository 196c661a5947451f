/*
 * Shows a full-screen translucent dialog with a caller-supplied FrameLayout stacked above a title
 * text view, over a half-transparent black background. ShowEditBoxDialog builds and shows the
 * dialog on the UI thread and stores it in a static field. closeDialog dismisses whatever that
 * field holds, so only the most recent dialog is tracked. closeDialog relies on the show runnable
 * having already run; a second show replaces the reference to the first dialog. The layout is
 * built in onCreate from the FrameLayout passed to the constructor.
 */
package com.quaravik.wwlibandroid;

import android.app.Dialog;
import android.app.NativeActivity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class wwVideoBoxDialog extends Dialog
{
    private FrameLayout m_videoLayout;
    private static wwVideoBoxDialog m_privateDialog;
    
    public wwVideoBoxDialog(final NativeActivity activity, FrameLayout videoLayout)
    {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // This view is added to the dialog's layout in onCreate, which first takes it out of the
        // layout of a closed dialog that still holds it.
        m_videoLayout = videoLayout;
    }
    
    public static void ShowEditBoxDialog (final NativeActivity activity, final FrameLayout videoLayout)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {   
                m_privateDialog = new wwVideoBoxDialog(activity, videoLayout);
                m_privateDialog.show();
            }
        });
    }
    
    public static void closeDialog()
    {
        // Called on the caller's thread, and acts on the last dialog stored by ShowEditBoxDialog.
        m_privateDialog.dismiss();
    }
   
    private TextView mTextViewTitle;
    
    private int convertDipsToPixels(float dips) 
    { 
        // At density 2.0, 10 dips round to 20 px; at density 1.5, they round to 15 px.
        final float scale = getContext().getResources().getDisplayMetrics().density; 
        return Math.round(dips * scale); 
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // ARGB 0x80000000 is black at about half opacity, which dims whatever lies behind the
        // dialog.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000));
        
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        
        // Add video layout
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (m_videoLayout.getParent() != null)
        {
            ((ViewGroup) m_videoLayout.getParent()).removeView(m_videoLayout);
        }
        // Added without new layout params, so the video view keeps any that it already carries;
        // one without gets the vertical LinearLayout's defaults.
        layout.addView(m_videoLayout);
        
        // Add text view 
        mTextViewTitle = new TextView(getContext()); 

        LinearLayout.LayoutParams layoutParamsControl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsControl.leftMargin = convertDipsToPixels(10);
        layoutParamsControl.rightMargin = convertDipsToPixels(10);
        
        mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        layout.addView(mTextViewTitle, layoutParamsControl);
        
        mTextViewTitle.setText("Interstital...");
                        
        // The MATCH_PARENT params apply to the root layout, making it fill the full-screen window.
        setContentView(layout, contentLayoutParams);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        Handler rootHandler = new Handler();
        rootHandler.post(new Runnable()
        {
            @Override
            public void run()
                {
                }
        });
    }
}
