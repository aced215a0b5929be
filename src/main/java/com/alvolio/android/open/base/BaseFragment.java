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
 * Template base fragment: the first onCreateView inflates getLayoutId() and then calls initView,
 * initData and initEvent; later ones give back that view.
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
        // Built once per instance: after a detach (another home tab chosen) or a pager page going
        // off screen the same view comes back, so initView and what it registers run only once.
        if (mContentView == null) {
            mContentView = inflater.inflate(getLayoutId(), container, false);
            initView(savedInstanceState, mContentView);
            initData();
            initEvent();
        } else {
            mContentView.setVisibility(View.VISIBLE);
        }
        isViewReady = true;
        return mContentView;
    }

    @Override
    public void onDestroyView() {
        isViewReady = false;
        // Kept for the next onCreateView, the view leaves at once: an exit animation that never
        // ends (its container already gone) would leave it tied to its old container.
        if (mContentView != null) {
            mContentView.setVisibility(View.GONE);
        }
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
