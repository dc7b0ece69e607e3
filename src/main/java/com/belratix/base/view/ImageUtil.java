package com.belratix.base.view;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.belratix.base.RootAppBase;
import com.belratix.base.util.ResourceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Images named by file name or URL: a bundled drawable of the same base name is shown at once,
 * anything else is loaded by ImageLoader (disk cache, then download) and shown when it arrives.
 */
public class ImageUtil {
    /** Views waiting for an image, by URL. Used on the UI thread only. */
    private static final Map<String, List<ViewHolder>> waiting = new HashMap<String, List<ViewHolder>>();

    private static final ImageLoader.ImageDelegate delegate = new ImageLoader.ImageDelegate() {
        public void imageLoaded(String url, BitmapDrawable image) {
            List<ViewHolder> holders = waiting.remove(url);
            if (holders != null) {
                for (ViewHolder holder : holders) {
                    // a view reused for another image since the request keeps that one
                    if (url.equals(holder.getFullUrl())) {
                        holder.setImage(image, url);
                    }
                }
            }
        }
    };

    /** "gem_small.png" (or a URL ending so) gives R.drawable.gem_small; 0 when none exists. */
    public static int getResourceIdByName(String fileName) {
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        name = end < 0 ? name : name.substring(0, end);
        end = name.lastIndexOf('.');
        name = end < 0 ? name : name.substring(0, end);
        return ResourceHelper.getDrawable(name.replace('-', '_'));
    }

    /** The cache file of a downloaded image or texture. */
    public static File getFileForFullUrl(String url) {
        File dir = new File(RootAppBase.instance().getCacheDir(), "images");
        dir.mkdirs();
        return new File(dir, url.replaceAll("[^A-Za-z0-9.]", "_"));
    }

    /** Shows the image named by url in the holder's view; an empty url clears it. */
    public static void setImage(ViewHolder holder, String url) {
        if (url == null || url.equals(holder.getLoadedImageFullUrl())) {
            return;
        }
        holder.setFullUrl(url);
        int resId = url.length() == 0 ? 0 : getResourceIdByName(holder.getFileName());
        if (resId != 0) {
            ((ImageView) holder.getView()).setImageResource(resId);
            holder.setLoadedImageFullUrl(url);
            return;
        }
        holder.clearImageNow();
        if (url.length() == 0) {
            return;
        }
        List<ViewHolder> holders = waiting.get(url);
        if (holders == null) {
            holders = new ArrayList<ViewHolder>();
            waiting.put(url, holders);
        }
        holders.add(holder);
        ImageLoader.instance().setLoadImageDelegate(delegate);
        ImageLoader.instance().addTask(url, holder.getFileName(), ImageLoader.IMAGE);
    }
}
