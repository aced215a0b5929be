/*
 * Bottom-centered popup that lists tasks in a vertical RecyclerView under a header built from the
 * first task: its distance from the current Location, its locate1 value and its locate2 value.
 * Everything is filled once in the constructor through initViews. tasks must be non-empty, because
 * index 0 is read.
 */
package com.callelor.torrelia.popup;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.MapAddressAdapter;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.entity.Task;
import com.alvolio.android.open.tool.GeoUtil;

import java.util.List;

public class MapAddressPopup extends razerdp.basepopup.BasePopupWindow {

    private List<Task.TaskModel> tasks;

    private MapAddressAdapter mapAdapter;

    private RecyclerView addressList;



    public MapAddressPopup(Context context, List<Task.TaskModel> tasks) {
        super(context);

        this.tasks = tasks;

        setPopupGravity(Gravity.BOTTOM | Gravity.CENTER);

        init();
    }

    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.popupwindow_address_map);
    }

    private void init() {
        initViews();
        initEvent();
    }

    private void initViews() {
        addressList = (RecyclerView) findViewById(R.id.rvMapAddress);

        TextView tvDistance = (TextView) findViewById(R.id.tv_distance);

        TextView tvLocate1 = (TextView) findViewById(R.id.tv_locate1);

        TextView tvLocate2 = (TextView) findViewById(R.id.tv_locate2);

        // GeoUtil.getDistance takes longitude before latitude for both points, with the device
        // position from the static Location fields passed first. Its result is appended as is
        // after the label.
        tvDistance.setText("距离" + GeoUtil.getDistance(Location.longitude, Location.latitude,tasks.get(0).getLongitude(), tasks.get(0).getLatitude()));

        tvLocate1.setText("标志物名称:" + tasks.get(0).getLocate1());

        tvLocate2.setText("详细地址:" + tasks.get(0).getLocate2());


        // A layout manager must be set, or RecyclerView lays out no rows.
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        addressList.setLayoutManager(manager);

        mapAdapter = new MapAddressAdapter();

        addressList.setAdapter(mapAdapter);

        // The same list feeds both the header and the adapter rows.
        mapAdapter.setNewData(tasks);
    }

    private void initEvent() {
    }

    @Override
    protected Animation onCreateShowAnimation() {
        return null;
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        return null;
    }
}
