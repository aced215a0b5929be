package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.MessageNoticeAdapter;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.Message;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.event.MessageCountEvent;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.TabLayoutUtils;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.EmptyLayout;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Lists notification messages in two tabs. Tab position 0 maps to status 2 and position 1 to
 * status 1. Messages are requested pageSize at a time, starting from page 1.
 */
public class MessageNoticeActivity extends BaseActivity {

    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private EmptyLayout emptyLayout;

    private MessageNoticeAdapter adapter;

    // status: 2 = unread messages, 1 = read messages
    private int page = 1, pageSize = 10, status = 2;

    @Override
    public int getLayoutId() {
        return R.layout.activity_message_notice;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        tabLayout = contentView.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("未读消息"));
        tabLayout.addTab(tabLayout.newTab().setText("已读消息"));
        TabLayoutUtils.setTabMargins(mContext, tabLayout, 24, 24);

        swipeRefreshLayout = contentView.findViewById(R.id.swipe_refresh_layout);

        recyclerView = contentView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new MessageNoticeAdapter();
        recyclerView.setAdapter(adapter);

        emptyLayout = contentView.findViewById(R.id.empty_layout);
    }

    @Override
    public void initEvent() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is the first tab added in initView, so it selects status 2. Any other
                // position selects 1. Switching tabs calls refresh, which resets page to 1 before
                // the new status is requested.
                if (tab.getPosition() == 0) {
                    status = 2;
                } else {
                    status = 1;
                }
                refresh();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        emptyLayout.setOnEmptyLayoutClickListener(new EmptyLayout.OnEmptyLayoutClickListener() {
            @Override
            public void onEmptyLayoutClick(int status) {
                refresh();
            }
        });

        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadMore();
            }
        }, recyclerView);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                final Message.MessageModel item = MessageNoticeActivity.this.adapter.getItem(position);
                // A message with slotId 0 is shown in a dialog. Any other slotId fetches and opens
                // its task. Only status-2 items are passed to markAsRead, so already-read items
                // are not posted again.
                if (item.getSlotId() == 0) {
                    showMessageDialog(item, position);
                } else {
                    openTaskDetail(item.getSlotId());
                    if (item.getStatus() == 2) {
                        markAsRead(item.getId(), position);
                    }
                }
            }
        });
    }

    /**
     * Shows the message content and date. The message is marked read only when the close icon is
     * tapped, and only if its status is 2.
     */
    private void showMessageDialog(final Message.MessageModel item, final int position) {
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(R.layout.dialog_system_message).show();
        TextView tvContent = dialog.findViewById(R.id.tv_content);
        tvContent.setText(item.getContent());
        TextView tvDate = dialog.findViewById(R.id.tv_date);
        tvDate.setText(item.getDateline());
        ImageView ivClose = dialog.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (item.getStatus() == 2) {
                    markAsRead(item.getId(), position);
                }
            }
        });
        // Example: on a 1080-pixel-wide display, 1080 * 0.95 = 1026 pixels, truncated by the int
        // cast. The attributes are applied after show() has been called.
        Window window = dialog.getWindow();
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (display.getWidth() * 0.95);
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }

    @Override
    public void initData() {
        refresh();
    }

    /**
     * page is reset right away, but the indicator is switched on inside the posted Runnable before
     * requestMessages runs. setData reads isRefreshing to choose between its two adapter calls, so
     * this order matters.
     */
    public void refresh() {
        page = 1;
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                requestMessages();
            }
        });
    }

    /**
     * Uses the current page value, which onSuccess advanced after the previous page arrived.
     */
    private void loadMore() {
        requestMessages();
    }

    /**
     * Sends status, page and pageSize with the stored auth token. All three fields are read when
     * the request is built, so later changes to them do not affect a request already sent.
     */
    private void requestMessages() {
        ((GetRequest) ((GetRequest) ((GetRequest) ((GetRequest) ((GetRequest) OkGo.get(Constants.messageUrl)
                .tag(mContext))
                .headers("auth-token", UserCache.token(mContext)))
                .params("status", status))
                .params("page", page))
                .params("pageSize", pageSize))
                .execute(new NewsCallback<AMBaseDto<Message>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<Message>, ? extends Request> request) {
                        super.onStart(request);
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Message>> response) {
                        if (response.body().code == 1) {
                            Message data = response.body().data;
                            setData(data.getList());
                            // The adapter size is compared with total. While the adapter holds
                            // fewer items, page is incremented so the next load-more fetches the
                            // following page. Example: total 25 and pageSize 10. After pages 1 and
                            // 2 the adapter holds 20 < 25, so page becomes 3.
                            if (data.getTotal() > 0) {
                                emptyLayout.hide();
                                if (adapter.getData().size() < data.getTotal()) {
                                    page++;
                                    adapter.loadMoreComplete();
                                    adapter.setEnableLoadMore(true);
                                } else {
                                    // When every item is loaded, the argument depends on total:
                                    // true for a total of 1 to 3, false for 4 and up.
                                    if (data.getTotal() < 4) {
                                        adapter.loadMoreEnd(true);
                                    } else {
                                        adapter.loadMoreEnd(false);
                                    }
                                }
                            } else {
                                // A total of 0 shows the empty layout with code 3, and onError
                                // shows it with code 1. A response code other than 1 only shows
                                // the server message, and only when that message is not empty.
                                emptyLayout.show(EmptyLayout.NODATA);
                            }
                        } else {
                            if (!TextUtils.isEmpty(response.body().msg)) {
                                ToastUtils.showLong(response.body().msg);
                            }
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<Message>> response) {
                        super.onError(response);
                        emptyLayout.show(EmptyLayout.NETWORK_ERROR);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs after success or error, so the indicator is always cleared. During
                        // load-more it stays off, which sends setData to its other branch.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * The branch depends on the indicator: it is on for a request started by refresh() or a swipe,
     * and off for load-more.
     */
    private void setData(List<Message.MessageModel> data) {
        if (swipeRefreshLayout.isRefreshing()) {
            adapter.setNewData(data);
        } else {
            adapter.addData(data);
        }
    }

    /**
     * Sets the message status to 1 on the server. On success the row at position is removed.
     * position is the index captured when the row was tapped.
     */
    private void markAsRead(int id, final int position) {
        ((PostRequest) ((PostRequest) ((PostRequest) ((PostRequest) OkGo.post(Constants.messageStatusUrl)
                .tag(mContext))
                .headers("auth-token", UserCache.token(mContext)))
                .params("id", id))
                .params("status", 1))
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                        super.onStart(request);

                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        if (response.body().code == 1) {
                            if (adapter != null) {
                                adapter.remove(position);
                            }
                        } else {
                            if (!TextUtils.isEmpty(response.body().msg)) {
                                ToastUtils.showLong(response.body().msg);
                            }
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        super.onError(response);

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }
                });
    }

    /**
     * Roles 95 and 96 fetch from fixUrl. Every other role, including 4, 5 and 6, uses taskUrl.
     */
    private void openTaskDetail(int slotId) {
        String url = Constants.taskUrl;
        switch (UserCache.role(mContext)) {
            case Role.REVIEW:
                url = Constants.taskUrl;
                break;
            case Role.DISTRIBUTION:
                url = Constants.taskUrl;
                break;
            case Role.MONITORING:
                url = Constants.taskUrl;
                break;
            case Role.MAINTENANCESUPERVISOR:
                url = Constants.fixUrl;
                break;
            case Role.REPAIRMAN:
                url = Constants.fixUrl;
                break;
        }

        ((GetRequest) ((GetRequest) ((GetRequest) OkGo.get(url)
                .tag(mContext))
                .headers("auth-token", UserCache.token(mContext)))
                .params("slot_id", slotId))
                .execute(new NewsCallback<AMBaseDto<Task>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<Task>, ? extends Request> request) {
                        super.onStart(request);
                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Task>> response) {
                        dismissLoading();
                        if (response.body().code == 1) {
                            List<Task.TaskModel> list = response.body().data.getList();
                            // Only the first task in the list is opened. A null or empty list
                            // opens nothing.
                            if (list != null && list.size() > 0) {
                                Task.TaskModel task = list.get(0);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("taskDetails", task);
                                Class clazz = MyTaskDetailsActivity.class;
                                // roles 95 and 96 open the fix details screen
                                switch (UserCache.role(MessageNoticeActivity.this)) {
                                    case Role.MAINTENANCESUPERVISOR:
                                        clazz = MyFixDetailsActivity.class;
                                        break;
                                    case Role.REPAIRMAN:
                                        clazz = MyFixDetailsActivity.class;
                                        break;
                                }
                                ActivityNavigator.startActivity(mContext, clazz, bundle);
                            }
                        } else {
                            if (!TextUtils.isEmpty(response.body().msg)) {
                                ToastUtils.showLong(response.body().msg);
                            }
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<Task>> response) {
                        super.onError(response);
                        dismissLoading();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posts the number of items left in the adapter when the screen closes, after any removals
        // made by markAsRead.
        EventBus.getDefault().post(new MessageCountEvent(adapter.getItemCount()));
    }
}
