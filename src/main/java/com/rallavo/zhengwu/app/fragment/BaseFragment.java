package com.rallavo.zhengwu.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * A fragment that inflates getLayoutId(), then finds its views in initWidget and fills them in
 * initData.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract int getLayoutId();

    protected void initWidget(View root) {
    }

    protected void initData() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        initWidget(root);
        initData();
        return root;
    }
}
