/*
 * Shows a full-screen dialog that downloads an update APK, reports its progress, and installs it
 * only after checks pass. When the dialog opens, initEvent either finds an already downloaded file
 * at apkNewPath or starts an OkGo GET on apkUrl. The OkGo callbacks update the progress views and
 * set the downloaded flag. The install button reads that flag. verifyApk compares the APK's
 * package name and MD5 with the running app and the configured digest before ApkInstaller runs.
 * The request is tagged with this fragment so that onDestroyView can cancel it.
 */
package com.callelor.torrelia.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.util.ApkInstaller;
import com.callelor.torrelia.util.Logger;
import com.callelor.torrelia.util.FileUtils;
import com.callelor.torrelia.util.PackageUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.alvolio.android.open.tool.ToastUtils;

import java.io.File;

import static com.callelor.torrelia.common.Configs.DownloadKey.apkNewPath;
import static com.callelor.torrelia.common.Configs.DownloadKey.apkPath;
import static com.callelor.torrelia.common.Configs.DownloadKey.apkUrl;
import static com.callelor.torrelia.common.Configs.DownloadKey.md5;
import static com.callelor.torrelia.common.Configs.DownloadKey.saveFileName;
import static com.callelor.torrelia.common.Configs.DownloadKey.saveFileNameNew;

/**
 * 下载更新app
 *
 */
public class DownLoadApkFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Title label; it is switched to the download-finished text once a file is ready.
     */
    private TextView titleText;

    /**
     * Set to true either when the APK already exists at startup or when the download succeeds;
     * onClick refuses to install while it is false.
     */
    private boolean downloaded;

    private ProgressBar progressBar;
    private TextView countText;
    /**
     * Full path the downloaded file is renamed to in onSuccess; built from the external download
     * folder plus saveFileNameNew.
     */
    private String renamedFilePath;
    private TextView installButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature must be requested before the content view exists, so it is done here
        // rather than in onResume.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A colour of 0 is fully transparent, so only the inflated layout is visible around the
        // dialog content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View rootView = inflater.inflate(R.layout.dialogfragment_download, container);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after inflation, so bindViews can find its views and initEvent can use them at
        // once.
        init(view);
    }

    private void init(View view) {
        // Order matters: bindViews must fill the view fields before initEvent touches
        // installButton, countText and progressBar.
        initData();
        bindViews(view);
        initEvent();
    }

    private void bindViews(View view) {
        progressBar = view.findViewById(R.id.downloaddialog_progress);
        countText = view.findViewById(R.id.downloaddialog_count);
        installButton = view.findViewById(R.id.tv_install);
        titleText = view.findViewById(R.id.tv_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizing is applied on resume because the dialog window's layout params are in place by
        // then; MATCH_PARENT on both sides makes the dialog full screen.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onDestroyView() {
        // Cancels every OkGo request tagged with this fragment, the download in initEvent
        // included, so no later callback writes to views that are gone.
        OkGo.getInstance().cancelTag(this);
        super.onDestroyView();
    }

    private void initData() {
    }


    private void initEvent() {
        installButton.setOnClickListener(this);

        // A file already at apkNewPath skips the network entirely and marks the dialog as complete
        // at 100%.
        File saveFile = new File(apkNewPath);
        if (saveFile.exists()) {
            countText.setText("100%");
            progressBar.setProgress(100);
            downloaded = true;
            titleText.setText("下载完成");
        } else {
            ((GetRequest) OkGo.get(apkUrl)
                    .tag(this))
                    .execute(new FileCallback() {
                        @Override
                        public void onSuccess(Response<File> response) {

                            //更改文件名
                            saveFileName = apkUrl.substring(apkUrl.lastIndexOf("/"));
                            // This path is rebuilt from the last URL segment, slash included: for
                            // a URL ending "/app.apk", saveFileName is "/app.apk" and the path
                            // ends "download//app.apk", which java.io.File reads as
                            // "download/app.apk".
                            String originalFilePath = Environment.getExternalStorageDirectory() + File.separator + "download" + File.separator + saveFileName;
                            renamedFilePath = Environment.getExternalStorageDirectory() + File.separator + "download" + File.separator + saveFileNameNew;
                            File originalFile = new File(originalFilePath);
                            // The rename runs only if the file is found at that expected path;
                            // otherwise the name is left unchanged and the flag is still set.
                            if (originalFile.exists()) {
                                File renamedFile = new File(renamedFilePath);
                                originalFile.renameTo(renamedFile);
                            }

                            downloaded = true;
                            titleText.setText("下载完成");
                        }

                        @Override
                        public void downloadProgress(com.lzy.okgo.model.Progress progress) {
                            super.downloadProgress(progress);
                            // A negative fraction is skipped so the views are not set to a
                            // negative percentage.
                            if (progress.fraction < 0) {
                                return;
                            }
                            // Example: fraction 0.456 gives (int) 45.6 = 45, shown as "45%" and
                            // set as progress 45 of the bar's range.
                            countText.setText((int) (progress.fraction * 100) + "%");
                            progressBar.setProgress((int) (progress.fraction * 100));
                        }

                        @Override
                        public void onError(Response<File> response) {
                            super.onError(response);
                            // The fragment may already be detached when the error arrives; without
                            // an activity there is nothing to post to.
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.i("error", response.message());
                                    ToastUtils.showShort("更新失败,请检查网络");
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Two checks in order: the APK's package name must equal this app's, then its MD5 must match
     * the configured md5 with case ignored. On either mismatch the file is deleted, a toast is
     * shown and the method returns false; it returns true only when both checks pass.
     */
    private boolean verifyApk(Context context, File apk) {

        String packageNameApk = PackageUtil.getApkPackageName(context, apk.toString());
        String packageNameInner = PackageUtil.getPackageName(context);

        if (!packageNameApk.equals(packageNameInner)) {

            if (apk.exists()) apk.delete();
            ToastUtils.showShort("apk检验:包名不同,不进行安装,原因可能是运营商劫持");
            return false;
        }

        if (FileUtils.getFileMd5(apk.getPath()).equalsIgnoreCase(md5)) {
            Logger.i("UpdateFun TAG", "apk检验:包名相同,安装apk");
        } else {
            if (apk.exists()) apk.delete();
            Logger.log("Down", FileUtils.getFileMd5(apk.getPath()));
            ToastUtils.showShort("apk检验:md5不同,不进行安装,原因可能是运营商劫持");
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The dialog stays open only while the download is unfinished. Once downloaded is true, it
        // is dismissed whether or not the file exists or passes verification.
        if (v.getId() == R.id.tv_install) {
            if (downloaded) {
                File apk = new File(apkNewPath);
                if (apk.exists()) {
                    if (verifyApk(getActivity(), apk)) {
                        // Records the verified path in the shared apkPath before the installer is
                        // started.
                        apkPath = apkNewPath;
                        Logger.i("Update", "APK路径:" + apkNewPath);
                        ApkInstaller.install(getActivity(), apkNewPath);
                    }
                } else {
                    ToastUtils.showShort("更新失败,请检查网络");
                }
                this.dismiss();
            } else {
                ToastUtils.showShort("下载还没完成");
            }
        }
    }
}
