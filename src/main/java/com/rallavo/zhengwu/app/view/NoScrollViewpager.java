/*
 * A ViewPager that ignores swipes while setNoScroll(true) is in force; pages still change through
 * setCurrentItem. While it is set, both touch hooks return false, so the pager neither takes a
 * gesture from its children nor handles one itself.
 */
package com.rallavo.zhengwu.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping setNoScroll(true) turns off; setCurrentItem still changes the page.
 */
public class NoScrollViewpager extends ViewPager {

    private boolean noScroll = false;

    public NoScrollViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !noScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !noScroll && super.onTouchEvent(ev);
    }
}
