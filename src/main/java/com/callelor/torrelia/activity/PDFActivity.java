/*
 * Downloads the PDF named by the "url" extra into the app's "taskAttachment" directory and
 * displays it in a PDFView. initData first runs initFilePaths, which fixes saveDir and fileName,
 * then downloadPdf, because the FileCallback is constructed with those two values. On success,
 * openPdf rebuilds the same path and loads the file. newInstance is the way in: it packs the title
 * and url into the bundle that initView reads.
 */
package com.callelor.torrelia.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.widget.TitleBar;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.ToastUtils;

import java.io.File;

public class PDFActivity extends BaseActivity implements OnLoadCompleteListener, OnPageChangeListener
        , OnPageErrorListener {
    private TitleBar titleBar;
    private PDFView pdfView;

    private String url;
    private String title;
    /**
     * Absolute path of the download directory, without a trailing slash.
     */
    private String saveDir = "";
    /**
     * Begins with "/" whenever the url is non-empty, so saveDir + fileName forms a complete path.
     */
    private String fileName = "";

    @Override
    public int getLayoutId() {
        return R.layout.activity_pdf;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        titleBar = findViewById(R.id.title_bar);
        pdfView = contentView.findViewById(R.id.pdf_view);

        if (!TextUtils.isEmpty(title)) {
            titleBar.setTitle(title);
        }
    }

    @Override
    public void initEvent() {
    }

    @Override
    public void initData() {
        initFilePaths();
        downloadPdf();
    }

    // 初始化文件路径
    private void initFilePaths() {
        // Both branches resolve to the same app-specific directory; when it is unavailable (null
        // while unmounted), the internal files directory is used instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            saveDir = mContext.getExternalFilesDir("taskAttachment").getAbsolutePath();
        } else {
            File externalDir = mContext.getExternalFilesDir("taskAttachment");
            saveDir = (externalDir != null ? externalDir : new File(mContext.getFilesDir(), "taskAttachment")).getAbsolutePath();
        }
        // Creates the directory tree if it is missing, so the download has somewhere to write.
        File file = new File(saveDir);
        // 是否存在文件夹，没有的话创建
        if (!file.exists()) {
            file.mkdirs();
        }
        // 文件命名
        if (url != null && url.length() > 0) {
            // For "files/report.pdf?v=2", slashIndex points at "/report" and suffixIndex at
            // ".pdf", so fileName becomes "/report.pdf". For "a/b.pdf?r=/x", the last slash comes
            // after ".pdf", so the hash branch is used.
            int slashIndex = url.lastIndexOf("/");
            int suffixIndex = url.indexOf(".pdf");
            // Anything after the first ".pdf" is dropped. Without a "/" before ".pdf", the name is
            // built from the url's hash.
            if (slashIndex != -1 && suffixIndex != -1 && slashIndex < suffixIndex) {
                fileName = url.substring(slashIndex, suffixIndex) + ".pdf";
            } else {
                fileName = "/" + Integer.toHexString(url.hashCode()) + ".pdf";
            }
        } else {
            // A null or empty url is copied into fileName unchanged.
            fileName = url;
        }
    }

    // 下载pdf文件
    private void downloadPdf() {
        // Tagged with this activity, so the request can be cancelled by that tag.
        GetRequest request = OkGo.get(url).tag(this);

        // FileCallback writes the response body to saveDir/fileName, the same path that openPdf
        // rebuilds.
        request.execute(new com.lzy.okgo.callback.FileCallback(saveDir, fileName) {
            @Override
            public void onStart(com.lzy.okgo.request.base.Request<File, ? extends com.lzy.okgo.request.base.Request> request) {
                super.onStart(request);
                showLoading();
            }

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<File> response) {
                ToastUtils.showLong("加载成功");
                Log.d("test", "download path:" + response.body().getPath());
                // The file is rendered only after a successful download; the error path shows a
                // toast and nothing else.
                openPdf();
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<File> response) {
                super.onError(response);
                ToastUtils.showLong("加载失败");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after both success and error, so the loading indicator is always dismissed.
                dismissLoading();
            }
        });

    }

    // 打开pdf文件
    private void openPdf() {
        // For example, "/data/.../taskAttachment" + "/report.pdf" gives the full file path.
        String filePath = saveDir+fileName;
        Log.d("test", filePath);
        File file = new File(filePath);
        // If the file is missing, the view stays empty and no message is shown.
        if (file.exists()) {
            Log.d("test", "存在文件");
            pdfView.fromFile(file)
                    .defaultPage(0)
                    .onPageChange(this)
                    .enableAnnotationRendering(true)
                    .onLoad(this)
                    .scrollHandle(new DefaultScrollHandle(this))
                    .spacing(10)
                    .onPageError(this)
                    .load();
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    @Override
    public void onPageError(int page, Throwable t) {
        Log.d("test", "onPageError:" + page, t);
    }

    @Override
    public void loadComplete(int nbPages) {
        Log.d("test", "loadComplete:"+nbPages);
    }

    /**
     * Starts PDFActivity with the "title" and "url" keys that initView reads.
     */
    public static void newInstance(Context context, String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        ActivityNavigator.startActivity(context, PDFActivity.class, bundle);
    }
}
