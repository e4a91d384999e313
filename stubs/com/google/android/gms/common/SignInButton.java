/*
 * Stand-in for Google Play services' com.google.android.gms.common.SignInButton (play-services-base), which is
 * not served here. A FrameLayout holding one Button (the TextView child the program sets its text on); a click on
 * the inner button reaches the listener set on the frame.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {
    private final Button button;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        button = new Button(context);
        button.setText("Sign in");
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);
        button.setOnClickListener(listener == null ? null : v -> listener.onClick(this));
    }
}
