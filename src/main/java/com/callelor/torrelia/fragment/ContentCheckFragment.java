/*
 * Lists PdtSplImages entries grouped under their timeline headers in a three-column grid. initView
 * reads a serialized list from the arguments and registers one view binder per row type on a
 * MultiTypeAdapter. initData then flattens the groups into one list, where each date header is
 * followed by that group's TimeInfo rows. initData relies on initView having run first, because it
 * uses the adapter, emptyLayout and pdtSplImages set there.
 */
package com.callelor.torrelia.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.ContentCheckAdapter;
import com.callelor.torrelia.adapter.ContentCheckDateAdapter;
import com.callelor.torrelia.entity.ContentCheckDate;
import com.callelor.torrelia.entity.Task;
import com.alvolio.android.open.base.BaseFragment;
import com.alvolio.android.open.widget.EmptyLayout;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

/**
 * 内容检测
 */

public class ContentCheckFragment extends BaseFragment {
    /**
     * Flat row list read by both the adapter and the span lookup; it is assigned in initData.
     */
    @VisibleForTesting
    private List<Object> items;
    @VisibleForTesting
    private MultiTypeAdapter adapter;

    private RecyclerView recyclerView;
    private EmptyLayout emptyLayout;

    private List<Task.TaskModel.PdtSplImages> pdtSplImages;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_content_check;
    }

    public static ContentCheckFragment newInstance() {
        final ContentCheckFragment fragment = new ContentCheckFragment();
        return fragment;
    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initView(Bundle savedInstanceState, View rootView) {
        // Reads the list stored under pdtSplImages in the arguments; if that entry is null,
        // initData shows the empty state.
        pdtSplImages = (List<Task.TaskModel.PdtSplImages>) getArguments().getSerializable("pdtSplImages");

        this.adapter = new MultiTypeAdapter();
        adapter.register(ContentCheckDate.class, new ContentCheckDateAdapter());//一级标题
        adapter.register(Task.TaskModel.PdtSplImages.TimeInfo.class, new ContentCheckAdapter(mContext));//二级时刻

        recyclerView = rootView.findViewById(R.id.recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
        // A TimeInfo gets span 1 of 3 and anything else gets all 3. For a header H followed by
        // rows A, B and C, the grid shows H alone, then A, B and C together on one row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return items.get(position) instanceof Task.TaskModel.PdtSplImages.TimeInfo
                        ? 1 : 3;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        Resources res = getResources();
        int space = res.getDimensionPixelSize(R.dimen.sp_12);
        recyclerView.setAdapter(adapter);
        emptyLayout = rootView.findViewById(R.id.empty_layout);
    }

    @Override
    public void initData() {
        items = new ArrayList<>();
        // Each group adds a ContentCheckDate header built from its timeline, then its TimeInfo
        // items if there are any; a group with a null or empty TimeInfo list still gets its
        // header.
        if (pdtSplImages != null && pdtSplImages.size() > 0) {
            for (int i = 0; i < pdtSplImages.size(); i++) {
                items.add(new ContentCheckDate(pdtSplImages.get(i).getTimeline()));
                List<Task.TaskModel.PdtSplImages.TimeInfo> timeInfo = pdtSplImages.get(i).getTimeInfo();
                if (timeInfo != null && timeInfo.size() > 0) {
                    for (int j = 0; j < timeInfo.size(); j++) {
                        items.add(timeInfo.get(j));

                    }
                }
            }
            // The adapter receives the list only in the non-empty branch; otherwise the recycler
            // view holds no items and the empty layout is shown instead.
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        } else {
            emptyLayout.show(EmptyLayout.NODATA);
        }
    }
}
