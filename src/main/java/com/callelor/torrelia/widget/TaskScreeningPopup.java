/*
 * Shows a bottom popup where the user picks one distance range and one reward range from fixed
 * grids and types free-text search, building, address and location filters. Each grid uses its own
 * adapter with single selection, and the first item of each starts out selected. On confirm,
 * `applyFilter` turns the selections into request values (distance multiplied by 1000, reward
 * mapped to a min and max pair), dismisses the popup and passes everything to the registered
 * `ScreeningListener`. Without a listener, confirm does nothing and the popup stays open.
 */
package com.callelor.torrelia.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.TaskScreeningItem;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvolio.android.open.widget.CustomGridLayoutManager;

import java.util.List;

public class TaskScreeningPopup extends razerdp.basepopup.BasePopupWindow implements View.OnClickListener {

    /**
     * Kept so that `initView` can build the grid layout managers.
     */
    private Context mContext;

    private DistanceAdapter distanceAdapter;
    private RewardAdapter rewardAdapter;

    private EditText searchEdit;
    private EditText addressEdit;
    private EditText buildEdit;
    private EditText locationEdit;


    public TaskScreeningPopup(Context context) {
        super(context);

        mContext = context;
        // The popup appears at the bottom of the screen.
        setPopupGravity(Gravity.BOTTOM);
        setBackground(new BitmapDrawable());

        initView();
        initEvent();
    }

    private void initView() {
        // `initView` finds its views in the layout returned by `onCreateContentView`. Both grids
        // use four columns with scrolling disabled, so the 9 distance items take 3 rows and the 8
        // reward items take 2.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_distance_range);
        CustomGridLayoutManager customGridLayoutManager = new CustomGridLayoutManager(mContext, 4);
        customGridLayoutManager.setScrollEnabled(false);
        recyclerView.setLayoutManager(customGridLayoutManager);
        distanceAdapter = new DistanceAdapter();
        recyclerView.setAdapter(distanceAdapter);
        // The first item is selected at start, so `applyFilter` always finds one selected distance
        // unless the data changes. Its value "0" is sent as "0".
        distanceAdapter.addData(new TaskScreeningItem("全部", "0", true));
        distanceAdapter.addData(new TaskScreeningItem("<3", "3"));
        distanceAdapter.addData(new TaskScreeningItem("<5", "5"));
        distanceAdapter.addData(new TaskScreeningItem("<10", "10"));
        distanceAdapter.addData(new TaskScreeningItem("<30", "30"));
        distanceAdapter.addData(new TaskScreeningItem("<50", "50"));
        distanceAdapter.addData(new TaskScreeningItem("<100", "100"));
        distanceAdapter.addData(new TaskScreeningItem("<300", "300"));
        distanceAdapter.addData(new TaskScreeningItem("<1000", "1000"));

        RecyclerView rewardRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_reward_amount);
        CustomGridLayoutManager rewardLayoutManager = new CustomGridLayoutManager(mContext, 4);
        rewardLayoutManager.setScrollEnabled(false);
        rewardRecyclerView.setLayoutManager(rewardLayoutManager);
        rewardAdapter = new RewardAdapter();
        rewardRecyclerView.setAdapter(rewardAdapter);
        // Reward items carry only a name; `applyFilter` derives the min and max from that name, so
        // names here must match its switch cases exactly.
        rewardAdapter.addData(new TaskScreeningItem("全部", true));
        rewardAdapter.addData(new TaskScreeningItem(">10"));
        rewardAdapter.addData(new TaskScreeningItem(">20"));
        rewardAdapter.addData(new TaskScreeningItem(">30"));
        rewardAdapter.addData(new TaskScreeningItem(">50"));
        rewardAdapter.addData(new TaskScreeningItem(">100"));
        rewardAdapter.addData(new TaskScreeningItem(">200"));
        rewardAdapter.addData(new TaskScreeningItem(">300"));

        searchEdit = (EditText) findViewById(R.id.et_search);
        addressEdit = (EditText) findViewById(R.id.tv_address);
        buildEdit = (EditText) findViewById(R.id.tv_build);
        locationEdit = (EditText) findViewById(R.id.tv_location);
    }

    private void initEvent() {
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        // A tap on the empty area outside the panel closes the popup without applying anything.
        findViewById(R.id.view_empty).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_confirm:
                // `applyFilter` calls the listener without a null check, so this guard is what
                // keeps confirm from failing when no listener is set.
                if (screeningListener != null) {
                    applyFilter();
                }
                break;
            case R.id.view_empty:
                dismiss();
        }
    }

    @Override
    public View onCreateContentView() {
        // Supplies the layout that all the `findViewById` lookups in this class search.
        return createPopupById(R.layout.pop_task_hall_screening);
    }

    /**
     * Distance grid adapter; a tap selects one item and clears the rest.
     */
    private class DistanceAdapter extends BaseQuickAdapter<TaskScreeningItem, BaseViewHolder> {

        public DistanceAdapter() {
            super(R.layout.item_task_screening);
        }

        @Override
        protected void convert(BaseViewHolder holder, final TaskScreeningItem item) {
            TextView textView = (TextView) holder.itemView;
            textView.setText(item.getName());
            holder.itemView.setSelected(item.isSelect());

            // Tapping the selected item leaves it selected, so there is always exactly one
            // selection.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!item.isSelect()) {
                        for (TaskScreeningItem taskScreeningItem : getData()) {
                            taskScreeningItem.setSelect(false);
                        }
                        item.setSelect(true);
                        notifyDataSetChanged();
                    }
                }
            });

        }
    }

    /**
     * Same single-selection behavior as `DistanceAdapter`, applied to the reward grid.
     */
    private class RewardAdapter extends BaseQuickAdapter<TaskScreeningItem, BaseViewHolder> {

        public RewardAdapter() {
            super(R.layout.item_task_screening);
        }

        @Override
        protected void convert(BaseViewHolder holder, final TaskScreeningItem item) {
            TextView textView = (TextView) holder.itemView;
            textView.setText(item.getName());
            holder.itemView.setSelected(item.isSelect());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!item.isSelect()) {
                        for (TaskScreeningItem taskScreeningItem : getData()) {
                            taskScreeningItem.setSelect(false);
                        }
                        item.setSelect(true);
                        notifyDataSetChanged();
                    }
                }
            });

        }
    }

    private ScreeningListener screeningListener;

    public void setScreeningListener(ScreeningListener screeningListener) {
        this.screeningListener = screeningListener;
    }

    /**
     * `maxDistance` and the reward bounds are numeric strings; `distanceName` is the shown label,
     * such as "<5".
     */
    public interface ScreeningListener {
        void onScreeningSelected(String maxDistance, String distanceName, String rewardMin,
                                 String rewardMax, String search, String build, String address
                                 , String location);
    }

    /**
     * Reads the four trimmed text fields and the selected item of each grid, then dismisses and
     * calls the listener.
     */
    private void applyFilter() {
        String searchString = searchEdit.getText().toString().trim();
        String buildString = buildEdit.getText().toString().trim();
        String addressString = addressEdit.getText().toString().trim();
        String locationString = locationEdit.getText().toString().trim();

        String distanceValue = "";
        String distanceName = "";
        List<TaskScreeningItem> distances = distanceAdapter.getData();
        for (TaskScreeningItem distance: distances) {
            if (distance.isSelect()) {
                // Item values are multiplied by 1000 before sending: "<5" has value "5" and
                // becomes "5000", and the first item "0" stays "0".
                distanceValue = String.valueOf(Integer.valueOf(distance.getValues()) * 1000);
                distanceName = distance.getName();
            }
        }

        String rewardMin = "";
        String rewardMax = "";
        List<TaskScreeningItem> rewards = rewardAdapter.getData();
        for (TaskScreeningItem reward: rewards) {
            if (reward.isSelect()) {
                // Each label maps to a bounded range that ends at the next label's bound, for
                // example ">20" gives 20 to 30, and ">300" gives 300 to 1000. The first item gives
                // 0 and 0. A name with no matching case leaves both empty.
                switch (reward.getName()) {
                    case "全部":
                        rewardMin = "0";
                        rewardMax = "0";
                        break;
                    case ">10":
                        rewardMin = "10";
                        rewardMax = "20";
                        break;
                    case ">20":
                        rewardMin = "20";
                        rewardMax = "30";
                        break;
                    case ">30":
                        rewardMin = "30";
                        rewardMax = "50";
                        break;
                    case ">50":
                        rewardMin = "50";
                        rewardMax = "100";
                        break;
                    case ">100":
                        rewardMin = "100";
                        rewardMax = "200";
                        break;
                    case ">200":
                        rewardMin = "200";
                        rewardMax = "300";
                        break;
                    case ">300":
                        rewardMin = "300";
                        rewardMax = "1000";
                        break;
                }
            }
        }

        // Dismissing first means the listener runs with the popup already closed.
        dismiss();
        screeningListener.onScreeningSelected(distanceValue, distanceName, rewardMin, rewardMax,
                searchString, buildString, addressString, locationString);
    }

}
