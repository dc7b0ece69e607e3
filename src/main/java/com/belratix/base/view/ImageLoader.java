/*
 * Loads images and textures in the background from disk, then from HTTP when the disk attempt
 * gives up. addTask wraps a url and file name in an ImageTask or TextureTask and queues it on a
 * disk worker thread that is started on first use. When the disk worker gives up, its end() resets
 * the task and hands it to an HTTP worker, which downloads, caches to disk and retries with
 * doubling intervals. A successful image goes to the ImageDelegate on the UI thread and a texture
 * to the TextureDelegate on the GL thread. Each worker keeps its own url-keyed task map, and both
 * the worker thread and callers synchronize on that map.
 */
package com.belratix.base.view;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;

import com.belratix.base.RootAppBase;
import com.belratix.base.RootGameContext;
import com.belratix.dolphin.drive.images.PixelBuffer;
import com.belratix.dolphin.drive.images.PixelBufferBitMask;
import com.belratix.dolphin.drive.images.RawPixelData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * ImageLoader is a singleton class. Application can set ImageDelegate to load
 * network images and set TextureDelegate for textures.
 * 
 * A task is first loaded from disk; if the file is missing or unreadable the
 * task is handed to the HTTP worker, which retries with a growing interval.
 */
public class ImageLoader {

    /** Resource types. */
    public static final int IMAGE = 1;
    public static final int TEXTURE = 2;
    /**
     * Created by the first instance() call and used by load() in place of an image whose decoding
     * ran out of memory.
     */
    public static BitmapDrawable defaultImageDrawable;

    /**
     * Created lazily by instance().
     */
    private static ImageLoader instance;

    /**
     * Both workers are created and started lazily by loadFromDisk() and loadFromInternet(), so
     * each stays null until its first task.
     */
    private DiskImageLoadingWorker diskImageLoadingWorker;
    private HttpImageLoadingWorker httpImageLoadingWorker;

    /**
     * Read by the worker threads when a load succeeds; while a delegate is null, results are still
     * loaded and removed from the queue but nobody is told.
     */
    private ImageDelegate imageLoadDelegate;
    private TextureDelegate textureLoadDelegate;

    public interface ImageDelegate {
        void imageLoaded(final String url, final BitmapDrawable image);
    }

    public interface TextureDelegate {
        void textureLoaded(final String url, final RawPixelData pixels,
                final PixelBufferBitMask mask, final PixelBuffer.Header header);
    }

    /**
     * The first call also creates the shared default drawable before the instance.
     */
    public static ImageLoader instance() {
        if (instance == null) {
            defaultImageDrawable = new BitmapDrawable();
            instance = new ImageLoader();
        }

        return instance;
    }

    /**
     * Drops all pending tasks from whichever workers exist; a task a worker has already taken out
     * of the lock finishes its current attempt.
     */
    public void clearTasks() {
        if (httpImageLoadingWorker != null) {
            httpImageLoadingWorker.clearTasks();
        }

        if (diskImageLoadingWorker != null) {
            diskImageLoadingWorker.clearTasks();
        }
    }

    public void setLoadImageDelegate(ImageDelegate delegate) {
        this.imageLoadDelegate = delegate;
    }

    public void setLoadTextureDelegate(TextureDelegate delegate) {
        this.textureLoadDelegate = delegate;
    }

    /**
     * Any type other than IMAGE is treated as a texture, and every task is tried on disk first.
     */
    public void addTask(String url, String fileName, int type) {
        Task task = null;
        if (type == IMAGE) {
            task = new ImageTask(url, fileName);
        } else {
            task = new TextureTask(url, fileName);
        }
        loadFromDisk(task);
    }

    /**
     * Disk retries start at 20 ms and double, giving 20, 40 and 80 ms after the first failure; a
     * failure after the third retry forwards the task to HTTP.
     */
    private static final int maxDiskRetries = 3;
    private static final long initDiskInterval = 20;

    /**
     * HTTP retries wait 5, 10, 20, 40 and 80 seconds; a failure after the fifth retry drops the
     * task.
     */
    private static final int maxHttpRetries = 5;
    private static final long initHttpInterval = 5000;

    /** Starts the disk worker thread on first use and queues the task. */
    protected void loadFromDisk(Task task) {
        if (diskImageLoadingWorker == null) {
            diskImageLoadingWorker = new DiskImageLoadingWorker(this);
            diskImageLoadingWorker.start();
        }

        diskImageLoadingWorker.start(task);
    }

    /**
     * Called only from the disk worker's end(), so the HTTP thread exists only once some disk
     * attempt has given up.
     */
    protected void loadFromInternet(Task task) {
        if (httpImageLoadingWorker == null) {
            httpImageLoadingWorker = new HttpImageLoadingWorker(this);
            httpImageLoadingWorker.start();
        }

        httpImageLoadingWorker.start(task);
    }

    /**
     * Returns null when uri is null or when opening or decoding fails; a null decode result fails
     * at setDensity and is caught by the same handler.
     */
    public static BitmapDrawable createBitmapDrawableFromUri(Uri uri) {
        BitmapDrawable drawable = null;
        if (uri != null) {
            try {
                ContentResolver res = RootAppBase.instance()
                        .getApplicationContext().getContentResolver();
                InputStream in = res.openInputStream(uri);
                Bitmap image = BitmapFactory.decodeStream(in);
                in.close();
                // 160 dpi is the Android baseline density, so the drawable is scaled as
                // medium-density content.
                image.setDensity(160);
                drawable = new BitmapDrawable(image);
            } catch (Exception e) {
                // unable to load the file; return a null.
                Log.d("Storm8", "ImageLoader.createBitmapDrawableFromUri:" + uri, e);
            }
        }
        return drawable;
    }

    /**
     * Base loop shared by both workers: a map of pending tasks keyed by url, a run() thread that
     * picks the earliest due task, and a retry schedule set by the subclass's getMaxRetries() and
     * getInitRetryInterval().
     */
    private abstract static class ImageLoadingWorker extends Thread {
        /**
         * Also the monitor for all queue access; start() notifies it so a waiting run() wakes for
         * new work.
         */
        protected HashMap<String, Task> tasks;
        protected ImageLoader imageLoader;

        ImageLoadingWorker(ImageLoader loader) {
            tasks = new HashMap<String, Task>();
            this.imageLoader = loader;
        }

        /**
         * A task whose url is already queued is discarded and the queued one is kept; for image
         * requests the queued task is moved earlier by bump(), and texture duplicates change
         * nothing.
         */
        protected void start(Task task) {
            synchronized (tasks) {
                Task oldTask = tasks.get(task.url);
                if (oldTask == null) {
                    tasks.put(task.url, task);
                } else {
                    // old task exists; bump up the retry time(make the original
                    // task executes as soon as possible)
                    if (task.type == ImageLoader.IMAGE) {
                        this.bump(oldTask);
                    }
                }
                // Wakes run() whether it is idle or waiting for a later task, so it can pick up a
                // task that may now be due sooner.
                tasks.notify();
            }
        }

        protected void end(Task task) {
            synchronized (tasks) {
                tasks.remove(task.url);
            }
        }

        /**
         * Linear scan for the smallest nextLoadTime; the caller must hold the tasks lock. Returns
         * null on an empty map, and on a tie the entry met first in HashMap order wins.
         */
        protected Task getNextTask() {
            Task task = null;
            for (Map.Entry<String, Task> entry : tasks.entrySet()) {
                Task tmp = entry.getValue();
                if (task == null || tmp.nextLoadTime < task.nextLoadTime) {
                    task = tmp;
                }
            }
            return task;
        }

        protected void reschedule(Task task) {
            // reschedule the loading job; give up after getMaxRetries() retries,
            // doubling the interval each time
            if (task.retries == getMaxRetries()) {
                end(task);
            } else {
                // Worked example for HTTP: interval 0 becomes 5000, then 10000 and 20000, with
                // retries counting 1, 2, 3 and the next attempt due interval milliseconds from
                // now.
                long initInterval = getInitRetryInterval();
                long intrval;
                // under the tasks lock, as bump() changes the same fields from start()
                synchronized (tasks) {
                    if (task.interval >= initInterval) {
                        intrval = task.interval * 2;
                    } else {
                        intrval = initInterval;
                    }
                    task.interval = intrval;
                    task.retries++;
                    task.nextLoadTime = System.currentTimeMillis() + task.interval;
                }
            }
        }

        /**
         * Runs under the tasks lock from start(). Example: an HTTP task with interval 20000 drops
         * to 10000 and becomes due 10000 ms earlier; a task never rescheduled has interval 0 and
         * does not move.
         */
        protected void bump(Task task) {
            if (task.interval > getInitRetryInterval()) {
                task.interval = task.interval / 2;
            }
            // Subtracts the already-halved interval, so when the interval is at or below the
            // initial value the whole interval is removed from the wait.
            task.nextLoadTime = task.nextLoadTime - task.interval;
        }

        protected void clearTasks() {
            synchronized (tasks) {
                tasks.clear();
            }
        }

        abstract protected int getMaxRetries();

        abstract protected long getInitRetryInterval();

        /**
         * Runs forever: choose a task under the lock, then load it outside the lock so start(),
         * end() and clearTasks() are not blocked by slow disk or network work.
         */
        public void run() {
            while (true) {
                Task task;
                synchronized (tasks) {
                    task = getNextTask();
                    long currentTime = System.currentTimeMillis();
                    if (task == null) {
                        try {
                            // Idle until start() adds work; an interrupt just restarts the loop.
                            tasks.wait();
                        } catch (InterruptedException e) {
                            /* some thread interrupt this; continue */
                        }
                    } else {
                        // A task due within 10 ms is run at once rather than waited for.
                        if (task.nextLoadTime - currentTime >= 10) {
                            // wait until the next task is due
                            try {
                                tasks.wait(task.nextLoadTime - currentTime);
                                // Re-picks after waking, since start() may have added or bumped a
                                // task or clearTasks() may have emptied the map.
                                task = getNextTask();
                            } catch (InterruptedException e) {
                                /* some thread interrupt this; continue */
                            }
                        }
                    }
                    // if once again, the current time is not enough for an
                    // interval. Ignore this task and set it to be empty for
                    // this round of loop.
                    if (task != null
                            && task.nextLoadTime - System.currentTimeMillis() >= 10) {
                        // Still not due, so this pass runs nothing and the loop recomputes the
                        // wait.
                        task = null;
                    }
                }
                // we may get some task for running; but we don't wait for now;
                // just run this task;
                if (task != null) {
                    // True only when the subclass loaded the data, or when an out-of-memory image
                    // was replaced by the default drawable.
                    if (load(task)) {
                        if (task.type == IMAGE && imageLoader.imageLoadDelegate != null) {
                            final ImageTask imageTask = (ImageTask) task;
                            // The drawable is handed to the delegate on the UI thread and the
                            // texture data on the GL thread, so the delegates must not expect to
                            // run on this worker.
                            RootAppBase.runOnUiThread(new Runnable() {
                                final ImageTask imageTask_ = imageTask;

                                public void run() {
                                    imageLoader.imageLoadDelegate.imageLoaded(imageTask_.url,
                                            imageTask_.image);
                                }
                            });
                        } else if (task.type == TEXTURE
                                && imageLoader.textureLoadDelegate != null) {
                            final TextureTask textureTask = (TextureTask) task;
                            RootAppBase.runOnGLThread(new Runnable() {
                                final TextureTask textureTask_ = textureTask;

                                public void run() {
                                    imageLoader.textureLoadDelegate.textureLoaded(
                                            textureTask_.url, textureTask_.pixels, textureTask_.mask,
                                                    textureTask_.header);
                                }
                            });
                        }

                        // we need to remove this job
                        synchronized (tasks) {
                            // Removed only after the callback is posted; until then another
                            // start() with the same url is merged into this task.
                            tasks.remove(task.url);
                        }
                    } else {
                        // Failed attempts are retried on this worker's schedule; when the retries
                        // run out, end() decides between forwarding and dropping.
                        reschedule(task);
                    }
                }
            }
        }

        /**
         * high level load api that concrete sub-classes need to implement
         */
        abstract protected boolean loadImage(ImageTask task);

        abstract protected boolean loadTexture(TextureTask task);

        /**
         * An OutOfMemoryError while loading an image counts as success with the default drawable,
         * so it is neither retried nor forwarded; texture loads have no such fallback.
         */
        protected boolean load(Task task) {
            boolean loaded = false;
            if (task.type == IMAGE) {
                try {
                    loaded = loadImage((ImageTask) task);
                } catch (OutOfMemoryError e) {
                    // use the default image
                    Log.d("Storm8", "ImageLoader: use default image to handle out-of-memory error exception for "
                            + task.fileName, e);
                    ((ImageTask) task).image = defaultImageDrawable;
                    loaded = true;
                }
            } else {
                loaded = loadTexture((TextureTask) task);
            }
            return loaded;
        }
    }

    /**
     * Reads the cached copy of each task's file; a file that is missing or unreadable skips its
     * retries so the task moves to HTTP on the first failure.
     */
    private static class DiskImageLoadingWorker extends ImageLoadingWorker {
        DiskImageLoadingWorker(ImageLoader loader) {
            super(loader);
        }

        /**
         * Replaces the base end(): giving up on disk hands the task to the HTTP worker instead of
         * dropping it.
         */
        protected void end(Task task) {
            synchronized (tasks) {
                tasks.remove(task.url);
            }

            // Resets retries, interval and nextLoadTime so the HTTP worker starts the task fresh
            // and due at once.
            task.init();
            imageLoader.loadFromInternet(task);
        }

        @Override
        protected int getMaxRetries() {
            return maxDiskRetries;
        }

        @Override
        protected long getInitRetryInterval() {
            return initDiskInterval;
        }

        /**
         * Looks the file up by the full url; a file that exists but does not decode raises inside
         * the try, so the attempt fails and is retried on the disk schedule.
         */
        protected boolean loadImage(ImageTask task) {
            boolean loaded = false;
            File file = ImageUtil.getFileForFullUrl(task.url);
            if (file == null || !file.exists() || !file.canRead()) {
                // no disk retries; the task goes to the http worker
                task.retries = getMaxRetries();
                return loaded;
            }

            try {
                FileInputStream is = new FileInputStream(file);
                Bitmap image = BitmapFactory.decodeStream(is);
                is.close();
                image.setDensity(160);
                task.image = new BitmapDrawable(image);
                loaded = true;
            } catch (Exception e) {
                /* some error happened; loaded = false; return */
            }

            return loaded;
        }

        /**
         * mask and header are allocated once per task and reused on later attempts, including
         * those made by the HTTP worker.
         */
        protected boolean loadTexture(TextureTask task) {
            boolean loaded = false;
            if (task.mask == null) {
                task.mask = new PixelBufferBitMask();
            }
            if (task.header == null) {
                task.header = new PixelBuffer.Header();
            }

            // Only when the context's contentCdnVersion equals that value is the texture first
            // read from a resource by file name; a null result falls through to the file on disk.
            if (RootGameContext.instance().contentCdnVersion.equals("1020")) {
                task.pixels = PixelBuffer.readS8iFromResource(task.fileName, task.mask, task.header);
                if (task.pixels != null) {
                    loaded = true;
                    return loaded;
                }
            }
            // The existence check uses the url-based path, while the read below goes by
            // task.fileName.
            File file = ImageUtil.getFileForFullUrl(task.url);
            if (file == null || !file.exists() || !file.canRead()) {
                // no disk retries; the task goes to the http worker
                task.retries = getMaxRetries();
                return loaded;
            }

            task.pixels = PixelBuffer.readS8iFromFile(task.fileName, task.mask, task.header);
            if (task.pixels != null) {
                loaded = true;
            }
            return loaded;
        }
    }

    /**
     * Fetches with HTTP GET, keeps a copy in the url-based disk cache, then produces the same
     * result as a disk load.
     */
    private static class HttpImageLoadingWorker extends ImageLoadingWorker {
        /**
         * One client shared by all requests of this worker's single thread.
         */
        private static final HttpClient httpClient = new DefaultHttpClient();

        HttpImageLoadingWorker(ImageLoader loader) {
            super(loader);
        }

        @Override
        protected int getMaxRetries() {
            return maxHttpRetries;
        }

        @Override
        protected long getInitRetryInterval() {
            return initHttpInterval;
        }

        protected boolean loadImage(ImageTask task) {
            boolean loaded = false;
            try {
                HttpUriRequest request = new HttpGet(task.url);
                HttpResponse response = HttpImageLoadingWorker.httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                StatusLine status = response.getStatusLine();

                // Only status 200 with a body is decoded; any other response or an undecodable
                // body returns false and waits for the next retry.
                if (entity != null && status != null && status.getStatusCode() == 200) {
                    InputStream inputStream = entity.getContent();
                    BufferedInputStream buf = new BufferedInputStream(inputStream, 8192);
                    Bitmap image = BitmapFactory.decodeStream(buf);
                    if (image != null) {
                        image.setDensity(160);
                        File file = ImageUtil.getFileForFullUrl(task.url);
                        boolean canWrite = (file != null && (file.exists() || file
                                .createNewFile()) && file.canWrite());
                        if (canWrite) {
                            try {
                                FileOutputStream os = new FileOutputStream(file);
                                // Stored as PNG, where the quality argument has no effect; a
                                // failed write is ignored and the downloaded image is still
                                // delivered.
                                image.compress(Bitmap.CompressFormat.PNG, 100, os);
                                os.close();
                            } catch (Exception e) {
                                /* some error happened when trying to save to disk */
                            }
                        }

                        task.image = new BitmapDrawable(image);
                        loaded = true;
                    }
                }
                // Consumes whatever remains of the body so the shared client's connection can be
                // reused by the next request.
                EntityUtils.consume(entity);
            } catch (ClientProtocolException e) {
                Log.e("Storm8", "", e);
            } catch (IllegalStateException e) {
                Log.e("Storm8", "", e);
            } catch (UnknownHostException e) {
                Log.e("Storm8", "", e);
            } catch (NoRouteToHostException e) {
                Log.e("Storm8", "", e);
            } catch (IOException e) {
                Log.d("Storm8", "Loading texture \"" + task.url + "\" from server error:"
                        + e.getMessage(), e);
            }
            return loaded;
        }

        /**
         * The raw bytes are cached to disk and then parsed from the file; if the cache file cannot
         * be written, the download is not used and the attempt fails.
         */
        protected boolean loadTexture(TextureTask task) {
            boolean loaded = false;
            if (task.mask == null) {
                task.mask = new PixelBufferBitMask();
            }
            if (task.header == null) {
                task.header = new PixelBuffer.Header();
            }
            try {
                HttpUriRequest request = new HttpGet(task.url);
                HttpResponse response = HttpImageLoadingWorker.httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                StatusLine status = response.getStatusLine();

                if (entity != null && status != null && status.getStatusCode() == 200) {
                    DataInputStream dis = new DataInputStream(new BufferedInputStream(entity
                            .getContent(), 8192));
                    File file = ImageUtil.getFileForFullUrl(task.url);
                    boolean canWrite = (file != null && (file.exists() || file
                            .createNewFile()) && file.canWrite());
                    if (canWrite) {
                        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
                                new FileOutputStream(file)));
                        try {
                            while (true) {
                                // Copies byte by byte until EOF; any other IOException also ends
                                // the copy, and whatever bytes were written are then parsed.
                                dos.writeByte(dis.readByte());
                            }
                        } catch (EOFException e) {
                        } catch (IOException e) {
                        }
                        dos.flush();
                        dis.close();
                        dos.close();

                        // Parses by task.fileName, the same call the disk worker uses, so a
                        // texture counts as loaded only if that read succeeds.
                        task.pixels = PixelBuffer.readS8iFromFile(task.fileName, task.mask, task.header);
                        if (task.pixels != null) {
                            loaded = true;
                        }
                    }
                }
                EntityUtils.consume(entity);
            } catch (ClientProtocolException e) {
                Log.e("Storm8", "", e);
            } catch (IllegalStateException e) {
                Log.e("Storm8", "", e);
            } catch (UnknownHostException e) {
                Log.e("Storm8", "", e);
            } catch (NoRouteToHostException e) {
                Log.e("Storm8", "", e);
            } catch (IOException e) {
                Log.d("Storm8", "Loading texture \"" + task.url + "\" from server error:"
                        + e.getMessage(), e);
            }
            return loaded;
        }

        /**
         * Logs the request method, every response header and the status code; any exception while
         * logging is swallowed.
         */
        private void logApi(HttpUriRequest request, HttpResponse response) {
            try {
                Log.d("Storm8", "Fetch image Connection Info:");

                Log.d("Storm8", "  request method: " + request.getMethod());

                Log.d("Storm8", "  header:");
                Header[] headers = response.getAllHeaders();
                if (headers != null) {
                    for (Header header : headers) {
                        Log.d("Storm8", "    " + header.getName() + ": " + header.getValue());
                    }
                }
                StatusLine status = response.getStatusLine();
                if (status != null) {
                    Log.d("Storm8", "  status:" + status.getStatusCode());
                }
            } catch (Exception e) {
            }
        }

    }// HttpImageLoadingWorker

    /**
     * One queued load, identified by url in the worker maps; the same object moves from the disk
     * worker to the HTTP worker.
     */
    private static class Task {
        protected String url;
        protected String fileName;
        protected int type;

        /**
         * Milliseconds on the System.currentTimeMillis() clock; run() compares it with the current
         * time to decide when to load.
         */
        protected long nextLoadTime; // when to load
        protected long interval; // interval from last load time
        protected int retries;

        @Override
        public String toString() {
            String typeDesc = (type == IMAGE) ? "image:" : "texture:";
            return typeDesc + url;
        }

        /**
         * Subclasses set type after this constructor returns, and toString() and the workers
         * dispatch on that type.
         */
        Task(String url, String fileName) {
            this.url = url;
            this.fileName = fileName;
            init();
        }

        /**
         * Makes the task due now with no retry history; called at creation and again when the task
         * is forwarded to HTTP.
         */
        protected void init() {
            retries = 0;
            interval = 0;
            nextLoadTime = System.currentTimeMillis();
        }
    }

    /**
     * Filled in by loadTexture(); the three fields are passed together to
     * TextureDelegate.textureLoaded().
     */
    private static class TextureTask extends Task {
        protected RawPixelData pixels;
        protected PixelBufferBitMask mask;
        protected PixelBuffer.Header header;

        TextureTask(String url, String fileName) {
            super(url, fileName);
            this.type = TEXTURE;
        }
    }

    /**
     * image is set by a successful loadImage() or by the out-of-memory fallback before the
     * delegate is called.
     */
    private static class ImageTask extends Task {
        protected BitmapDrawable image;

        ImageTask(String url, String fileName) {
            super(url, fileName);
            this.type = IMAGE;
        }
    }
}
