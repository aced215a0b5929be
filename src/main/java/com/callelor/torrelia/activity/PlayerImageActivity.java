/*
 * Shows a horizontal pager over a list of strings passed in the Intent, and PlayerListImageAdapter
 * renders each one. startActivity puts the list and a start index into extras, and initView reads
 * them back. A PagerSnapHelper makes one item a page, and the list scrolls to the start index.
 * Unlike the other player screens, this one has no scroll listener and no onDestroy cleanup. The
 * title is chosen from the cached user role.
 */
package com.callelor.torrelia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.PlayerListImageAdapter;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.widget.TitleBar;
import com.alvolio.android.open.base.BaseActivity;

import java.util.ArrayList;

public class PlayerImageActivity extends BaseActivity {

    private RecyclerView playListView;
    private TitleBar titleBar;
    private ArrayList<String> imageList;
    private int position;

    @Override
    public int getLayoutId() {
        return R.layout.activity_image_player;
    }

    /**
     * The extra keys "imageList" and "position" must match the ones initView reads.
     */
    public static void startActivity(Context context, ArrayList<String> imageList,int position){
        Intent intent = new Intent(context,PlayerImageActivity.class);
        intent.putExtra("imageList",imageList);
        intent.putExtra("position",position);
        context.startActivity(intent);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // Unchecked cast; getSerializableExtra gives null when the extra is missing.
        imageList = (ArrayList<String>) getIntent().getSerializableExtra("imageList");
        position = getIntent().getIntExtra("position",0);
        playListView = findViewById(R.id.rvPlayList);
        titleBar = findViewById(R.id.tb);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playListView.setLayoutManager(layoutManager);
        // The adapter is only a local here because nothing else in the activity uses it after
        // setup.
        PlayerListImageAdapter listAdapter = new PlayerListImageAdapter();
        listAdapter.setNewData(imageList);
        playListView.setAdapter(listAdapter);

        final PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
        // With the snap helper each fling settles on exactly one item, so the list behaves like a
        // pager.
        pagerSnapHelper.attachToRecyclerView(playListView);
        // Scrolls with animation from the first item to the requested index.
        playListView.smoothScrollToPosition(position);

        // This local shadows the titleBar field but finds the same view.
        TitleBar titleBar = findViewById(R.id.tb);
        String title = "广告画面";
        // Maintenance supervisors and repairmen get the repair title; every other role keeps the
        // default ad title.
        switch (UserCache.role(mContext)){
            case Role.MAINTENANCESUPERVISOR:
            case Role.REPAIRMAN:
                title = "报修画面";
                break;
        }
        titleBar.setTitle(title);
    }

    @Override
    public void initEvent() {

    }
}
