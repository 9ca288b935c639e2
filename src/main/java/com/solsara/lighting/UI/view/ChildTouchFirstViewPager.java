package com.solsara.lighting.UI.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that, while alwaysChildFirst is set, leaves every touch to its children and does not
 * page by drag. Otherwise it behaves as an ordinary ViewPager (the default).
 */
public class ChildTouchFirstViewPager extends ViewPager {
    private boolean alwaysChildFirst = false;

    public ChildTouchFirstViewPager(Context context) {
        super(context);
    }

    public ChildTouchFirstViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAlwaysChildFirst(boolean alwaysChildFirst) {
        this.alwaysChildFirst = alwaysChildFirst;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (alwaysChildFirst) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (alwaysChildFirst) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
