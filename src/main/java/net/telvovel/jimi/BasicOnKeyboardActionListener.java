/*
 * Forwards soft-keyboard key presses from a KeyboardView as synthetic key-down events to the
 * target given at construction: an Activity, a Dialog, or a Fragment's activity. Only onKey does
 * any work; the other callbacks are empty.
 */
package net.telvovel.jimi;

import android.app.Activity;
import android.app.Dialog;
import android.inputmethodservice.KeyboardView;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

public class BasicOnKeyboardActionListener implements KeyboardView.OnKeyboardActionListener{
    private Dialog dg;
    private Activity mTargetActivity;
    private Fragment fragment;

    public BasicOnKeyboardActionListener(Activity targetActitity) {
        mTargetActivity = targetActitity;
    }

    public BasicOnKeyboardActionListener(Dialog dialog) {
        dg = dialog;
    }
    
    public BasicOnKeyboardActionListener(Fragment obj) {
    	fragment = obj;
    }


    /**
     * With no target set, onKey builds the event but sends it nowhere.
     */
    public BasicOnKeyboardActionListener() {}


    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        long eventTime = System.currentTimeMillis();
        // Only ACTION_DOWN is sent, with no matching ACTION_UP. The flags mark the event as coming
        // from a soft keyboard and keep touch mode on.
        KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, primaryCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        // Targets are checked in the order activity, dialog, fragment, and each constructor sets
        // just one of them.
        if (mTargetActivity != null)
        	mTargetActivity.dispatchKeyEvent(event);
        else if (dg != null)
        	dg.dispatchKeyEvent(event);
        else if (fragment != null)
            fragment.getActivity().dispatchKeyEvent(event);    	
        }


    @Override
    public void onPress(int arg0) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeUp() {
    }
}
