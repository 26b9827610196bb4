/*
 * Loads an image file at reduced resolution and can then shrink its JPEG encoding under a size
 * limit. loadScaledBitmap first decodes with a sample size derived from the image bounds. Only
 * when maxKb is positive and decoding gave a bitmap does it recompress that bitmap and decode the
 * resulting bytes again.
 */
package com.zenranix.jiakao.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.mucang.android.core.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    public static Bitmap loadScaledBitmap(String path, float w, float h, int maxKb, int quality) throws Exception {
        Bitmap bitmap = decodeSampled(path, w, h);
        if (bitmap != null && maxKb > 0) {
            bitmap = recompressBitmap(bitmap, maxKb, quality);
        }
        return bitmap;
    }

    private static Bitmap decodeSampled(String path, float w, float h) throws Exception {
        Bitmap bitmap = null;
        if (path != null && !"".equals(path)) {
            // A null or empty path returns null before this check, so non-positive bounds only
            // throw for a real path.
            if (w <= 0 || h <= 0) {
                throw new Exception("are you sharb?");
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the image dimensions; the second, with
            // inJustDecodeBounds reset, decodes the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sampleSize = 1;
            // The longer side is divided by its bound and truncated, e.g. 4000x3000 with w=1000
            // gives 4; square images and images already within bounds keep 1.
            if (options.outWidth > options.outHeight) {
                if (options.outWidth > w)
                    sampleSize = (int) (options.outWidth / w);
            } else if (options.outWidth < options.outHeight) {
                if (options.outHeight > h)
                    sampleSize = (int) (options.outHeight / h);
            } else {
                sampleSize = 1;
            }
            options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        return bitmap;
    }

    private static Bitmap recompressBitmap(Bitmap bitmap, int maxKb, int quality) {
        byte[] bitMapBytes = bitmapToBytes(bitmap, maxKb, quality);
        return BitmapFactory.decodeStream(new ByteArrayInputStream(bitMapBytes), null, null);
    }

    /**
     * @description Bitmap 2 Bytes
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, int maxKb, int quality) {
        final long startTime = System.currentTimeMillis();
        int scale = quality;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, scale, baos);
        // 每次降低 10 的质量，直到不超过 maxKb
        while (baos.toByteArray().length / 1024 > maxKb) {
            baos.reset();
            scale -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, scale, baos);
        }
        final long endTime = System.currentTimeMillis();
        LogUtils.i("Tovin", "bitmap2Bytes time used=" + (endTime - startTime));
        return baos.toByteArray();
    }

}
