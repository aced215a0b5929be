/*
 * Lets the user pick front and back photos of an id card and upload them for real-name
 * verification. initData shows any card already on the cached user by downloading its images
 * through Glide into two targets, which fill frontPath and backPath. Tapping an image opens a
 * camera-or-gallery dialog; its result arrives in onActivityResult and replaces the matching path.
 * The commit button uploads both files as multipart form data and, on a success code, finishes
 * with the new image URLs for the caller. frontPath, backPath and pickTarget are the state these
 * steps share.
 */
package com.callelor.torrelia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.AuthenticationUpload;
import com.callelor.torrelia.entity.User;
import com.callelor.torrelia.widget.OptionsDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AuthenticationActivity extends BaseActivity implements View.OnClickListener {
    private ImageView frontIdCardView;
    private ImageView backIdCardView;
    private Button commitButton;
    /**
     * Local file path of the front image, taken from either a Glide download or a picked photo.
     * Submission requires both this and backPath to be non-empty.
     */
    private String frontPath;
    private String backPath;
    /**
     * Records which side the pending picker result belongs to: 18 for the front, anything else (17
     * is used) for the back. It is set before the dialog opens because both pickers share one
     * request code.
     */
    private int pickTarget;

    @Override
    public int getLayoutId() {
        return R.layout.activity_authentication;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        frontIdCardView = contentView.findViewById(R.id.iv_id_card_positive);
        backIdCardView = contentView.findViewById(R.id.iv_id_card_reverse);
        commitButton = contentView.findViewById(R.id.btn_commit);
    }

    @Override
    public void initEvent() {
        findViewById(R.id.btn_commit).setOnClickListener(this);
        frontIdCardView.setOnClickListener(this);
        backIdCardView.setOnClickListener(this);
    }

    /**
     * Decodes a file on disk into a Bitmap and returns null when the file cannot be opened or
     * read. BitmapFactory also returns null for data it cannot decode, which leaves the ImageView
     * empty. try-with-resources closes the stream.
     */
    public static Bitmap getLoacalBitmap(String url) {
        try (FileInputStream fis = new FileInputStream(url)) {
            return BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Receives the cached file of the existing front image. Storing its path lets the user
     * resubmit without picking this side again.
     */
    SimpleTarget<File> frontImageTarget = new SimpleTarget<File>() {
        @Override
        public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
            frontPath = resource.getAbsolutePath();
            Bitmap bitmap = getLoacalBitmap(frontPath);
            frontIdCardView.setImageBitmap(bitmap);
        }
    };

    SimpleTarget<File> backImageTarget = new SimpleTarget<File>() {
        @Override
        public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
            backPath = resource.getAbsolutePath();
            Bitmap bitmap = getLoacalBitmap(backPath);
            backIdCardView.setImageBitmap(bitmap);
        }
    };

    @Override
    public void initData() {
        User user = UserCache.user(this);
        // Only the first id card record is used. Its status picks the button label: re-certify for
        // 0, 1 or 2, and submit for any other value or when no card exists.
        if (user.getIdCards() != null && user.getIdCards().size() > 0) {
            User.IdCards idCards = user.getIdCards().get(0);
            Glide.with(this).downloadOnly().load(idCards.getFrontUrl()).into(frontImageTarget);
            Glide.with(this).downloadOnly().load(idCards.getBackUrl()).into(backImageTarget);
            switch (idCards.getStatus()) {
                case 0: {
                    commitButton.setText("重新认证");
                    break;
                }
                case 1: {
                    commitButton.setText("重新认证");
                    break;
                }
                case 2: {
                    commitButton.setText("重新认证");
                    break;
                }
                default:
                    commitButton.setText("提交");
            }
        } else {
            commitButton.setText("提交");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_id_card_positive:
                showPickerDialog(18);
                break;
            case R.id.iv_id_card_reverse:
                showPickerDialog(17);
                break;
            case R.id.btn_commit:
                submitIdCards();
                break;
        }
    }

    private void showPickerDialog(int targetType) {
        pickTarget = targetType;
        String[] options = {"拍照", "从手机相册选择"};

        OptionsDialog optionsDialog = new OptionsDialog(mContext);
        optionsDialog.setOptions(options, new OptionsDialog.OnOptionClickListener() {
            @Override
            public void onClick(OptionsDialog dialog, int which) {
                // Option 0 opens the camera, and the other option opens the gallery limited to one
                // image. Both compress without cropping and report to onActivityResult under
                // CHOOSE_REQUEST.
                if (which == 0) {
                    PictureSelector.create(AuthenticationActivity.this)
                            .openCamera(PictureMimeType.ofImage())
                            .compress(true)
                            .enableCrop(false)
                            .circleDimmedLayer(false)
                            .forResult(PictureConfig.CHOOSE_REQUEST);
                } else {
                    PictureSelector.create(AuthenticationActivity.this)
                            .openGallery(PictureMimeType.ofImage())
                            .maxSelectNum(1)
                            .compress(true)
                            .enableCrop(false)
                            .circleDimmedLayer(false)
                            .forResult(PictureConfig.CHOOSE_REQUEST);
                }
            }
        });
        optionsDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PictureConfig.CHOOSE_REQUEST && resultCode == RESULT_OK) {
            // 图片选择结果回调
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            if (selectList != null && selectList.size() > 0) {
                // Takes the compressed file path of the first selection, since both pickers enable
                // compression, and shows it on the side recorded in pickTarget. A cancelled pick
                // or an empty list changes nothing.
                String path = selectList.get(0).getCompressPath();
                if (pickTarget == 18) {
                    frontPath = path;
                    frontIdCardView.setImageBitmap(BitmapFactory.decodeFile(frontPath));
                } else {
                    backPath = path;
                    backIdCardView.setImageBitmap(BitmapFactory.decodeFile(backPath));
                }
            }
        }
    }

    private void submitIdCards() {
        // Does nothing, and shows no message, unless both sides have a path. Each file is wrapped
        // in a one-element list for addFileParams.
        if (!TextUtils.isEmpty(frontPath) && !TextUtils.isEmpty(backPath)) {
            List<File> front = new ArrayList<>();
            front.add(new File(frontPath));
            List<File> back = new ArrayList();
            back.add(new File(backPath));
            uploadIdCards(front, back);
        }
    }

    private void uploadIdCards(List<File> frontFiles, List<File> backFiles) {
        // Posts a multipart request with the user's token in the auth-token header, key set to
        // identity, and the two images as front_file and back_file. Tagging the request with the
        // context lets OkGo cancel it by that tag.
        com.lzy.okgo.OkGo.<AMBaseDto<AuthenticationUpload>>post(Constants.updateUserInfo)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("key", "identity")
                .addFileParams("front_file", frontFiles)
                .addFileParams("back_file", backFiles)
                .execute(new NewsCallback<AMBaseDto<AuthenticationUpload>>() {
                    @Override
                    public void onStart(com.lzy.okgo.request.base.Request<AMBaseDto<AuthenticationUpload>, ? extends com.lzy.okgo.request.base.Request> request) {
                        super.onStart(request);
                        // The loading indicator shown here is dismissed in onFinish, which runs
                        // after either success or error.
                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<AuthenticationUpload>> response) {
                        // The server message is toasted whatever the code, and only code 1 counts
                        // as success.
                        ToastUtils.showLong(response.body().msg);
                        if (response.body().code == 1) {
                            // Finishes 200 ms later with RESULT_OK, returning the first front and
                            // back URLs from the response as idCardPositiveUrl and
                            // idCardReverseUrl. A null data body leaves the page open.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AuthenticationUpload authenticationUpload = response.body().data;
                                    if (authenticationUpload != null) {
                                        String frontUrl = authenticationUpload.getFrontUrls().get(0);
                                        String backUrl = authenticationUpload.getBackUrls().get(0);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("idCardPositiveUrl", frontUrl);
                                        bundle.putString("idCardReverseUrl", backUrl);
                                        ActivityNavigator.finishWithResult(mContext, bundle, Activity.RESULT_OK);
                                    }
                                }
                            }, 200);
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<AuthenticationUpload>> response) {
                        super.onError(response);
                        // Shows the transport exception's message; no result is returned and the
                        // page stays open.
                        ToastUtils.showLong(response.getException().getMessage());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismissLoading();
                    }
                });
    }
}
