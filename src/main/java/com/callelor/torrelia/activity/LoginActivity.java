/*
 * Login screen for the app. On start it fills the fields from any cached user, creates .nomedia
 * marker files in three cache subfolders, deletes a leftover downloaded installer, starts the
 * version-check and support-contact requests, and shows the privacy dialog until it is accepted.
 * The login button checks the phone and password, then posts them. Response code 1 saves the
 * session and opens MainActivity. Code 2 stores the download info in the static
 * Configs.DownloadKey fields and offers an upgrade. Code 3 lists several accounts in a dialog and
 * logs in again by user id, with selectedUserIndex shared between the spinner listener and the
 * confirm button. uploadErr gathers device and memory figures and posts them with an error report,
 * saving an ErrorRecord locally when the upload is not accepted.
 */
package com.callelor.torrelia.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callelor.torrelia.EwApplication;
import com.callelor.torrelia.MainActivity;
import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.LocationSpinnerAdapter;
import com.callelor.torrelia.common.Configs;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.JpushUtils;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.util.ApkInstaller;
import com.callelor.torrelia.util.ConfigPrefs;
import com.callelor.torrelia.util.DeviceUtils;
import com.alvolio.android.open.tool.JsonUtils;
import com.callelor.torrelia.util.Logger;
import com.callelor.torrelia.util.Md5Utils;
import com.callelor.torrelia.util.NetworkInfoUtils;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.ContactsBean;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.ErrorRecord;
import com.callelor.torrelia.entity.MultiUser;
import com.callelor.torrelia.entity.User;
import com.callelor.torrelia.fragment.DownLoadApkFragment;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.google.gson.reflect.TypeToken;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.X5ProgressBarWebView;
import com.seldafen.ads.yhtad.YHTAdListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.angmarch.views.NiceSpinner;
import org.angmarch.views.OnSpinnerItemSelectedListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页登录
 */
public class LoginActivity extends BaseActivity {

    /**
     * Phone number field. initData fills it from the cached user, and attemptLogin reads it
     * trimmed.
     */
    private EditText usernameInput;
    /**
     * Password field. initData fills it with the password saved in the cached user, so a returning
     * user can log in with one tap.
     */
    private EditText passwordInput;
    /**
     * Shows the version label set in initEvent.
     */
    private TextView versionText;
    /**
     * Bound in initEvent. loadContacts writes the support WeChat id and phone into it when the
     * contacts request returns code 1.
     */
    private TextView contactsText;

    /**
     * Spinner inside the multi-account dialog. It is re-bound each time a code 3 response builds a
     * new dialog.
     */
    private NiceSpinner multiUserSpinner;
    /**
     * Display labels for the accounts in a code 3 response, in the same order as the MultiUser
     * list, so one spinner position indexes both.
     */
    private List<String> roleNames;
    /**
     * Spinner position chosen in the multi-account dialog. It is reset to 0 when the dialog opens,
     * so confirming without touching the spinner picks the first account.
     */
    private int selectedUserIndex;
    /**
     * Underlined text that opens the agreement page in WebPageActivity.
     */
    private TextView agreementText;

    /**
     * Both callbacks of this listener have empty bodies, so ad success or failure triggers no
     * action in this class.
     */
    private YHTAdListener adListener = new YHTAdListener() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onFailed() {

        }
    };


    /**
     * 初始化控件
     *
     * @param savedInstanceState
     */
    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // Bound here so that initEvent and initData can write into these views.
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_password);
        versionText = findViewById(R.id.tvVersion);
    }

    /**
     * 初始化控件点击事件
     */
    @Override
    public void initEvent() {
        contactsText = findViewById(R.id.tvContacts);
        agreementText = findViewById(R.id.tvAgreeMent);
        // Method references send each click to a private handler. The login handler goes through
        // validation before any request is made.
        findViewById(R.id.btn_login).setOnClickListener(this::onLoginClicked);
        findViewById(R.id.tv_register).setOnClickListener(this::onRegisterClicked);
        findViewById(R.id.tv_forgot_password).setOnClickListener(this::onForgotPasswordClicked);

        // Version label built from a literal name and build number. The same "4.3.9" literal is
        // sent as ver by checkVersion, both login requests and uploadErr, so these must change
        // together.
        versionText.setText(String.format("版本号: %s, Build(%d)", "4.3.9", Integer.valueOf(60)));

        // The underline flag on the text paint makes the agreement label look like a link.
        agreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG
        );
        agreementText.setText(getString(R.string.app_agreement));
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same agreement URL that the first-launch privacy dialog loads.
                WebPageActivity.newInstance(LoginActivity.this, getString(R.string.app_agreement), Constants.agreementPrivateUrl);
            }
        });
    }

    private void onLoginClicked(View view) {
        // All input checks live in attemptLogin. This handler only forwards the click.
        attemptLogin();
    }

    private void onRegisterClicked(View view) {
        // Opens the registration screen and leaves this activity on the stack.
        ActivityNavigator.startActivity(mContext, RegisterActivity.class);
    }

    private void onForgotPasswordClicked(View view) {
        // Opens the password reset screen and leaves this activity on the stack.
        ActivityNavigator.startActivity(mContext, ResetPasswordActivity.class);
    }

    @Override
    public int getLayoutId() {
        // Layout inflated by BaseActivity; it must contain every view id looked up in initView and
        // initEvent.
        return R.layout.activity_login;
    }

    /**
     * 自定义实现的ContactWebViewClient
     */
    private class ContactWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only delegates to the default behaviour; no loading state is tracked here.
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: and mailto: links are handed to the system through ACTION_VIEW. Returning true
            // stops the web view from trying to load those schemes itself.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(url));
                startActivity(intent);
                return true;
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // Every other scheme, such as http or https, keeps the default loading behaviour
            // inside the web view.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        // Only when a user is cached are both fields filled. With no cached user, both fields stay
        // empty.
        if (UserCache.isUserLogin(mContext)) {
            User user = UserCache.user(mContext);
            usernameInput.setText(user.getAccount());
            passwordInput.setText(user.getPassword());
        }
        //创建noMedia文件，不让系统扫码该文件夹
        createNoMediaDir(EwApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator + ".Recorder");
        // Each call creates the folder when it is missing, then a .nomedia file in it, for example
        // cacheDir/.picture/.nomedia.
        createNoMediaDir(EwApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator + ".picture");
        createNoMediaDir(EwApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator + ".video");

        // Deletes any installer left at the download path, so each launch starts with no package
        // there. checkVersion and showUpgradeDialog delete the same path.
        File file = new File(Configs.DownloadKey.apkNewPath);
        if (file.exists()) {
            file.delete();
        }
        // Both requests are asynchronous and run side by side. Each one shows the loading
        // indicator in onStart and dismisses it in onFinish.
        checkVersion();
        loadContacts();
        //显示隐私协议弹窗
        showPrivateAgreementDialog();
    }


    /**
     * Preference key for privacy acceptance. Once it is saved as true, showPrivateAgreementDialog
     * skips the dialog.
     */
    private static final String PrivateAgreement = "PrivateAgreement";

    /**
     * 显示隐私协议url
     */
    private void showPrivateAgreementDialog() {
        // The default is false, so a fresh install shows the dialog.
        boolean savePrivateAgreement = ConfigPrefs.getBoolean(this, PrivateAgreement, false);
        if (savePrivateAgreement == false) {
            // The dialog cannot be cancelled, so back presses and outside taps do not close it.
            // The user has to press one of its two buttons.
            AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setView(R.layout.dialog_private_agreement_url)
                    .setCancelable(false)
                    .show();

            // Decline closes the dialog and finishes this activity, so the login form stays
            // unreachable until the agreement is accepted.
            dialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> onPrivateAgreementDeclined(dialog, v));
            dialog.findViewById(R.id.tv_submit).setOnClickListener(v -> onPrivateAgreementAccepted(dialog, v));
            // The embedded web view loads the policy URL through ContactWebViewClient, so phone
            // and mail links in the policy open system apps.
            X5ProgressBarWebView x5webView = dialog.findViewById(R.id.web_view);
            ContactWebViewClient contactWebViewClient = new ContactWebViewClient();
            x5webView.setWebViewClient(contactWebViewClient);
            x5webView.loadUrl(Constants.agreementPrivateUrl);
        }
    }

    private void onPrivateAgreementDeclined(AlertDialog dialog, View v) {
        // The dialog is dismissed before finish so it is not left attached to a finishing
        // activity.
        dialog.dismiss();
        finish();
    }

    private void onPrivateAgreementAccepted(AlertDialog dialog, View v) {
        // The flag is saved before dismissing, so the choice persists even if the activity ends
        // right after.
        ConfigPrefs.saveBoolean(this, PrivateAgreement, true);
        dialog.dismiss();
    }

    /**
     * 弹出新版本升级弹窗
     *
     * @param version
     */
    private void showUpgradeDialog(String version) {
        // Removes any earlier download, so the download fragment starts with no file at that path.
        File file = new File(Configs.DownloadKey.apkNewPath);
        if (file.exists()) {
            file.delete();
        }
        // Cancel passes a null listener, so it only closes the dialog. Callers set the
        // Configs.DownloadKey fields before calling this method.
        new AlertDialog.Builder(mContext)
                .setMessage("已有最新版本V" + version + "，请升级后再登录操作。")
                .setNegativeButton("取消", null)
                .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download fragment is made non-cancelable, so it cannot be dismissed
                        // by back or outside taps once it is showing.
                        DownLoadApkFragment downLoadApkFragment = new DownLoadApkFragment();
                        downLoadApkFragment.setCancelable(false);
                        downLoadApkFragment.show(getFragmentManager(), "downLoadApkFragment");
                    }
                })
                .show();
    }

    /**
     * 在目录下创建.nomedia文件
     *
     * @param path 路径
     */
    private void createNoMediaDir(String path) {
        // The marker goes inside path. mkdirs creates path itself when it is missing.
        File file = new File(path, ".nomedia");
        // An existing marker is left untouched, so repeated launches do no file work.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                // An IOException is only printed. Startup continues without the marker.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 校验输入的手机号和密码，通过后登录
     */
    private void attemptLogin() {
        // Both values are trimmed, so leading or trailing spaces in the password are dropped
        // before sending.
        String account = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            ToastUtils.showLong("请输入手机号");
        } else if (account.length() != 11) {
            ToastUtils.showLong("请输入正确的手机号");
        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.showLong("请输入密码");
        } else {
            loginWithPassword(account, password);
        }
    }

    /**
     * 加载联系人
     */
    private void loadContacts() {
        // GET with no parameters, tagged with mContext like every request in this class.
        GetRequest getRequest = com.lzy.okgo.OkGo.get(Constants.contacts).tag(mContext);
        getRequest.execute(new NewsCallback<AMBaseDto<ContactsBean>>() {
            @Override
            public void onStart(Request<AMBaseDto<ContactsBean>, ? extends Request> request) {
                super.onStart(request);
                showLoading();
            }

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<ContactsBean>> response) {
                // Code 1 carries the contacts. Any other code shows the server's msg as a toast.
                if (response.body().code == 1) {
                    ContactsBean data = response.body().data;
                    // The WeChat id and phone are shown here and also persisted under the
                    // DeviceInfo keys in ConfigPrefs.
                    contactsText.setText("技术支持：加微信" + data.getWx() + "或电话" + data.getPhone());
                    ConfigPrefs.saveString(LoginActivity.this, Configs.DeviceInfo.wx, data.getWx());
                    ConfigPrefs.saveString(LoginActivity.this, Configs.DeviceInfo.tel, data.getPhone());
                } else {
                    ToastUtils.showLong(response.body().msg);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<AMBaseDto<ContactsBean>> response) {
                // Network errors go only to NewsCallback's default handling. The contacts label
                // keeps its layout text.
                super.onError(response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissLoading();
            }
        });
    }

    /**
     * 判断是否需要升级apk
     */
    private void checkVersion() {
        // Sends the OS and the literal version; the server decides whether an upgrade is needed.
        GetRequest getRequest = com.lzy.okgo.OkGo.get(Constants.verUrl).tag(mContext);
        getRequest.params("os", "android");
        getRequest.params("ver", "4.3.9");
        getRequest.execute(new NewsCallback<AMBaseDto<User.UpdateInfo>>() {
            @Override
            public void onStart(Request<AMBaseDto<User.UpdateInfo>, ? extends Request> request) {
                super.onStart(request);
                showLoading();
            }

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<User.UpdateInfo>> response) {
                //code为1则删除已下载的安装包，若code为-2则提示升级
                if (response.body().code == 1) {
                    // The installed version is current, so any leftover package at the download
                    // path is removed.
                    File file = new File(Configs.DownloadKey.apkNewPath);
                    if (file.exists()) {
                        file.delete();
                    }
                } else if (response.body().code == -2) {
                    //code为-2
                    User.UpdateInfo data = response.body().data;
                    // URL, MD5 and version are stored in static fields that the upgrade flow
                    // shares. The dialog appears only when the URL is non-empty.
                    Configs.DownloadKey.apkUrl = data.getUrl();
                    Configs.DownloadKey.md5 = data.getMd5();
                    Configs.DownloadKey.version = data.getVer();
                    if (!TextUtils.isEmpty(Configs.DownloadKey.apkUrl)) {
                        showUpgradeDialog(data.getVer());
                    }
                } else {
                    // Any code other than 1 or -2 shows the server's msg as a toast.
                    ToastUtils.showLong(response.body().msg);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<AMBaseDto<User.UpdateInfo>> response) {
                super.onError(response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissLoading();
            }
        });
    }

    /**
     * 登录
     */
    private void loginWithPassword(String account, String password) {
        // The response is read as a raw String because the shape of data depends on code: a user
        // object, update info or an account list.
        PostRequest<String> postRequest = com.lzy.okgo.OkGo.<String>post(Constants.loginUrl).tag(mContext);
        postRequest.params("mobile", account);
        postRequest.params("passwd", password);
        postRequest.params("ver", "4.3.9");
        postRequest.params("os", "android");
        postRequest.execute(new com.lzy.okgo.callback.StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response response) {
                // response is a raw type here, so body() is cast to String.
                String body = (String) response.body();
                /**
                 * code:1 登录成功
                 * code:2 返回当前最新版本及更新地址(data，msg)
                 * code:3 该手机号存在多个员工账户信息
                 */
                try {
                    // A malformed body only prints the JSONException. No toast appears, and
                    // onFinish still clears the loading indicator.
                    JSONObject jsonObject = new JSONObject(body);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    // Code 1 posts the session save 300 ms later. The Handler is bound to the
                    // looper of the thread running this callback.
                    if (code == 1) {
                        //登录成功,保存用户信息
                        new Handler().postDelayed(() -> saveLoginSession(response, jsonObject, password), 300);
                    } else if (code == 2) {
                        withCodeTwo(response, jsonObject);
                    } else if (code == 3) {
                        withCodeThree(response, jsonObject, password);
                    } else {
                        //其他情况提示msg
                        ToastUtils.showLong(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Builds one label per account: just the role when company is empty, otherwise
            // role(company). For example, role "admin" with company "A" gives "admin(A)".
            private void withCodeThree(com.lzy.okgo.model.Response response, JSONObject jsonObject, String password) {
                String data = null;
                try {
                    // When data is missing, the exception is printed and data stays null for
                    // fromJson.
                    data = jsonObject.getString("data");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                List<MultiUser> multiUserList = JsonUtils.fromJson(data, new TypeToken<List<MultiUser>>() {
                }.getType());
                roleNames = new ArrayList<>();
                for (MultiUser multiUser : multiUserList) {
                    String role = multiUser.getRole();
                    String company = multiUser.getCompany();
                    if (TextUtils.isEmpty(company)) {
                        roleNames.add(role);
                    } else {
                        roleNames.add(role + "(" + company + ")");
                    }
                }
                selectedUserIndex = 0;
                // Non-cancelable dialog, so the user must either confirm an account or press
                // cancel.
                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setView(R.layout.dialog_second_login)
                        .setCancelable(false)
                        .show();
                // Cancel only closes the dialog. No second login is sent.
                dialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> dismissDialog(dialog, v));
                EditText etPassword = dialog.findViewById(R.id.et_password);
                // Pre-filled with the password typed on the main form. The user may edit it for
                // the chosen account before confirming.
                etPassword.setText(password);
                dialog.findViewById(R.id.tv_confirm).setOnClickListener(v ->
                        onMultiUserConfirmed(multiUserList, etPassword, dialog, v));
                multiUserSpinner = dialog.findViewById(R.id.nsMultiUser);
                // Each selection overwrites selectedUserIndex, which onMultiUserConfirmed reads.
                multiUserSpinner.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener() {
                    @Override
                    public void onItemSelected(NiceSpinner parent, View view, int position, long id) {
                        selectedUserIndex = position;
                    }
                });
                // Labels come from roleNames, in the same order as multiUserList.
                multiUserSpinner.setAdapter(new LocationSpinnerAdapter(LoginActivity.this, R.layout.item_spinner, roleNames, getResources()));
            }

            // Handles code 2: data is parsed as a User carrying ver, android_url and android_md5.
            private void withCodeTwo(com.lzy.okgo.model.Response response, JSONObject jsonObject) {
                //code为2
                String data = null;
                try {
                    data = jsonObject.getString("data");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                User user = JsonUtils.fromJson(data, User.class);
                if (user != null) {
                    String msg = "已有最新版本V" + user.getVer() + "，请升级后再登录操作。";
                    // Download info goes into the shared static fields. The upgrade dialog opens
                    // only when android_url is non-empty.
                    Configs.DownloadKey.apkUrl = user.getAndroid_url();
                    Configs.DownloadKey.md5 = user.getAndroid_md5();
                    Configs.DownloadKey.version = user.getVer();
                    if (!TextUtils.isEmpty(Configs.DownloadKey.apkUrl)) {
                        showUpgradeDialog(user.getVer());
                    }
                }
            }

            // The token comes from the auth-token response header. Only whether it is empty is
            // logged, never its value.
            private void saveLoginSession(com.lzy.okgo.model.Response response, JSONObject jsonObject, String password) {
                //登录成功，保存用户信息
                String token = response.headers().get("auth-token");
                Logger.log("token", TextUtils.isEmpty(token) ? "empty" : "received");
                String data = null;
                try {
                    data = jsonObject.getString("data");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // The User is parsed from data, then given the header token and the typed
                // password. UserCache.update stores it, so initData can fill the form next launch.
                User user = JsonUtils.fromJson(data, User.class);
                user.setToken(token);
                user.setPassword(password);
                UserCache.update(mContext, user);
                //更新角色信息
                Role.setRole(user.getRole());
                //设置极光推送别名为手机号
                JpushUtils.setJpushAlias(mContext, user.getMobile());
                // Finishing every activity before starting MainActivity means back does not return
                // to the login screen.
                ActivityNavigator.finishAllActivities();
                ActivityNavigator.startActivity(mContext, MainActivity.class);
            }

            private void dismissDialog(AlertDialog dialog, View v) {
                dialog.dismiss();
            }

            private void onMultiUserConfirmed(List<MultiUser> multiUserList, EditText etPassword, AlertDialog dialog, View v) {
                // selectedUserIndex picks the account from the list that built the spinner labels.
                // The second login sends that account's id with the trimmed dialog password.
                MultiUser selectedLoginUser = multiUserList.get(selectedUserIndex);
                loginWithUserId(selectedLoginUser.getId(), etPassword.getText().toString().trim());
                // The dialog is dismissed after the request is queued. The request's own loading
                // indicator covers the wait.
                dialog.dismiss();
            }

            @Override
            public void onStart(Request request) {
                super.onStart(request);
                // Shows the loading indicator for the login request; onFinish hides it.
                showLoading();
            }

            @Override
            public void onError(com.lzy.okgo.model.Response response) {
                super.onError(response);
                // Hides the indicator, then toasts the exception message from the failed request.
                dismissLoading();
                ToastUtils.showLong(response.getException().getMessage());
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after both success and error, so the indicator is cleared on every
                // completed request.
                dismissLoading();
            }
        });
    }

    /**
     * 绑定多个角色中的一个以后进行第二次登录
     *
     * @param empId 登录的身份ID
     * @param pwd   当前选中角色的密码
     */
    private void loginWithUserId(int empId, String pwd) {
        // Same endpoint as loginWithPassword, but it identifies the account by userid instead of
        // mobile. Only codes 1 and 2 are handled; any other code, including 3, shows msg.
        PostRequest<String> postRequest = com.lzy.okgo.OkGo.<String>post(Constants.loginUrl).tag(mContext);
        postRequest.params("userid", empId);
        postRequest.params("passwd", pwd);
        postRequest.params("ver", "4.3.9");
        postRequest.params("os", "android");
        postRequest.execute(new com.lzy.okgo.callback.StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                String body = response.body();
                /**
                 * code:1 登录成功
                 * code:2 返回当前最新版本及更新地址(data，msg)
                 */
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    if (code == 1) {
                        //登录成功,保存用户信息
                        new Handler().postDelayed(() -> saveLoginSession(response, jsonObject, pwd), 300);
                    } else if (code == 2) {
                        //code为2
                        String data = null;
                        try {
                            data = jsonObject.getString("data");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        // Same code 2 handling as withCodeTwo: download fields are set, and the
                        // upgrade dialog opens when the URL is non-empty.
                        User user = JsonUtils.fromJson(data, User.class);
                        if (user != null) {
                            msg = "已有最新版本V" + user.getVer() + "，请升级后再登录操作。";
                            Configs.DownloadKey.apkUrl = user.getAndroid_url();
                            Configs.DownloadKey.md5 = user.getAndroid_md5();
                            Configs.DownloadKey.version = user.getVer();
                            if (!TextUtils.isEmpty(Configs.DownloadKey.apkUrl)) {
                                showUpgradeDialog(user.getVer());
                            }
                        }
                    } else {
                        //其他情况提示msg
                        ToastUtils.showLong(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Same save sequence as the phone-login callback: header token, cached user, role,
            // push alias, then MainActivity on a cleared activity stack.
            private void saveLoginSession(com.lzy.okgo.model.Response response, JSONObject jsonObject, String password) {
                //登录成功，保存用户信息
                String token = response.headers().get("auth-token");
                Logger.log("token", TextUtils.isEmpty(token) ? "empty" : "received");
                String data = null;
                try {
                    data = jsonObject.getString("data");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                User user = JsonUtils.fromJson(data, User.class);
                user.setToken(token);
                user.setPassword(password);
                UserCache.update(mContext, user);
                //更新角色信息
                Role.setRole(user.getRole());
                //设置极光推送别名为手机号
                JpushUtils.setJpushAlias(mContext, user.getMobile());
                ActivityNavigator.finishAllActivities();
                ActivityNavigator.startActivity(mContext, MainActivity.class);
            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                // Shows the loading indicator; onError and onFinish both hide it.
                showLoading();
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<String> response) {
                super.onError(response);
                dismissLoading();
                // Toasts the exception message carried by the failed response.
                ToastUtils.showLong(response.getException().getMessage());
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Clears the indicator after success or error.
                dismissLoading();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK installs the package at apkNewPath. Every other
        // result, whatever its request code, shows the install-permission toast.
        if (resultCode == RESULT_OK && requestCode == 0) {
            ApkInstaller.install(this, Configs.DownloadKey.apkNewPath);
        } else {
            LoginActivity.this.showToast("请授权安装");
        }
    }


    /**
     * 上传错误日志的接口，上传失败时保存到本地
     *
     * @param context    上下文
     * @param opType     操作类型
     * @param opContent  操作内容
     * @param excTime    异常发生的时间
     * @param uploadTime 请求时间
     * @param response   响应内容
     */
    public void uploadErr(Context context, String opType, String opContent, String excTime, String uploadTime, String response) {


        // Device identifiers: MAC and IMEI are sent as MD5 hashes, and the Android ID is sent as
        // read.
        JSONObject devicesJSON = new JSONObject();
        String mac = DeviceUtils.getMacAddress(mContext);
        String mMac = Md5Utils.md5(mac);
        try {
            // An empty hash is sent as an empty string, so the MAC key is always present in the
            // JSON.
            if (!TextUtils.isEmpty(mMac)) {
                devicesJSON.put("MAC", mMac);
            } else {
                devicesJSON.put("MAC", "");
            }
            String imei = DeviceUtils.getImei(mContext);
            imei = Md5Utils.md5(imei);
            // When the IMEI hash is null, an empty string is stored instead.
            if (imei != null) {
                devicesJSON.put("IMEI", imei);
            } else {
                devicesJSON.put("IMEI", "");
            }
            String android_id = DeviceUtils.getAndroidId(mContext);
            devicesJSON.put("ANDROIDID", android_id);
        } catch (JSONException e) {
            Logger.i(e.getMessage());
            e.printStackTrace();
        }
        String netoperator = NetworkInfoUtils.getNetworkOperator(mContext);

        String netinfo = NetworkInfoUtils.getNetworkType(mContext);

        String brand = DeviceUtils.getManufacturer();
        String model = DeviceUtils.getModel();



        // Free space on external storage is the block size times the free block count. For
        // example, 4096 bytes × 1,000,000 blocks = 4,096,000,000 bytes.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        long blocks = stat.getFreeBlocks();

        long free = blockSize * blocks;


        // mem is total RAM and mem_used is total minus available. For example, 4,000,000,000 −
        // 1,500,000,000 = 2,500,000,000 bytes.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // 总运行内存大小
        long mem = info.totalMem;
        long mem_used = info.totalMem - info.availMem;
        // Process count is the size of the running app process list.
        int process_num = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses().size();

        // Multipart POST tagged with the caller's context. The auth-token header comes from the
        // cached user.
        PostRequest<AMBaseDto<Empty>> postRequest = com.lzy.okgo.OkGo.<AMBaseDto<Empty>>post(Constants.err)
                .tag(context)
                .headers("auth-token", UserCache.token(context))
                .isMultipart(true)
                .params("op_type", opType)
                .params("op_content", opContent)
                .params("exc_time", excTime)
                .params("upload_time", uploadTime)
                .params("response", response)
                .params("device_info", devicesJSON.toString())
                .params("brand", brand)
                .params("model", model)
                .params("netinfo", netinfo)
                .params("netop", netoperator)
                .params("os", "Android")
                .params("free", free)
                .params("mem", mem)
                .params("mem_used", mem_used)
                .params("process_num", process_num)
                .params("total_size", "12321313131")
                .params("ver", "Android APP V4.3.9");
        // The report is kept locally in two cases: the server answers with a code other than 1, or
        // the request fails.
        postRequest.execute(new NewsCallback<AMBaseDto<Empty>>() {

            @Override
            public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<Empty>> objectResponse) {
                // Code 1 means the server stored the report, so nothing is kept locally.
                if (objectResponse.body().code == 1) {

                } else {
                    // The record copies every field that was uploaded, so it holds the same data
                    // as the failed request.
                    ErrorRecord errorRecord = new ErrorRecord();
                    errorRecord.setOp_type(opType);
                    errorRecord.setOp_content(opContent);
                    errorRecord.setExc_time(excTime);
                    errorRecord.setUpload_time(uploadTime);
                    errorRecord.setResponse(response);
                    //将对象转换成json字符串！
                    errorRecord.setDevice_info(devicesJSON.toString());
                    errorRecord.setBrand(brand);
                    errorRecord.setModel(model);
                    errorRecord.setNetinfo(netinfo);
                    errorRecord.setNetop(netoperator);
                    errorRecord.setOs("Android");
                    errorRecord.setFree(free);
                    errorRecord.setMem(mem);
                    errorRecord.setMem_used(mem_used);
                    errorRecord.setProcess_num(process_num);
                    errorRecord.setTotal_size(12321313131L);
                    errorRecord.setVer("Android APP V4.3.9");
                    // Persists the record locally through ErrorRecord.save.
                    errorRecord.save();


                }

            }

            @Override
            public void onError(com.lzy.okgo.model.Response<AMBaseDto<Empty>> objectResponse) {
                super.onError(objectResponse);
                // A failed request also saves a full local record with the same fields.
                ErrorRecord errorRecord = new ErrorRecord();
                errorRecord.setOp_type(opType);
                errorRecord.setOp_content(opContent);
                errorRecord.setExc_time(excTime);
                errorRecord.setUpload_time(uploadTime);
                errorRecord.setResponse(response);
                //将对象转换成json字符串！
                errorRecord.setDevice_info(devicesJSON.toString());
                errorRecord.setBrand(brand);
                errorRecord.setModel(model);
                errorRecord.setNetinfo(netinfo);
                errorRecord.setNetop(netoperator);
                errorRecord.setOs("Android");
                errorRecord.setFree(free);
                errorRecord.setMem(mem);
                errorRecord.setMem_used(mem_used);
                errorRecord.setProcess_num(process_num);
                errorRecord.setTotal_size(12321313131L);
                errorRecord.setVer("Android APP V4.3.9");
                errorRecord.save();


            }


            @Override
            public void onFinish() {
                // Only delegates; no loading indicator is used for error uploads.
                super.onFinish();
            }
        });
    }
}
