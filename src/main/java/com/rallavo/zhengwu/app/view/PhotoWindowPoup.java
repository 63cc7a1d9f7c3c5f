/*
 * Wraps a PopupWindow that holds the item_popupwindows layout. Its camera item calls the given
 * listener, and showAtLocation and dismiss pass straight through to the window.
 */
package com.rallavo.zhengwu.app.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.rallavo.zhengwu.app.R;

/**
 * The popup at the bottom of the screen whose "拍照" button calls the listener.
 */
public class PhotoWindowPoup {

    private final PopupWindow window;

    public PhotoWindowPoup(Activity activity, View.OnClickListener listener) {
        // Inflated with no parent, because the popup supplies its own window.
        View content = LayoutInflater.from(activity).inflate(R.layout.item_popupwindows, null);
        content.findViewById(R.id.item_popupwindows_camera).setOnClickListener(listener);
        // Full width, as tall as its content, and focusable, so it receives key events such as
        // back.
        window = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        // A background drawable lets touches outside the popup dismiss it; being transparent, it
        // leaves the layout's look unchanged.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        window.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        window.dismiss();
    }
}
