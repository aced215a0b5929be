/*
 * Shows a horizontal pager over a list of MediaInfo items passed in the Intent, and
 * PlayerListUploadAdapter renders each item. startActivity puts the list and a start index into
 * extras, and initView reads them back. A PagerSnapHelper makes one item a page, and the list
 * scrolls to the start index. Every scroll-state change releases all Jzvd players, and onDestroy
 * passes cleanup to the adapter. The title bar keeps the layout's own title.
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
import com.callelor.torrelia.adapter.PlayerListUploadAdapter;
import com.callelor.torrelia.entity.MediaInfo;
import com.callelor.torrelia.widget.TitleBar;
import com.alvolio.android.open.base.BaseActivity;

import java.util.ArrayList;

public class PlayerUploadActivity extends BaseActivity {

    private RecyclerView playListView;
    private TitleBar titleBar;
    private ArrayList<MediaInfo> mediaList;
    private int position;
    private PlayerListUploadAdapter uploadListAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_upload_player;
    }

    /**
     * The list is stored under the "imageList" key even though it holds MediaInfo; initView must
     * read the same key.
     */
    public static void startActivity(Context context, ArrayList<MediaInfo> imageList, int position){
        Intent intent = new Intent(context,PlayerUploadActivity.class);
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
        mediaList = (ArrayList<MediaInfo>) getIntent().getSerializableExtra("imageList");
        // Falls back to the first page when no position was passed.
        position = getIntent().getIntExtra("position",0);
        playListView = findViewById(R.id.rvPlayList);
        titleBar = findViewById(R.id.tb);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playListView.setLayoutManager(layoutManager);
        uploadListAdapter = new PlayerListUploadAdapter();
        uploadListAdapter.setNewData(mediaList);
        playListView.setAdapter(uploadListAdapter);

        final PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
        // With the snap helper each fling settles on exactly one item, so the horizontal list
        // behaves like a pager.
        pagerSnapHelper.attachToRecyclerView(playListView);
        // Scrolls with animation from the first item to the requested index rather than jumping
        // there.
        playListView.smoothScrollToPosition(position);

        playListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs on every state change, including the start of a drag, so a video from the
                // page being left stops playing.
                Jzvd.releaseAllVideos();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    public void initEvent() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the adapter release what it holds for its items.
        uploadListAdapter.onDestroy();
    }
}
