// Stand-in for the core SDK's ImageUploader (image upload service): no upload service, so every upload fails.
package cn.mucang.android.core.upload;

import cn.mucang.android.core.api.ImageUploadResult;
import cn.mucang.android.core.api.exception.ApiException;
import cn.mucang.android.core.api.exception.HttpException;
import cn.mucang.android.core.api.exception.InternalException;

import java.io.File;

public class ImageUploader {

    public ImageUploader(String bucket, String key) {
    }

    /** The uploaded image, or null on failure; without an upload service it is always null. */
    public ImageUploadResult upload(File file) throws ApiException, HttpException, InternalException {
        if (file == null || !file.isFile()) {
            throw new InternalException("找不到图片文件");
        }
        return null;
    }
}
