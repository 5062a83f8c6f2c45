package com.LorsaLin.shamdo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * The feedback panel's field. Back is handed, before the keyboard consumes it, to the
 * editor-action listener as a KEYCODE_BACK event, so the listener can cancel the panel.
 */
public class FeedbackEditText extends EditText
{
    private OnEditorActionListener m_onEditorActionListener = null;

    public FeedbackEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setOnEditorActionListener(OnEditorActionListener listener)
    {
        m_onEditorActionListener = listener;
        super.setOnEditorActionListener(listener);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP &&
           m_onEditorActionListener != null &&
           m_onEditorActionListener.onEditorAction(this, EditorInfo.IME_NULL, event))
            return true;
        return super.onKeyPreIme(keyCode, event);
    }
}
