// Stand-in for the unserved PictureSelector v2.2.3 library (com.luck.picture.lib): the entry point.
// Picking media that exist on the device is handed to the system gallery (ACTION_GET_CONTENT). The camera
// and the recorder are devices this stand-in can't drive: capture (openCamera) starts PictureSelectorActivity,
// which hands back a file that a run or test has placed in the camera folder (cameraDir(): PictureSelector/camera
// on external storage), as if the device had just shot it. obtainMultipleResult turns the result Intent into
// LocalMedia items with a local file path, MIME type, size and duration. The library's own compressor and
// cropper are not rebuilt: compressPath and cutPath name the picked file itself.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PictureSelector {

    private static final String TAG = "PictureSelector";

    private final WeakReference<Activity> mActivity;

    private PictureSelector(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /** Picks existing media of the given PictureMimeType (ofAll/ofImage/ofVideo/ofAudio). */
    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(this, mimeType, false);
    }

    /** Captures new media of the given PictureMimeType: a file placed in cameraDir() (see PictureSelectorActivity). */
    public PictureSelectionModel openCamera(int mimeType) {
        return new PictureSelectionModel(this, mimeType, true);
    }

    Activity getActivity() {
        return mActivity.get();
    }

    /**
     * The items of a selection result. A list of LocalMedia under PictureConfig.EXTRA_RESULT_SELECTION
     * (what a capture hands back) is returned as it is; otherwise every Uri of the Intent (data and clip
     * data) becomes one item. Items that can't be read are left out.
     */
    @SuppressWarnings("unchecked")
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        if (data != null && data.hasExtra(PictureConfig.EXTRA_RESULT_SELECTION)) {
            List<LocalMedia> list = (List<LocalMedia>) data.getSerializableExtra(PictureConfig.EXTRA_RESULT_SELECTION);
            if (list != null) {
                result.addAll(list);
            }
            return result;
        }
        PictureSelectionConfig config = PictureSelectionConfig.getInstance();
        Context context = config.context;
        List<Uri> uris = new ArrayList<>();
        if (data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    if (uri != null && !uris.contains(uri)) {
                        uris.add(uri);
                    }
                }
            }
            if (data.getData() != null && !uris.contains(data.getData())) {
                uris.add(data.getData());
            }
        }
        for (Uri uri : uris) {
            String type = uris.size() == 1 && data != null ? data.getType() : null;
            try {
                LocalMedia media = fromUri(context, config, uri, type);
                if (media != null) {
                    result.add(media);
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "reading " + uri + " failed", e);
            }
        }
        return result;
    }

    private static LocalMedia fromUri(Context context, PictureSelectionConfig config, Uri uri, String type)
            throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            if (TextUtils.isEmpty(type)) {
                type = typeOfPath(path, config);
            }
            return toLocalMedia(context, config, path, type);
        }
        if (context == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        if (TextUtils.isEmpty(type)) {
            type = resolver.getType(uri);
        }
        String path = null;
        String name = null;
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (dataIndex >= 0 && !cursor.isNull(dataIndex)) {
                    path = cursor.getString(dataIndex);
                }
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                    name = cursor.getString(nameIndex);
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "querying " + uri + " failed", e);
        }
        if (path == null || !new File(path).canRead()) {
            // Copied to a local file, so that callers can work on a path.
            File dir = new File(context.getCacheDir(), "picture_selector");
            dir.mkdirs();
            if (TextUtils.isEmpty(name)) {
                name = fileName(config, type);
            }
            File file = new File(dir, new File(name).getName());
            try (InputStream in = resolver.openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) {
                    throw new IOException("no content at " + uri);
                }
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            path = file.getAbsolutePath();
        }
        if (TextUtils.isEmpty(type)) {
            type = typeOfPath(path, config);
        }
        return toLocalMedia(context, config, path, type);
    }

    static LocalMedia toLocalMedia(Context context, PictureSelectionConfig config, String path, String type) {
        int mimeType = PictureMimeType.isPictureType(type);
        LocalMedia media = new LocalMedia(path, 0, mimeType, type);
        if (mimeType == PictureMimeType.ofImage()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            media.setWidth(Math.max(options.outWidth, 0));
            media.setHeight(Math.max(options.outHeight, 0));
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                media.setDuration(parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                if (mimeType == PictureMimeType.ofVideo()) {
                    media.setWidth((int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                    media.setHeight((int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "reading the metadata of " + path + " failed", e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                    // nothing was held
                }
            }
        }
        if (config.isCompress) {
            media.setCompressPath(path);
        }
        if (config.enableCrop) {
            media.setCutPath(path);
        }
        return media;
    }

    private static long parseLong(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String typeOfPath(String path, PictureSelectionConfig config) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String type = TextUtils.isEmpty(extension) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        return TextUtils.isEmpty(type) ? defaultType(config.mimeType) : type;
    }

    static String defaultType(int mimeType) {
        if (mimeType == PictureMimeType.ofVideo()) {
            return "video/mp4";
        }
        if (mimeType == PictureMimeType.ofAudio()) {
            return "audio/mpeg";
        }
        return "image/jpeg";
    }

    private static String fileName(PictureSelectionConfig config, String type) {
        if (TextUtils.isEmpty(type)) {
            type = defaultType(config.mimeType);
        }
        int mimeType = PictureMimeType.isPictureType(type);
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        if (TextUtils.isEmpty(extension)) {
            extension = mimeType == PictureMimeType.ofVideo() ? "mp4" : mimeType == PictureMimeType.ofAudio() ? "mp3" : "jpg";
        }
        String prefix = mimeType == PictureMimeType.ofVideo() ? "VID_" : mimeType == PictureMimeType.ofAudio() ? "AUD_" : "IMG_";
        return prefix + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()) + "." + extension;
    }

    /** The folder a run or test places the files the camera and recorder hand back. */
    public static File cameraDir() {
        return new File(Environment.getExternalStorageDirectory(), "PictureSelector" + File.separator + "camera");
    }

    /** The camera output folder: setOutputCameraPath, else the app's own media folder. */
    static File outputDir(Context context, PictureSelectionConfig config) {
        if (!TextUtils.isEmpty(config.outputCameraPath)) {
            return new File(config.outputCameraPath);
        }
        File dir = context.getExternalFilesDir(config.mimeType == PictureMimeType.ofVideo()
                ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        return dir != null ? dir : new File(context.getFilesDir(), "camera");
    }
}
