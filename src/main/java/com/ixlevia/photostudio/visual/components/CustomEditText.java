/*
 * Extends EditText to report two events to listeners: the back key, before the input method
 * handles it, and paste actions from the text context menu. The back listener can be set directly
 * or, 50 ms after construction, taken from the context when the context implements
 * OnBackPressedListener. Each added text watcher is also recorded in a local list.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;

public class CustomEditText extends EditText {

    private OnBackPressedListener backPressedListener;
    private OnPasteListener pasteListener;
    /**
     * Each watcher passed to addTextChangedListener is kept here as well as registered with the
     * superclass.
     */
    private ArrayList<TextWatcher> watchers=new ArrayList<>();

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerBackListener();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerBackListener();
    }

    public CustomEditText(Context context) {
        super(context);
        registerBackListener();
    }

    static void setBackPressedListener(CustomEditText customET, OnBackPressedListener listener) {
        customET.backPressedListener = listener;
    }

    private void registerBackListener() {
    	// The delay lets the context check run after construction. When the context implements the
    	// interface, it replaces any listener set directly before the runnable runs.
    	postDelayed(new Runnable() {
    		
			@Override
			public void run() {
				if (getContext() instanceof OnBackPressedListener) {
		        	setBackPressedListener(CustomEditText.this, (OnBackPressedListener)getContext());
		        }
			}
		}, 50);    	
    }
    
    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        watchers.add(watcher);
    }
    
    @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP of the back key is handled. A listener consumes it so the input method
        // never sees it; without one, focus is cleared and the key is passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (backPressedListener != null) {
                backPressedListener.onEditTextBackPressed();
                return true;
            }

            clearFocus();
        }
        
        return super.onKeyPreIme(keyCode, event);
    }
    
    @Override
    public boolean onTextContextMenuItem(int id) {
    	// The superclass pastes first, so the listener runs after the pasted text is already in
    	// the field.
    	boolean consumed = super.onTextContextMenuItem(id);
    	if (id == android.R.id.paste) {
    		if (pasteListener != null) {
    			pasteListener.onPaste();
    		}
    	}
    	return consumed;
    }

    public void setOnEditTextBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.backPressedListener = onBackPressedListener;
    }
    
    public void setOnPasteListener(OnPasteListener onPasteListener) {
    	this.pasteListener = onPasteListener;
    }

    public interface OnBackPressedListener {
        void onEditTextBackPressed();
    }
    
    public interface OnPasteListener {
    	void onPaste();
    }
}
