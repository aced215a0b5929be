/*
 * Assigns a slot to a staff member or supervisor, picked from a server-provided list. The
 * constructor keeps the date part of the given deadline, builds two tabs and an adapter, then
 * initData reads the user's role and loads the first list. Switching tabs changes the request's
 * type and reloads the list. The search button filters the last loaded list locally without a
 * request. Confirm needs a deadline and a selected person, then POSTs the assignment and, on
 * success, closes the dialog and posts a TaskUpdateEvent. Picking the deadline hides this dialog
 * and shows it again after a date is chosen.
 */
package com.callelor.torrelia.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.Servant;
import com.callelor.torrelia.event.TaskUpdateEvent;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.DateUtils2;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.GravityDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TaskDistributionDialog extends GravityDialog implements View.OnClickListener {

    private View mView;

    private TabLayout tabLayout;
    private ServantAdapter servantAdapter;

    private EditText regionNamesInput, nameInput, telephoneInput;
    private TextView searchView, nameTagView;
    private View searchRegionLayout;

    private TextView takeEndView;
    /**
     * Holds only the text before the first space, so an input like "yyyy-MM-dd HH:mm" keeps just
     * the date; null when the constructor gets an empty value.
     */
    private String takeEnd;

    private String slotId;
    private int role;
    /**
     * Sent as the "type" request parameter. It is "Normal" or "Manager" for monitoring roles and
     * "Fix" or "FixManager" for the repairman and maintenance supervisor roles.
     */
    private String type = "Normal";
    /**
     * Sent as "idtype": "Fix" for the two fix roles, "Slot" otherwise.
     */
    private String idType;
    /**
     * The full list from the last successful load. Search filters it, and the selection flags live
     * on these objects.
     */
    private List<Servant> servants = new ArrayList<>();

    public TaskDistributionDialog(Context context, String slotId, String takeEnd) {
        super(context, 0.6f, Gravity.CENTER);
        // The dialog can only be closed through its own buttons or a successful assignment.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_fix_distribution, null);
        setContentView(mView);

        this.slotId = slotId;
        if (!TextUtils.isEmpty(takeEnd)) {
            this.takeEnd = takeEnd.split(" ")[0];
        }

        initView();
        initEvent();
        // Tabs are added in initView before initEvent attaches the selection listener, so the
        // first tab's auto-selection fires no callback and initData performs the first load
        // instead.
        initData();
    }

    private void initView() {
        tabLayout = mView.findViewById(R.id.tab_layout);

        regionNamesInput = mView.findViewById(R.id.et_regionNames);
        nameInput = mView.findViewById(R.id.et_name);
        telephoneInput = mView.findViewById(R.id.et_telephone);

        searchView = mView.findViewById(R.id.tv_search);
        nameTagView = mView.findViewById(R.id.tv_name_tag);
        searchRegionLayout = mView.findViewById(R.id.ll_search_region);

        // The switch has only a default branch, so every role builds the same two tabs; the two
        // fix roles get the first label of each pair and all other roles get the second.
        switch (UserCache.role(mContext)) {
            default:
                boolean fixRole = UserCache.role(mContext) == Role.REPAIRMAN || UserCache.role(mContext) == Role.MAINTENANCESUPERVISOR;
                tabLayout.addTab(tabLayout.newTab().setText(fixRole ? "维修员" : "监测员"));
                tabLayout.addTab(tabLayout.newTab().setText(fixRole ? "维修主管" : "监测主管"));

                RecyclerView recyclerView = mView.findViewById(R.id.recycler_view_task_distribution);
                recyclerView.setLayoutManager(new LinearLayoutManager(mContext));

                servantAdapter = new ServantAdapter();
                recyclerView.setAdapter(servantAdapter);
                break;
        }
    }

    private void initEvent() {
        mView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        mView.findViewById(R.id.btn_confirm).setOnClickListener(this);

        takeEndView = mView.findViewById(R.id.et_take_end);
        mView.findViewById(R.id.ll_take_end).setOnClickListener(this);
        takeEndView.setText(takeEnd);

        searchView.setOnClickListener(this);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // roles 95 and 96 assign maintenance staff
                if (role == Role.REPAIRMAN || role == Role.MAINTENANCESUPERVISOR) {
                    // Tab 0 lists ordinary staff and shows the region search field; tab 1 lists
                    // supervisors and hides it.
                    if (tab.getPosition() == 0) {
                        type = "Fix";
                        nameTagView.setText("维修员：");
                        nameInput.setHint("请输入维修员");

                        searchRegionLayout.setVisibility(View.VISIBLE);
                    } else {
                        type = "FixManager";
                        nameTagView.setText("维修主管：");
                        nameInput.setHint("请输入维修主管");

                        searchRegionLayout.setVisibility(View.GONE);
                    }
                    idType = "Fix";
                } else {
                    if (tab.getPosition() == 0) {
                        type = "Normal";
                        nameTagView.setText("监测员：");
                        nameInput.setHint("请输入监测员");

                        searchRegionLayout.setVisibility(View.VISIBLE);
                    } else {
                        type = "Manager";
                        nameTagView.setText("监测主管：");
                        nameInput.setHint("请输入监测主管");

                        searchRegionLayout.setVisibility(View.GONE);
                    }
                    idType = "Slot";
                }
                // Reloading replaces the list, so a person selected under the previous tab is no
                // longer in the data that confirm reads.
                loadServants();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void showTakeEndPicker() {
        //时间选择器
        new TimePickerBuilder(mContext, (date, v) -> {//选中事件回调
            // The picker shows only year, month and day, so the stored deadline is a plain
            // "yyyy-MM-dd" string.
            String takeEnd = DateUtils2.formatDate(date, new SimpleDateFormat("yyyy-MM-dd"));
            this.takeEnd = takeEnd;
            takeEndView.setText(this.takeEnd);
            // Re-shows this dialog, which was dismissed before the picker opened. If the picker is
            // closed without choosing, this dialog stays hidden.
            show();
        })
                .setType(new boolean[]{true, true, true, false, false, false})
                .setLabel("年", "月", "日", "", "", "")
                .setContentTextSize(18)
                .setCancelColor(Color.BLACK)
                .setSubmitColor(mContext.getResources().getColor(R.color.colorPrimary))
                .build()
                .show();
    }

    private void initData() {
        this.role = UserCache.role(getContext());
        // Sets the starting type and idType to match tab 0 for the role, because the initial tab
        // fires no selection callback.
        if (role == Role.REPAIRMAN || role == Role.MAINTENANCESUPERVISOR) {
            this.type = "Fix";
            this.idType = "Fix";
        } else {
            this.type = "Normal";
            this.idType = "Slot";
        }

        loadServants();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.ll_take_end:
                dismiss();
                showTakeEndPicker();
                break;
            case R.id.btn_confirm: {
                if (TextUtils.isEmpty(takeEnd)) {
                    ToastUtils.showShort("请选择期望修复日期");
                    return;
                }

                // Zero means nothing is selected. The adapter's click handler keeps at most one
                // item selected, so the loop finds a single id.
                int servantId = 0;
                // Reads only the rows shown now, so a selected person hidden by the current search
                // is not found.
                for (Servant ser : servantAdapter.getData()) {
                    if (ser.isSelect()) {
                        // The key must be numeric, or parseInt throws.
                        servantId = Integer.parseInt(ser.getKey());
                    }
                }

                if (servantId != 0) {
                    assignServant(servantId);
                } else {
                    ToastUtils.showShort("请选择维修主管或维修员");
                }
                break;
            }
            case R.id.tv_search: {
                String regionNames = regionNamesInput.getText().toString().trim();
                String name = nameInput.getText().toString().trim();
                String telephone = telephoneInput.getText().toString().trim();

                // With all three fields empty, the full loaded list is restored.
                if (TextUtils.isEmpty(regionNames) && TextUtils.isEmpty(name) && TextUtils.isEmpty(telephone)) {
                    servantAdapter.replaceData(servants);
                } else {
                    List<Servant> findServants = new ArrayList<>();
                    for (Servant servant : servants) {
                        // Name is checked first, then phone, then regions. The else-if chain and
                        // the break add each person at most once. Matching is a case-sensitive
                        // substring test, so typing "12" in the phone field matches any number
                        // containing 12.
                        if (!TextUtils.isEmpty(name) && servant.getName().contains(name)) {
                            findServants.add(servant);
                        } else if (!TextUtils.isEmpty(telephone) && servant.getMobile().contains(telephone)) {
                            findServants.add(servant);
                        } else if (servant.getRegionNames() != null) {
                            for (String region : servant.getRegionNames()) {
                                if (!TextUtils.isEmpty(regionNames) && region.contains(regionNames)) {
                                    findServants.add(servant);
                                    break;
                                }
                            }
                        }
                    }
                    servantAdapter.replaceData(findServants);
                }

                break;
            }
        }
    }

    private void loadServants() {
        OkGo.<AMBaseDto<List<Servant>>>get(Constants.servantUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("type", type)
                .params("idtype", idType)
                .params("id", slotId)
                .execute(new NewsCallback<AMBaseDto<List<Servant>>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<List<Servant>>, ? extends Request> request) {
                        super.onStart(request);
                    }

                    @Override
                    public void onSuccess(Response<AMBaseDto<List<Servant>>> response) {
                        // Any code other than 1 keeps the previous list.
                        if (response.body().code == 1) {
                            servants = response.body().data;
                            servantAdapter.replaceData(servants);
                        }
                    }

                    @Override
                    public void onError(Response<AMBaseDto<List<Servant>>> response) {
                        super.onError(response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    private void assignServant(int servantId) {
        String url = Constants.assignFixUrl;
        if (type.equals("Manager")) {
        }

        // Sends the slot id, the date-only deadline and the numeric servant id.
        OkGo.<AMBaseDto<Empty>>post(url)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("slot_id", slotId)
                .params("take_end", takeEnd)
                .params("servant_id", servantId)
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                        super.onStart(request);
                        ((BaseActivity) mContext).showLoading();
                    }

                    @Override
                    public void onSuccess(Response<AMBaseDto<Empty>> response) {
                        ((BaseActivity) mContext).dismissLoading();
                        // The server message is shown whether or not the call succeeded.
                        ToastUtils.showShort(response.body().msg);
                        if (response.body().code == 1) {
                            // Dismisses the outer dialog, not this callback object.
                            TaskDistributionDialog.this.dismiss();

                            // Posts to the default EventBus for any subscribers.
                            EventBus.getDefault().post(new TaskUpdateEvent());
                        }
                    }

                    @Override
                    public void onError(Response<AMBaseDto<Empty>> response) {
                        super.onError(response);
                        ((BaseActivity) mContext).dismissLoading();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    private class ServantAdapter extends BaseQuickAdapter<Servant, BaseViewHolder> {

        public ServantAdapter() {
            super(R.layout.item_monitoring_personnel);
        }

        @Override
        protected void convert(BaseViewHolder helper, Servant servant) {
            helper.setText(R.id.tv_name, servant.getName() + "(" + servant.getMobile() + ")");

            helper.getView(R.id.tv_name).setSelected(servant.isSelect());
            helper.getView(R.id.tv_locate).setSelected(servant.isSelect());
            // The region line is hidden only for "Manager"; "FixManager" rows still show it.
            if (type.equals("Manager")) {
                helper.setGone(R.id.tv_locate, false);
            } else {
                helper.setGone(R.id.tv_locate, true);
                // Shows the first four regions joined by dashes, so ["A","B","C","D","E"] displays
                // "A-B-C-D"; fewer than four regions gives an empty line.
                if (servant.getRegionNames() != null && servant.getRegionNames().size() >= 4) {
                    helper.setText(R.id.tv_locate, servant.getRegionNames().get(0) + "-" + servant.getRegionNames().get(1) + "-" + servant.getRegionNames().get(2) + "-" + servant.getRegionNames().get(3));
                } else {
                    helper.setText(R.id.tv_locate, "");
                }
            }

            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an already selected row does nothing, so a selection cannot be
                    // cleared this way.
                    if (!servant.isSelect()) {
                        // Clears the flags across the whole loaded list, not only the shown rows,
                        // so exactly one person stays selected.
                        for (Servant item : servants) {
                            item.setSelect(false);
                        }
                        servant.setSelect(true);
                        // Redraws every row so the previous selection loses its highlight.
                        notifyDataSetChanged();
                    }
                }
            });
        }

    }

}
