package com.pelnenix.bearing.client.util.resource.loadable;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/** An image at a URL (http/https) or a local path or file: URI, wanted at a width and height in pixels. */
public class SizedLoadable implements ILoadable {

    private final String url;
    private final int width;
    private final int height;

    public SizedLoadable(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** The local file, or null for a URL or nothing. */
    public File getFile() {
        if (TextUtils.isEmpty(url) || isRemote()) {
            return null;
        }
        return new File(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public boolean exists() {
        return isRemote() || (getFile() != null && getFile().isFile());
    }

    /** Identifies the decoded bitmap in caches. */
    public String getKey() {
        return url + "@" + width + "x" + height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SizedLoadable && ((SizedLoadable) o).getKey().equals(getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
