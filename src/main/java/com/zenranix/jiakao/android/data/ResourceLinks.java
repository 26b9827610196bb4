/*
 * Public-field holder for the image, thumbnail, video and audio addresses of one item.
 */
package com.zenranix.jiakao.android.data;

public class ResourceLinks {

    public String imageUrl;
    public String thumbUrl;
    public String videoUrl;

    public String audioUrl;
}
