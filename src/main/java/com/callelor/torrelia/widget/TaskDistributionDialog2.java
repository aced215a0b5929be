/*
 * Shows a centered, non-cancelable dialog that lists staff who can be assigned to the task slot
 * `slotId`, lets the user narrow the list locally and pick one, then posts the assignment. The
 * current user's role sets the request `type` and `idType`. Each tab switch changes `type` and
 * reloads the list from the server. `servants` holds the last loaded list: search filters build
 * views over it, and selection flags are cleared across all of it. A successful assignment closes
 * the dialog and posts a `TaskUpdateEvent` on the default EventBus.
 */
package com.callelor.torrelia.widget;

import android.content.Context;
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
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.GravityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The dialog is sized with factor 0.6 and centered by the `GravityDialog` constructor call below.
 */
public class TaskDistributionDialog2 extends GravityDialog implements View.OnClickListener {

    private View mView;

    private TabLayout tabLayout;
    /**
     * Filled by `initData` and read by the tab listener, which only runs after construction has
     * finished.
     */
    private int role;
    private EditText regionNamesEdit;
    private EditText nameEdit;
    private EditText telephoneEdit;
    private TextView searchText;

    private ServantAdapter servantAdapter;

    /**
     * Server request type for the list. The adapter also reads it: only "Manager" hides the region
     * line, and `assignServant` maps only "Manager" to "ServantManager".
     */
    private String type = "Normal";
    /**
     * Sent as the "idtype" parameter: "Fix" for the two repair roles, "Slot" for everyone else.
     */
    private String idType;
    /**
     * Task slot id from the constructor, sent as "id" when loading and as "slot_id" when
     * assigning.
     */
    private String slotId;

    private TextView nameTagText;
    private View searchRegionLayout;

    /**
     * Full result of the last successful load. Search results are sub-lists holding the same
     * objects, so a selection flag set in a filtered view is still set here.
     */
    private List<Servant> servants = new ArrayList<>();

    /**
     * The steps run in order: views first, then listeners that need them, then the first load
     * using the role-derived type.
     */
    public TaskDistributionDialog2(Context context, String id) {
        super(context, 0.6f, Gravity.CENTER);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_task_distribution, null);
        setContentView(mView);
        slotId = id;

        initView();
        initEvent();
        initData();
    }

    private void initView() {
        tabLayout = mView.findViewById(R.id.tab_layout);
        regionNamesEdit = mView.findViewById(R.id.et_regionNames);
        nameEdit = mView.findViewById(R.id.et_name);
        telephoneEdit = mView.findViewById(R.id.et_telephone);
        searchText = mView.findViewById(R.id.tv_search);
        nameTagText = mView.findViewById(R.id.tv_name_tag);
        searchRegionLayout = mView.findViewById(R.id.ll_search_region);

        // Roles other than MAINTENANCESUPERVISOR and REPAIRMAN keep these default titles.
        String staffTabTitle = "监测员";
        String supervisorTabTitle = "监测主管";
        switch (UserCache.role(mContext)) {
            case Role.MAINTENANCESUPERVISOR:
                staffTabTitle = "维修员";
                supervisorTabTitle = "维修主管";
                break;
            case Role.REPAIRMAN:
                staffTabTitle = "维修员";
                supervisorTabTitle = "维修主管";
                break;

        }


        // Tab index 0 is the staff tab and index 1 the supervisor tab; `onTabSelected` relies on
        // this order to pick the type.
        tabLayout.addTab(tabLayout.newTab().setText(staffTabTitle));
        tabLayout.addTab(tabLayout.newTab().setText(supervisorTabTitle));

        RecyclerView recyclerView = mView.findViewById(R.id.recycler_view_task_distribution);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        servantAdapter = new ServantAdapter();
        recyclerView.setAdapter(servantAdapter);

    }

    private void initEvent() {
        mView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        mView.findViewById(R.id.btn_confirm).setOnClickListener(this);

        searchText.setOnClickListener(this);

        // The listener is attached after the tabs are added, so the first load comes from
        // `initData` and not from this listener.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (role == Role.REPAIRMAN || role == Role.MAINTENANCESUPERVISOR) {
                    if (tab.getPosition() == 0) {
                        type = "Fix";
                        nameTagText.setText("维修员：");
                        nameEdit.setHint("请输入维修员");
                        searchRegionLayout.setVisibility(View.VISIBLE);
                    } else {
                        type = "FixManager";
                        nameTagText.setText("维修主管：");
                        nameEdit.setHint("请输入维修主管");
                        searchRegionLayout.setVisibility(View.GONE);
                    }
                    // For a given role `idType` does not depend on the tab, so only `type`, the
                    // labels and the region search row change.
                    idType = "Fix";
                } else {
                    if (tab.getPosition() == 0) {
                        type = "Normal";
                        nameTagText.setText("监测员：");
                        nameEdit.setHint("请输入监测员");
                        searchRegionLayout.setVisibility(View.VISIBLE);
                    } else {
                        type = "Manager";
                        nameTagText.setText("监测主管：");
                        nameEdit.setHint("请输入监测主管");
                        searchRegionLayout.setVisibility(View.GONE);
                    }
                    idType = "Slot";
                }

                // Each selection replaces the list through a new request with the updated `type`.
                // Filter text already typed is not reapplied to the new list.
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

    private void initData() {
        // This matches the role used for the tab titles in `initView`, so the titles and the
        // request types agree.
        role = UserCache.role(getContext());
        if (role == Role.REPAIRMAN || role == Role.MAINTENANCESUPERVISOR) {
            type = "Fix";
            idType = "Fix";
        } else {
            type = "Normal";
            idType = "Slot";
        }
        loadServants();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.tv_search:
                // Filtering runs only against the last loaded `servants`, with no server request.
                String regionNames = regionNamesEdit.getText().toString().trim();
                String name = nameEdit.getText().toString().trim();
                String telephone = telephoneEdit.getText().toString().trim();
                // When all three fields are empty, the full loaded list is shown again.
                if (TextUtils.isEmpty(regionNames)
                        && TextUtils.isEmpty(name)
                        && TextUtils.isEmpty(telephone)) {
                    servantAdapter.replaceData(servants);
                } else {
                    List<Servant> servantList = new ArrayList<>();
                    for (Servant servant : servants) {
                        // A servant matches if any filled field matches, tried in order name,
                        // phone, then any region name. For example, name "Li" with phone "138"
                        // keeps someone whose name lacks "Li" but whose mobile contains "138".
                        // Empty fields are skipped.
                        if (!TextUtils.isEmpty(name) && servant.getName().contains(name)) {
                            servantList.add(servant);
                        } else if (!TextUtils.isEmpty(telephone) && servant.getMobile().contains(telephone)) {
                            servantList.add(servant);
                        } else if (servant.getRegionNames() != null) {
                            for (String regionName : servant.getRegionNames()) {
                                if (!TextUtils.isEmpty(regionNames) && regionName.contains(regionNames)) {
                                    servantList.add(servant);
                                    break;
                                }
                            }
                        }
                    }
                    servantAdapter.replaceData(servantList);
                }
                break;
            case R.id.btn_confirm:
                // Only the displayed rows are scanned. Single selection means at most one is
                // selected, and 0 means none, which shows a prompt instead of posting.
                int servantId = 0;
                for (Servant servant: servantAdapter.getData()) {
                    if (servant.isSelect()) {
                        servantId = Integer.parseInt(servant.getKey());
                    }
                }
                if (servantId != 0) {
                    assignServant(servantId);
                } else {
                    ToastUtils.showShort("请选择监测主管或监测员");
                }
                break;
        }
    }

    private void loadServants() {
        // Tagged with the context, sends the cached auth token, and passes `type`, `idType` and
        // `slotId` as query parameters.
        com.lzy.okgo.OkGo.<AMBaseDto<List<Servant>>>get(Constants.servantUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("type", type)
                .params("idtype", idType)
                .params("id", slotId)
                .execute(new NewsCallback<AMBaseDto<List<Servant>>>() {
                    @Override
                    public void onStart(com.lzy.okgo.request.base.Request<AMBaseDto<List<Servant>>, ? extends com.lzy.okgo.request.base.Request> request) {
                        super.onStart(request);

                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<List<Servant>>> response) {
                        // Only code 1 replaces `servants` and the shown rows; any other code
                        // leaves the previous list in place.
                        if (response.body().code == 1) {
                            servants = response.body().data;
                            servantAdapter.replaceData(servants);
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<List<Servant>>> response) {
                        super.onError(response);

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    private void assignServant(int servantId) {
        // Every type except "Manager" is sent as "Servant".
        String servantType = type.equals("Manager") ? "ServantManager" : "Servant";
        com.lzy.okgo.OkGo.<AMBaseDto<Empty>>post(Constants.assignUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("slot_id", slotId)
                .params("servant_type", servantType)
                .params("servant_id", servantId)
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onStart(com.lzy.okgo.request.base.Request<AMBaseDto<Empty>, ? extends com.lzy.okgo.request.base.Request> request) {
                        // The loading indicator is shown by casting `mContext` to `BaseActivity`,
                        // so assignment needs the dialog to be built from such an activity.
                        super.onStart(request);

                        ((BaseActivity) mContext).showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        ((BaseActivity) mContext).dismissLoading();

                        // The server message is shown whatever the code, so failures reach the
                        // user as well.
                        ToastUtils.showShort(response.body().msg);

                        // The dialog closes before the event is posted, so subscribers that
                        // refresh task lists run after it has been dismissed.
                        if (response.body().code == 1) {
                            dismiss();
                            EventBus.getDefault().post(new TaskUpdateEvent());
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        // Hides the loading indicator here too, so a failed request does not leave
                        // it showing.
                        super.onError(response);
                        ((BaseActivity) mContext).dismissLoading();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    /**
     * Row adapter for staff; selecting a row affects every loaded servant, not only the visible
     * rows.
     */
    private class ServantAdapter extends BaseQuickAdapter<Servant, BaseViewHolder> {
        public ServantAdapter() {
            super(R.layout.item_monitoring_personnel);
        }

        @Override
        protected void convert(BaseViewHolder holder, final Servant item) {
            holder.setText(R.id.tv_name, item.getName() + "(" + item.getMobile() + ")");
            holder.getView(R.id.tv_name).setSelected(item.isSelect());
            holder.getView(R.id.tv_locate).setSelected(item.isSelect());

            // `setGone(id, false)` hides the region line, so it shows for every type except
            // "Manager".
            if (type.equals("Manager")) {
                holder.setGone(R.id.tv_locate, false);
            } else {
                holder.setGone(R.id.tv_locate, true);
                // four region levels are shown, so at least four names are needed
                if (item.getRegionNames() == null || item.getRegionNames().size() < 4) {
                    holder.setText(R.id.tv_locate, "");
                } else {
                    // Only the first four names are joined: ["A","B","C","D","E"] becomes
                    // "A-B-C-D".
                    StringBuilder regionNames = new StringBuilder();
                    regionNames.append(item.getRegionNames().get(0)).append("-")
                            .append(item.getRegionNames().get(1)).append("-")
                            .append(item.getRegionNames().get(2)).append("-")
                            .append(item.getRegionNames().get(3));
                    holder.setText(R.id.tv_locate, regionNames.toString());
                }

            }

            // A tap on an already selected row does nothing; there is no way to deselect back to
            // none.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isSelect()) {
                        // Clearing the flag on the full list, not just the displayed one, means a
                        // servant selected before a search never stays selected alongside a new
                        // choice.
                        for (Servant servant: servants) {
                            servant.setSelect(false);
                        }
                        item.setSelect(true);
                        notifyDataSetChanged();
                    }
                }
            });

        }
    }
}
