package com.callelor.torrelia.util;

import com.seldafen.ads.utils.EncryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the shot media.
 */
public class FileUtils {

    /**
     * The MD5 of the file's content (32 lowercase hex digits), or null when it is not a readable file.
     */
    public static String getFileMd5(String path) {
        return EncryptUtil.toMd5(new File(path));
    }

    /**
     * Copies src to dst, replacing dst and creating its folder. A failed copy is logged and leaves dst
     * incomplete.
     */
    public static void copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            dst.getParentFile().mkdirs();
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeAll(in, out);
        }
    }
}
