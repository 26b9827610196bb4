/*
 * Serializable record of one resource: an md5 value, a version, a url, a file size and a key.
 */
package com.zenranix.jiakao.android.data;

import java.io.Serializable;

/**
 * 资源数据
 */
public class ResData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String md5;
    public int version;
    public String url;
    public long fileSize;
    public String key;

}
