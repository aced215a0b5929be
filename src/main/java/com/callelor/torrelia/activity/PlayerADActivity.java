/*
 * Shows a horizontal pager over a list of TimeInfo items passed in the Intent, and
 * PlayerOriginalListAdapter renders each item. startActivity puts the list and a start index into
 * extras, and initView reads them back. A PagerSnapHelper makes one item a page, and the list
 * scrolls to the start index. Every scroll-state change releases all Jzvd players, and onDestroy
 * passes cleanup to the adapter. The title depends on the cached user role.
 */
package com.callelor.torrelia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.jzvd.Jzvd;

import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.PlayerOriginalListAdapter;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.widget.TitleBar;
import com.alvolio.android.open.base.BaseActivity;

import java.util.ArrayList;

public class PlayerADActivity extends BaseActivity {

    private RecyclerView playListView;
    private TitleBar titleBar;
    private ArrayList<Task.TaskModel.PdtSplImages.TimeInfo> imageList;
    private int position;
    private PlayerOriginalListAdapter originalListAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_player_ad;
    }

    /**
     * The extra keys "imageList" and "position" must match the ones initView reads; the list is
     * passed as a Serializable extra.
     */
    public static void startActivity(Context context, ArrayList<Task.TaskModel.PdtSplImages.TimeInfo> imageList,int position){
        Intent intent = new Intent(context,PlayerADActivity.class);
        intent.putExtra("imageList",imageList);
        intent.putExtra("position",position);
        context.startActivity(intent);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // Unchecked cast; getSerializableExtra gives null when the activity is started without the
        // extra.
        imageList = (ArrayList<Task.TaskModel.PdtSplImages.TimeInfo>) getIntent().getSerializableExtra("imageList");
        // Falls back to the first page when no position was passed.
        position = getIntent().getIntExtra("position",0);
        playListView = findViewById(R.id.rvPlayList);
        titleBar = findViewById(R.id.tb);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playListView.setLayoutManager(layoutManager);
        originalListAdapter = new PlayerOriginalListAdapter();
        originalListAdapter.setNewData(imageList);
        playListView.setAdapter(originalListAdapter);

        final PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
        // With the snap helper each fling settles on exactly one item, so the horizontal list
        // behaves like a pager.
        pagerSnapHelper.attachToRecyclerView(playListView);
        // Scrolls with animation from the first item to the requested one, e.g. position 3 slides
        // past items 0 to 2.
        playListView.smoothScrollToPosition(position);

        playListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs on every state change, including the start of a drag, so a video from the
                // page being left stops before the next page settles.
                Jzvd.releaseAllVideos();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the adapter release what it holds for its items.
        originalListAdapter.onDestroy();
    }
}
