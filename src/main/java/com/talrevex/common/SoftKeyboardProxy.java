/*
 * Bridges native code to Android text entry through a hidden single-line EditText. show and hide
 * post their work to a Handler, so widget and input-method calls run on that Handler's thread.
 * Each edit the user makes goes to native code as a count of characters deleted backward plus any
 * inserted text. A flag raised in show silences the text watcher while the widget is seeded with
 * starting text, so native code hears only about user edits.
 */
package com.talrevex.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SoftKeyboardProxy {
	private Activity mActivity;
	private EditText mTextInputWidget;
	/**
	 * Bound to the looper of the thread that builds the proxy; GameActivity builds it in onCreate,
	 * so posted work runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private boolean mIsShowCalled = false;
    
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
        	// Skipped while show replaces the text, because setText fires this callback
        	// synchronously and would otherwise echo the whole seeded string back to native code.
        	if (!mIsShowCalled) {
	        	// An edit is reported as delete-then-insert: changing "ab" to "ac" gives start 1,
	        	// before 1, count 1, so native code gets one backward delete and then "c".
	        	if (before > 0) {
	        		JNIonDeleteBackward(before);
	        	}
	        	if (count > 0) {
	        		JNIonInputText(s.subSequence(start, start + count).toString());
	        	}
        	}
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnKeyListener mKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent key) {
            boolean consumed = false;
            
            // Enter or Back on key release closes the keyboard and is consumed, so the key goes no
            // further.
            if (key.getAction() == KeyEvent.ACTION_UP && (key.getKeyCode() == KeyEvent.KEYCODE_ENTER || key.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            	consumed = true;
            	hide();
            }
            return consumed;
        }
    };
    
	public SoftKeyboardProxy(Activity act) {
		mActivity = act;
		
		JNIInit();
		
		LinearLayout linearLayout = new LinearLayout(act);	
		
		mTextInputWidget = new EditText(act);
		mTextInputWidget.setSingleLine();
		linearLayout.addView(mTextInputWidget);

		act.getWindow().setContentView(linearLayout);
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		
		mTextInputWidget.setVisibility(View.INVISIBLE);
		
		mTextInputWidget.addTextChangedListener(mTextWatcher);
		mTextInputWidget.setOnKeyListener(mKeyListener);
		mTextInputWidget.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
	}
	public void show(final String text) {
		mHandler.post(new Runnable() {
		    @Override
		    public void run() {
		    	mIsShowCalled = true;
			    mTextInputWidget.setText(text);
			    mTextInputWidget.setSelection(text.length(), text.length());
			    mIsShowCalled = false;
		    	mTextInputWidget.setVisibility(View.VISIBLE);
		    	mTextInputWidget.requestFocus();
		    	
				InputMethodManager imm = (InputMethodManager) 
						mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mTextInputWidget, 0);
		    }
		});
	}
	
	public void hide() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
		    	mTextInputWidget.setVisibility(View.INVISIBLE);

				InputMethodManager in = (InputMethodManager) 
						mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);
			}
		});
	}
	
    // keyCode is an Android KeyEvent key code
	public void dispatchKeyCode(int keyCode) {
		// Only Delete and Enter do anything here; other key codes fall through the switch
		// unhandled.
		switch(keyCode) {
		case KeyEvent.KEYCODE_DEL:
			JNIonDeleteBackward(1);
			break;
		case KeyEvent.KEYCODE_ENTER:
			hide();
			break;
		}
	}
	
    private native void JNIInit();
	private native void JNIonDeleteBackward(int delta);
	private native void JNIonInputText(String text);
}
