package com.belratix.base.view;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.belratix.base.util.DownloadManager;
import com.belratix.base.util.ResourceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Images named by file name or URL: a bundled drawable of the same base name is shown at once;
 * anything else is fetched into the disk cache by DownloadManager (at once when cached), decoded
 * by ImageLoader and shown when it arrives. A download that fails leaves the view empty.
 */
public class ImageUtil {
    /** Views waiting for an image, by URL. Used on the UI thread only. */
    private static final Map<String, List<ViewHolder>> waiting = new HashMap<String, List<ViewHolder>>();

    private static final ImageLoader.ImageDelegate delegate = new ImageLoader.ImageDelegate() {
        public void imageLoaded(String url, BitmapDrawable image) {
            // Removed, not just read, so a later request for this url waits on a download of its
            // own.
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

    private static final DownloadManager.DownloadDelegate downloaded = new DownloadManager.DownloadDelegate() {
        public void downloadComplete(DownloadManager.Download download) {
            // The decoded image comes back through delegate, keyed by the same url.
            ImageLoader.instance().setLoadImageDelegate(delegate);
            ImageLoader.instance().addTask(download.url, download.filename, ImageLoader.IMAGE);
        }
    };

    /** "gem_small.png" (or a URL ending so) gives R.drawable.gem_small; 0 when none exists. */
    public static int getResourceIdByName(String fileName) {
        // Example: "images/gem-small.png?v=3" gives "gem-small.png?v=3", then "gem-small.png",
        // then "gem-small", then gem_small. The last dot ends the name, unlike drawableForFile,
        // which cuts at the first.
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        name = end < 0 ? name : name.substring(0, end);
        end = name.lastIndexOf('.');
        name = end < 0 ? name : name.substring(0, end);
        return ResourceHelper.getDrawable(name.replace('-', '_'));
    }

    /** The file DownloadManager cached for the url, or null. */
    public static File getFileForFullUrl(String url) {
        String path = DownloadManager.instance().getCachedFile(url);
        return path == null ? null : new File(path);
    }

    /** Shows the image named by url in the holder's view; an empty url clears it. */
    public static void setImage(ViewHolder holder, String url) {
        // asked once per view: a rebind while it loads, or after it failed, asks no more
        if (url == null || url.equals(holder.getLoadedImageFullUrl()) || url.length() > 0 && url.equals(holder.getFullUrl())) {
            return;
        }
        // Set before anything else: the loader's delegate compares against it, so an image still
        // loading for an earlier url is not shown in this view.
        holder.setFullUrl(url);
        int resId = url.length() == 0 ? 0 : getResourceIdByName(holder.getFileName());
        if (resId != 0) {
            ((ImageView) holder.getView()).setImageResource(resId);
            holder.setLoadedImageFullUrl(url);
            return;
        }
        // Cleared at once so the old image does not stay up while the new one loads.
        holder.clearImageNow();
        if (url.length() == 0) {
            return;
        }
        // Several views can wait on one url; each gets the image once it is decoded.
        List<ViewHolder> holders = waiting.get(url);
        if (holders == null) {
            holders = new ArrayList<ViewHolder>();
            waiting.put(url, holders);
        }
        holders.add(holder);
        DownloadManager.instance().loadFile(url, downloaded);
    }
}
