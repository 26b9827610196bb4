// Stand-in for the core SDK's ImageUploader (image upload service): posts the file to the API host that BaseApi's setting names.
package cn.mucang.android.core.upload;

import android.net.Uri;

import cn.mucang.android.core.api.BaseApi;
import cn.mucang.android.core.api.ImageUploadResult;
import cn.mucang.android.core.api.exception.ApiException;
import cn.mucang.android.core.api.exception.HttpException;
import cn.mucang.android.core.api.exception.InternalException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * POSTs the file's bytes to /api/open/upload/image.htm?bucket=...; the server answers
 * {"success": true, "data": {"url": ...}} with the image's address. The key is not sent.
 */
public class ImageUploader extends BaseApi {

    private final String bucket;

    public ImageUploader(String bucket, String key) {
        this.bucket = bucket;
    }

    /** The uploaded image, or null when the server gives no address. Blocking: call from a worker thread. */
    public ImageUploadResult upload(File file) throws ApiException, HttpException, InternalException {
        if (file == null || !file.isFile()) {
            throw new InternalException("找不到图片文件");
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new InternalException("找不到图片文件", e);
        }
        JSONObject json = JSON.parseObject(request("/api/open/upload/image.htm?bucket=" + Uri.encode(bucket), bytes,
                "application/octet-stream"));
        JSONObject data = json != null && json.getBooleanValue("success") ? json.getJSONObject("data") : null;
        String url = data == null ? null : data.getString("url");
        return url == null || url.length() == 0 ? null : new ImageUploadResult(url);
    }
}
