package com.fenrivel.varta.adr.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * The contact filter spinner. onDetachedFromWindow is public so that ContactsActivity can call it
 * on pause: that closes an open drop-down list, which would otherwise outlive the screen's window.
 */
public class CustomSpinner extends AppCompatSpinner {

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
