/*
 * Gives subclasses showTipView, which lays an inflated tip with the given text over the whole
 * content and removes it on the first tap.
 */
package com.zaltania.ttandroid.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltania.ttandroid.R;

/**
 * Base of HomeActivity and the call screens: shows tutorial tips over the screen.
 */
public class BaseActivity extends Activity {

    /**
     * The tip layout covers the whole content view until it is tapped. Call it after
     * setContentView.
     */
    public void showTipView(String text) {
        View tipView = getLayoutInflater().inflate(R.layout.view_tip, null);
        ((TextView) tipView.findViewById(R.id.textView)).setText(text);
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        });
        // addContentView stacks the tip above the existing layout instead of replacing it, which
        // is why setContentView must come first; each call adds another tip.
        addContentView(tipView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
