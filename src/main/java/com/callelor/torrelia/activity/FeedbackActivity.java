/*
 * Collects a feedback theme and body, checks that both are filled in, and posts them with the
 * cached auth token. The screen closes only when the server answers code 1. The loading view is
 * hidden in onSuccess and onError, because onFinish here only calls the base method.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Empty;
import com.lzy.okgo.request.base.Request;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.ToastUtils;

public class FeedbackActivity extends BaseActivity {

    private EditText themeInput, contentInput;


    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        themeInput = contentView.findViewById(R.id.et_theme);
        contentInput = contentView.findViewById(R.id.et_content);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {
        // The confirm button is the only trigger; initData stays empty because the form needs
        // nothing loaded.
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }

    /**
     * The theme is checked before the content, so when both are empty only the theme prompt shows.
     * trim() makes input of only spaces count as empty.
     */
    private void submitFeedback() {
        String theme = themeInput.getText().toString().trim();
        String content = contentInput.getText().toString().trim();
        if (TextUtils.isEmpty(theme)) {
            ToastUtils.showLong("请输入主题");
        } else if (TextUtils.isEmpty(content)) {
            ToastUtils.showLong("请输入内容");
        } else {
            sendFeedback(theme, content);

        }
    }
    // 提交反馈信息
    private void sendFeedback(String theme, String content) {
        // The theme is sent as "title", and the token comes from UserCache.token rather than from
        // a User object.
        com.lzy.okgo.OkGo.<AMBaseDto<Empty>> post(Constants.feedbackUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("title", theme)
                .params("content", content)
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                        super.onStart(request);
                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        ToastUtils.showLong(response.body().msg);
                        // The loading view is hidden here and in onError because onFinish only
                        // calls super.
                        dismissLoading();
                        // Any other code shows the server message and leaves the screen open with
                        // the typed text still there.
                        if(response.body().code == 1) {
                            ActivityNavigator.finish(mContext);
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<Empty>> response) {
                        super.onError(response);
                        dismissLoading();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

}
