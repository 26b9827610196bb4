// Stand-in for the core SDK's ImageUploadResult: the address of an uploaded image.
package cn.mucang.android.core.api;

public class ImageUploadResult {

    private final String url;

    public ImageUploadResult(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
