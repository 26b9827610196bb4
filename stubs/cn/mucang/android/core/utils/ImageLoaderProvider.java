// Stand-in for the core SDK's ImageLoaderProvider: Universal Image Loader, set up once with defaults.
package cn.mucang.android.core.utils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cn.mucang.android.core.config.AppRuntime;

public final class ImageLoaderProvider {

    private ImageLoaderProvider() {
    }

    public static synchronized ImageLoader getImageLoader() {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(AppRuntime.getContext()));
        }
        return loader;
    }
}
