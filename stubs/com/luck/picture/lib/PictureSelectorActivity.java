// Stand-in for the unserved PictureSelector v2.2.3 library (com.luck.picture.lib): its capture page. The
// camera and the recorder are devices this stand-in can't drive, so a capture hands back a file that a run
// or test has placed in PictureSelector.cameraDir() (external storage, PictureSelector/camera): the first
// one by name of the capture's kind (by extension), moved into the camera output folder under its own name,
// as the shot just taken. The result is a one-item selection under PictureConfig.EXTRA_RESULT_SELECTION;
// with nothing placed the capture is cancelled, as when the user backs out of the camera.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class PictureSelectorActivity extends Activity {

    private static final String TAG = "PictureSelector";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PictureSelectionConfig config = PictureSelectionConfig.getInstance();
        File placed = placedFile(config.mimeType);
        File dir = PictureSelector.outputDir(this, config);
        File shot = placed == null ? null : new File(dir, placed.getName());
        if (shot == null || !dir.isDirectory() && !dir.mkdirs() || !move(placed, shot)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String path = shot.getAbsolutePath();
        ArrayList<LocalMedia> selection = new ArrayList<>();
        selection.add(PictureSelector.toLocalMedia(this, config, path, PictureSelector.typeOfPath(path, config)));
        setResult(RESULT_OK, new Intent().putExtra(PictureConfig.EXTRA_RESULT_SELECTION, selection));
        finish();
    }

    /** The first file by name in the camera folder whose extension is of the kind (ofImage/ofVideo/ofAudio). */
    private static File placedFile(int mimeType) {
        File[] files = PictureSelector.cameraDir().listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && kindOf(file.getName()) == mimeType) {
                return file;
            }
        }
        return null;
    }

    private static int kindOf(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if (Arrays.asList("mp4", "3gp", "mkv", "webm").contains(extension)) {
            return PictureMimeType.ofVideo();
        }
        if (Arrays.asList("mp3", "amr", "aac", "m4a", "wav").contains(extension)) {
            return PictureMimeType.ofAudio();
        }
        return Arrays.asList("jpg", "jpeg", "png", "webp").contains(extension) ? PictureMimeType.ofImage() : -1;
    }

    /** Moves the file (a copy and a delete where a rename can't cross file systems). */
    private static boolean move(File from, File to) {
        if (from.renameTo(to)) {
            return true;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "moving " + from + " failed", e);
            to.delete();
            return false;
        }
        return from.delete();
    }
}
