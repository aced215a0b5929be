/*
 * Lets the user bind and unbind two kinds of certification, shown in two recyclers: "Media"
 * entries in one and every other type in the other. initData fills both lists from the cached
 * user's authorizations, and nothing is fetched from the network at start. Typing a code and
 * tapping a button goes through onClick, a confirmation dialog and then certify. On server code 1,
 * certify replaces the cached list with the returned one and rebuilds both adapters. An adapter's
 * authorize callback goes through confirmUnbind to unbind, which sends a DELETE and, on code 1,
 * removes the entry from the cached user and from the matching adapter. Each request shows the
 * loading view in onStart and hides it in onFinish.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.ExclusiveCertificationAdapter;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.User;
import com.callelor.torrelia.entity.UserAuthorList;
import com.lzy.okgo.request.base.Request;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExclusiveCertificationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Two code fields: the code in directorInput is certified as type "ServantManager", and the
     * code in accountInput as type "Media".
     */
    private EditText directorInput, accountInput;

    private NestedScrollView scrollView;

    /**
     * mediaRecycler (recycler_view_type1) shows entries whose type is "Media", ignoring case;
     * servantRecycler shows all the rest.
     */
    private RecyclerView mediaRecycler, servantRecycler;
    /**
     * These are separate adapter instances, so each list keeps its own data, and unbind edits only
     * the one that matches the type being removed.
     */
    private ExclusiveCertificationAdapter mediaAdapter, servantAdapter;

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        directorInput = contentView.findViewById(R.id.et_director_certification);
        accountInput = contentView.findViewById(R.id.et_account_certification);
        scrollView = contentView.findViewById(R.id.nsv_scroll);
        mediaRecycler = contentView.findViewById(R.id.recycler_view_type1);
        servantRecycler = contentView.findViewById(R.id.recycler_view_type2);
        mediaRecycler.setLayoutManager(new LinearLayoutManager(this));
        servantRecycler.setLayoutManager(new LinearLayoutManager(this));

        mediaAdapter = new ExclusiveCertificationAdapter();
        servantAdapter = new ExclusiveCertificationAdapter();

        mediaRecycler.setAdapter(mediaAdapter);
        servantRecycler.setAdapter(servantAdapter);

        // 滚动视图先于子视图获取焦点，触摸时请求焦点
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        // Returning false leaves the touch unconsumed, so scrolling still happens. The scroll
        // view, which FOCUS_BEFORE_DESCENDANTS lets try for focus before its children, asks for
        // focus on every touch.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });
        // Both lists send their authorize callback to the same unbind confirmation with the type
        // and type id the adapter reports, so the removal path is the same whichever list was
        // tapped.
        mediaAdapter.setAuthorizeListener(new ExclusiveCertificationAdapter.AuthorizeListener() {
            @Override
            public void onAuthorize(String type, int typeId) {
                confirmUnbind(type, typeId);
            }
        });
        servantAdapter.setAuthorizeListener(new ExclusiveCertificationAdapter.AuthorizeListener() {
            @Override
            public void onAuthorize(String type, int typeId) {
                confirmUnbind(type, typeId);
            }
        });

    }

    /**
     * The dialog text is fixed, and the title argument is only passed on to certify as the
     * certification type, e.g. "Media" with the typed code. Because of setCancelable(false), only
     * the two buttons close the dialog, not a back press or an outside tap.
     */
    private void confirmCertify(String title, String authorize) {
        final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(R.layout.dialog_confirm).setCancelable(false).show();
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        tv_title.setText("认证");

        TextView tv_content = dialog.findViewById(R.id.tv_content);
        tv_content.setText("是否确定认证的此账号？");

        // 取消按钮
        View btn_cancel = dialog.findViewById(R.id.btn_negative);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 确定按钮
        View btn_confirm = dialog.findViewById(R.id.btn_positive);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // certify only starts an asynchronous request, so the dialog is dismissed straight
                // away and the loading view covers the wait.
                certify(title, authorize);
                dialog.dismiss();
            }
        });
    }
    /**
     * Uses the same non-cancelable dialog as confirmCertify, but for removal; title and authorize
     * are the type and type id passed on to unbind.
     */
    private void confirmUnbind(String title, int authorize) {
        final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(R.layout.dialog_confirm).setCancelable(false).show();
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        tv_title.setText("认证解绑");

        TextView tv_content = dialog.findViewById(R.id.tv_content);
        tv_content.setText("是否确定解绑已认证的账号？");

        // 取消按钮
        View btn_cancel = dialog.findViewById(R.id.btn_negative);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 确定按钮
        View btn_confirm = dialog.findViewById(R.id.btn_positive);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unbind(title, authorize);
                dialog.dismiss();
            }
        });
    }



    @Override
    public int getLayoutId() {
        return R.layout.activity_exclusive_certification;
    }

    @Override
    public void initEvent() {
        // Both certify buttons share this activity's onClick, which tells them apart by view id.
        findViewById(R.id.tv_director_certification).setOnClickListener(this);
        findViewById(R.id.tv_account_certification).setOnClickListener(this);
    }

    @Override
    public void initData() {
        // The lists come only from the locally cached user, so they show whatever UserCache last
        // stored.
        loadAuthorizes();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_director_certification:
                // trim() makes a code of only spaces count as empty, so it gets the toast instead
                // of the dialog.
                String authCode = directorInput.getText().toString().trim();
                if (!TextUtils.isEmpty(authCode)) {
                    // The type sent to the server depends on which button was tapped, not on what
                    // the field contains.
                    confirmCertify("ServantManager", authCode);
                } else {
                    ToastUtils.showLong("请输入主管认证码");
                }
                break;
            case R.id.tv_account_certification:
                authCode = accountInput.getText().toString().trim();
                if (!TextUtils.isEmpty(authCode)) {
                    confirmCertify("Media", authCode);
                } else {
                    ToastUtils.showLong("请输入账号认证码");
                }
                break;
            default:
                break;
        }
    }

    // 加载认证信息
    private void loadAuthorizes() {
        // If there is no cached user, or it has no authorizations, neither adapter is given data
        // and both keep what they had.
        User user = UserCache.user(mContext);
        if(user != null){
            List<User.Authorizes> authorizes = user.getAuthorizes();
            if (authorizes != null && authorizes.size() > 0) {
                List<User.Authorizes> mediaAuthorizes = new ArrayList<>();
                List<User.Authorizes> servantAuthorizes = new ArrayList<>();
                // Each entry is copied field by field (type, createdAt, name, type_id) into a new
                // object, so the adapters hold objects separate from the cached user's; unbind
                // later edits the two separately.
                for (User.Authorizes a : authorizes) {
                    // The split ignores case on "Media": "media" and "MEDIA" go to the media list,
                    // while "ServantManager" or any other type goes to the servant list.
                    if (a.getType().equalsIgnoreCase("Media")) {
                        User.Authorizes temp = new User.Authorizes();
                        temp.setType(a.getType());
                        temp.setCreatedAt(a.getCreatedAt());
                        temp.setName(a.getName());
                        temp.setType_id(a.getType_id());
                        mediaAuthorizes.add(temp);
                    }else {
                        User.Authorizes temp = new User.Authorizes();
                        temp.setType(a.getType());
                        temp.setCreatedAt(a.getCreatedAt());
                        temp.setName(a.getName());
                        temp.setType_id(a.getType_id());
                        servantAuthorizes.add(temp);
                    }
                }
                mediaAdapter.setNewData(mediaAuthorizes);
                servantAdapter.setNewData(servantAuthorizes);
            }
        }

    }

    // 认证解绑
    private void unbind(String type, int id) {
        // The cached user supplies the auth-token header and is edited again in onSuccess once the
        // server confirms the removal.
        User currentUser = UserCache.user(mContext);
        // Sends a DELETE to the same authorizeUrl that certify posts to, with type and type_id as
        // parameters.
        com.lzy.okgo.OkGo.<AMBaseDto<Empty>>delete(Constants.authorizeUrl)
                .tag(mContext)
                .headers("auth-token", currentUser.getToken())
                .params("type", type)
                .params("type_id",id)
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                        super.onStart(request);
                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        ToastUtils.showLong(response.body().msg);
                        // Only code 1 changes the lists and the cached user. Any other code just
                        // shows the server message.
                        if (response.body().code == 1) {
                            // The cached user drops the authorisation too, as the certify path updates it.
                            Iterator<User.Authorizes> cached = currentUser.getAuthorizes().iterator();
                            while (cached.hasNext()) {
                                User.Authorizes a = cached.next();
                                // A cached entry is removed only when both the type (ignoring
                                // case) and the type_id match; e.g. Media 7 removes Media 7 but
                                // keeps ServantManager 7.
                                if (a.getType().equalsIgnoreCase(type) && a.getType_id() == id) {
                                    cached.remove();
                                }
                            }
                            // Writing the user back means later reads of the cached user, as in
                            // loadAuthorizes, see the removal.
                            UserCache.update(mContext, currentUser);
                            // Only the list for the removed type is edited. Inside that list,
                            // entries are matched by type_id alone, since the list was already
                            // chosen by type.
                            if(type.equalsIgnoreCase("Media")){
                                //媒介
                                List<User.Authorizes> data = mediaAdapter.getData();
                                Iterator<User.Authorizes> iterator = data.iterator();
                                while(iterator.hasNext()){
                                    int typeId = iterator.next().getType_id();
                                    if(typeId == id){
                                        iterator.remove();
                                    }
                                }
                                // The list from getData is edited in place through its iterator
                                // and then passed back through setNewData, so the adapter shows
                                // the shorter list.
                                mediaAdapter.setNewData(data);

                            }else {
                                //主管
                                List<User.Authorizes> data = servantAdapter.getData();
                                Iterator<User.Authorizes> iterator = data.iterator();
                                while(iterator.hasNext()){
                                    int typeId = iterator.next().getType_id();
                                    if(typeId == id){
                                        iterator.remove();
                                    }
                                }
                                servantAdapter.setNewData(data);

                            }



                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        // There is no extra handling on error: the removal is not applied
                        // anywhere, and onFinish still hides the loading view.
                        super.onError(response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // onFinish runs after both success and error, so the loading view is
                        // hidden here once for either outcome.
                        dismissLoading();
                    }
                });
    }

    // 认证
    private void certify(String type, String authCode) {
        // Posts the code with the account type and the cached user's mobile number and token; the
        // same cached user object is used in onSuccess to store the result.
        User currentUser = UserCache.user(mContext);
        com.lzy.okgo.OkGo.<AMBaseDto<UserAuthorList>>post(Constants.authorizeUrl)
                .tag(mContext)
                .headers("auth-token", currentUser.getToken())
                .params("type", type)
                .params("mobile", currentUser.getMobile())
                .params("auth_code", authCode)
                .execute(new NewsCallback<AMBaseDto<UserAuthorList>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<UserAuthorList>, ? extends Request> request) {
                        super.onStart(request);
                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<UserAuthorList>> response) {
                        ToastUtils.showLong(response.body().msg);
                        if (response.body().code == 1) {
                            // The cached list is cleared and refilled in place, so after success
                            // it holds exactly what the server returned; e.g. three returned
                            // entries leave three cached.
                            currentUser.getAuthorizes().clear();
                            currentUser.getAuthorizes().addAll(response.body().data.getAuthorizes());
                            UserCache.update(mContext, currentUser);
                            // update UI

                            if (currentUser != null) {
                                List<User.Authorizes> authorizes = currentUser.getAuthorizes();
                                // When the returned list is empty, neither adapter is updated and
                                // both keep their earlier entries.
                                if (authorizes != null && authorizes.size() > 0) {
                                    List<User.Authorizes> mediaAuthorizes = new ArrayList<>();
                                    List<User.Authorizes> servantAuthorizes = new ArrayList<>();
                                    // Same split and copy as loadAuthorizes, but applied through
                                    // setNewData.
                                    for (User.Authorizes a : authorizes) {
                                        if (a.getType().equalsIgnoreCase("Media")) {
                                            User.Authorizes temp = new User.Authorizes();
                                            temp.setType(a.getType());
                                            temp.setCreatedAt(a.getCreatedAt());
                                            temp.setName(a.getName());
                                            temp.setType_id(a.getType_id());
                                            mediaAuthorizes.add(temp);
                                        }else {
                                            User.Authorizes temp = new User.Authorizes();
                                            temp.setType(a.getType());
                                            temp.setCreatedAt(a.getCreatedAt());
                                            temp.setName(a.getName());
                                            temp.setType_id(a.getType_id());
                                            servantAuthorizes.add(temp);
                                        }
                                    }
                                    mediaAdapter.setNewData(mediaAuthorizes);
                                    servantAdapter.setNewData(servantAuthorizes);
                                }
                            }
                            // end update ui
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<UserAuthorList>> response) {
                        super.onError(response);
                        // A failed request shows a generic failure toast after the base callback's
                        // own handling.
                        ToastUtils.showLong("内部错误，认证失败");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Hides the loading view after both success and error, as unbind does.
                        dismissLoading();
                    }
                });
    }

}
