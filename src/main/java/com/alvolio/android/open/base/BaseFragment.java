package com.alvolio.android.open.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Template base fragment: onCreateView inflates getLayoutId() and then calls initView, initData
 * and initEvent.
 * <p>
 * Lazy loading in view pagers: isViewReady turns true once the view and its hooks are set up (and
 * false again when the view is destroyed); isActive is kept by the subclasses from
 * setUserVisibleHint and tells whether the page is the one shown.
 */
public abstract class BaseFragment extends Fragment {

    protected String TAG = getClass().getSimpleName();
    protected Context mContext;
    protected View mContentView;

    protected boolean isViewReady;
    protected boolean isActive;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        mContentView = inflater.inflate(getLayoutId(), container, false);
        initView(savedInstanceState, mContentView);
        initData();
        initEvent();
        isViewReady = true;
        return mContentView;
    }

    @Override
    public void onDestroyView() {
        isViewReady = false;
        super.onDestroyView();
    }

    public abstract int getLayoutId();

    public abstract void initView(Bundle savedInstanceState, View root);

    public abstract void initData();

    public abstract void initEvent();

    public void showToast(String msg) {
        if (mContext != null) {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
