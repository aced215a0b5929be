/*
 * Shows the user's bills as a paged list with pull-to-refresh, load-more and a filter popup opened
 * from the title bar's right button. refresh and refreshWithQuery reset the paging counters.
 * refresh then starts the unfiltered loadBills, and refreshWithQuery starts loadFilteredBills,
 * which uses the popup's filter. loadNextPage picks between the two loaders by whether the popup
 * holds filter params. Both loaders share currentPage and total and pass rows to setData, which
 * replaces the list while the refresh spinner is on and appends otherwise. Dates picked elsewhere
 * arrive as DateEvents over EventBus and go to the popup, and tapping an item's settlement month
 * opens its receipt PDF.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;

import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.BillManagementAdapter;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Billing;
import com.callelor.torrelia.event.DateEvent;
import com.callelor.torrelia.widget.BillScreeningPopup;
import com.callelor.torrelia.widget.TitleBar;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.request.GetRequest;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.EmptyLayout;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BillManagementActivity extends BaseActivity {

    private TitleBar titleBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private BillManagementAdapter billAdapter;
    private EmptyLayout emptyLayout;
    private BillScreeningPopup filterPopup;

    /**
     * Paging state shared by both loaders. currentPage is 1-based and only advances after a page
     * arrives while the server still has more rows. total counts the rows received so far and is
     * compared with the server's total.
     */
    private int currentPage = 1;
    private int pageSize = 10;
    private int total;

    @Override
    public int getLayoutId() {
        return R.layout.activity_bill_management;
    }

    @Override
    public void initView(Bundle savedInstanceState, View mContentView) {

        titleBar = mContentView.findViewById(R.id.title_bar);
        swipeRefreshLayout = mContentView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = mContentView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        billAdapter = new BillManagementAdapter();
        recyclerView.setAdapter(billAdapter);
        emptyLayout = mContentView.findViewById(R.id.empty_layout);

        // Registered here and unregistered in onDestroy, so onDateEvent only fires while this
        // screen exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initEvent() {

        titleBar.setOnTitleBarClickListener(new TitleBar.RightClickListener() {
            @Override
            public void onRightClick() {

                // The popup is built once and reused, so its filter persists between openings.
                // Each dismissal that leaves filter params reloads from page 1 through
                // refreshWithQuery. A dismissal without params leaves the list as it is.
                if (filterPopup == null) {
                    filterPopup = new BillScreeningPopup(mContext);
                    filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Apply filter
                            if (filterPopup != null && filterPopup.getFilterParams() != null) {
                                refreshWithQuery();
                            }
                        }
                    });
                }

                if (!filterPopup.isShowing()) {
                    filterPopup.showAsDropDown(titleBar);
                }
            }
        });

        // Pull-to-refresh goes through refresh, which loads with payer_id 0 and no date range,
        // whatever the popup holds.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Tapping the empty-data or network-error view retries through the same unfiltered
        // refresh.
        emptyLayout.setOnEmptyLayoutClickListener(new EmptyLayout.OnEmptyLayoutClickListener() {
            @Override
            public void onEmptyLayoutClick(int type) {
                refresh();
            }
        });

        billAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadNextPage();
            }
        },recyclerView);

        billAdapter.setOnItemChildClickListener(this::onSettlementClick);
    }

    private void onSettlementClick(BaseQuickAdapter adapter, View view, int position) {
        // Only the settlement-month child view reacts. Without a close_receipt URL, the user is
        // told the statement is still being generated.
        if (view.getId() == R.id.settlement_month){
            String url = billAdapter.getData().get(position).getClose_receipt();
            if (!TextUtils.isEmpty(url)){
                PDFActivity.newInstance(mContext,"结算单",url);
            }else {
                ToastUtils.showShort("结算单正在生成中，请稍后查看。");
            }

        }

    }

    @Override
    public void initData() {
        refresh();
    }

    /**
     * setRefreshing(true) is set inside the posted runnable before loading starts. setData relies
     * on that flag to replace the rows with the first page instead of appending it.
     */
    public void refresh() {
        currentPage = 1;
        total = 0;
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadBills();
            }
        });
    }


    public void refreshWithQuery() {
        currentPage = 1;
        total = 0;
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadFilteredBills();
            }
        });
    }

    private void loadNextPage() {
        // The next page keeps the filter that the popup has set.
        if (filterPopup != null && filterPopup.getFilterParams() != null) {
            loadFilteredBills();
        } else {
            loadBills();
        }
    }


    private void loadFilteredBills() {

        // Uses the same paging params as loadBills plus the popup's payer id. The date range is
        // the popup's filter params rendered with toString.
        GetRequest<AMBaseDto<Billing>> request = OkGo.<AMBaseDto<Billing>>get(Constants.billingUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("page", currentPage)
                .params("pageSize", pageSize)
                .params("payer_id", filterPopup.getSelectedPayerId())
                .params("application_date_range", filterPopup.getFilterParams().toString());

        request.execute(new NewsCallback<AMBaseDto<Billing>>() {

            @Override
            public void onStart(Request<AMBaseDto<Billing>, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Billing>> response) {

                Billing billing = response.body().data;
                if (response.body().code == 1) {
                    setData(billing.getList());
                    if (billing.getTotal() > 0) {
                        emptyLayout.hide();

                        // Example with pageSize 10 and a server total of 25: pages 1 and 2 bring
                        // total to 10 and then 20 and advance currentPage. Page 3 adds 5 rows, so
                        // total reaches 25, which is not below 25, and load-more ends.
                        total += billing.getList().size();
                        if (total < billing.getTotal()) {
                            currentPage++;
                            billAdapter.loadMoreComplete();
                            billAdapter.setEnableLoadMore(true);
                        } else {
                            if (billing.getTotal()<8){
                                //当总条数<8时，禁止加载更多，不显示提示
                                billAdapter.loadMoreEnd(true);
                            }else {
                                //有数据+页数达到底部时，禁止加载更多 展示提示语
                                billAdapter.loadMoreEnd(false);
                            }

                        }
                    } else {
                        // A server total of 0 shows the no-data layout in place of the list.
                        emptyLayout.show(EmptyLayout.NODATA);
                    }

                } else {
                    setData(billing.getList());
                    ToastUtils.showLong(response.body().msg);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<AMBaseDto<Billing>> response) {
                super.onError(response);
                // Any request failure shows the network-error layout, and a click on it runs
                // refresh.
                emptyLayout.show(EmptyLayout.NETWORK_ERROR);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Turning the spinner off here is what makes later load-more pages append in
                // setData.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadBills() {

        GetRequest<AMBaseDto<Billing>> request = OkGo.<AMBaseDto<Billing>>get(Constants.billingUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("page", currentPage)
                .params("pageSize", pageSize)
                .params("payer_id", 0);

        request.execute(new NewsCallback<AMBaseDto<Billing>>() {

            @Override
            public void onStart(Request<AMBaseDto<Billing>, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Billing>> response) {

                if (response.body().code == 1) {
                    Billing billing = response.body().data;
                    setData(billing.getList());
                    if (billing.getTotal() > 0) {
                        emptyLayout.hide();

                        total += billing.getList().size();
                        // Same paging rule as in loadFilteredBills: currentPage only advances
                        // while the rows received stay below the server total.
                        if (total < billing.getTotal()) {
                            currentPage++;
                            billAdapter.loadMoreComplete();
                            billAdapter.setEnableLoadMore(true);
                        } else {
                            if (billing.getTotal()<8){
                                //当总条数<8时，禁止加载更多，不显示提示
                                billAdapter.loadMoreEnd(true);
                            }else {
                                //有数据+页数达到底部时，禁止加载更多 展示提示语
                                billAdapter.loadMoreEnd(false);
                            }

                        }
                    } else {
                        // A server total of 0 shows the no-data layout.
                        emptyLayout.show(EmptyLayout.NODATA);
                    }

                } else {
                    ToastUtils.showLong(response.body().msg);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<AMBaseDto<Billing>> response) {
                super.onError(response);
                emptyLayout.show(EmptyLayout.NETWORK_ERROR);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Clearing the spinner here lets the next load-more page be appended instead of
                // replacing the list.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The spinner state decides replace versus append. During a refresh the first page replaces
     * the old rows, while load-more calls, which run with the spinner off, add to the end.
     */
    private void setData(List<Billing.BillingModel> list) {
        if (swipeRefreshLayout.isRefreshing()){
            billAdapter.setNewData(list);
        }else {
            billAdapter.addData(list);
        }
    }

    /**
     * Runs on the main thread. A date that arrives before the popup has ever been opened is
     * dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDateEvent(DateEvent event) {
        if (filterPopup != null) {
            filterPopup.applyPickedDate(event.date);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before the base teardown, matching the register in initView.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
