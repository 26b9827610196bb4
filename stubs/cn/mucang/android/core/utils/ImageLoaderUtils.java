// Stand-in for the core SDK's ImageLoaderUtils: the same loader as ImageLoaderProvider.
package cn.mucang.android.core.utils;

import com.nostra13.universalimageloader.core.ImageLoader;

public final class ImageLoaderUtils {

    private ImageLoaderUtils() {
    }

    public static ImageLoader getImageLoader() {
        return ImageLoaderProvider.getImageLoader();
    }
}
