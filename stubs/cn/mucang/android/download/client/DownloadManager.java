// Stand-in for the download SDK's download service client: a small HTTP downloader.
package cn.mucang.android.download.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.mucang.android.download.DownloadEntity;
import cn.mucang.android.download.DownloadProgress;
import cn.mucang.android.download.DownloadStatusChange;

/**
 * Downloads each request's URL with HttpURLConnection on a background pool into its store path,
 * resuming a partial file with a Range request. Records are kept in SharedPreferences, so ids
 * stay valid across restarts (unfinished ones restart). Queries answer on the calling thread;
 * listeners and connections are called on the main thread.
 * Status codes: 1 waiting, 8 downloading, 16 paused, 32 completed, 64 failed.
 * The allowed network type of a request is not enforced.
 */
public class DownloadManager {

    public static final int STATUS_WAITING = 1;
    public static final int STATUS_DOWNLOADING = 8;
    public static final int STATUS_PAUSED = 16;
    public static final int STATUS_COMPLETED = 32;
    public static final int STATUS_FAILED = 64;

    private static final String PREFS = "download_records";
    private static final long PROGRESS_INTERVAL_MS = 500;
    private static DownloadManager instance;

    private final SharedPreferences prefs;
    private final Map<Long, Task> tasks = new HashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DownloadConnection> connections = new CopyOnWriteArrayList<>();

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    private DownloadManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getKey().startsWith("d") && e.getValue() instanceof String) {
                Task task = Task.parse(Long.parseLong(e.getKey().substring(1)), (String) e.getValue());
                if (task != null) {
                    tasks.put(task.id, task);
                    if (task.status == STATUS_WAITING || task.status == STATUS_DOWNLOADING) {
                        task.status = STATUS_WAITING;
                        executor.execute(new Worker(task));
                    }
                }
            }
        }
    }

    public void enqueue(Request request, ResultCallback<Long> callback) {
        Task task;
        synchronized (this) {
            long id = prefs.getLong("next_id", 1);
            task = new Task(id, request.url, request.storePath.getAbsolutePath());
            task.status = STATUS_WAITING;
            tasks.put(id, task);
            prefs.edit().putLong("next_id", id + 1).apply();
            save(task);
        }
        if (callback != null) {
            callback.onReceivedValue(task.id);
        }
        executor.execute(new Worker(task));
    }

    public void queryDownload(long id, ResultCallback<DownloadEntity> callback) {
        callback.onReceivedValue(entity(id));
    }

    public void queryEntity(long id, DownloadCallback<DownloadEntity> callback) {
        callback.onReceivedValue(entity(id));
    }

    public void pause(long id) {
        Task task = get(id);
        if (task != null) {
            setStatus(task, STATUS_WAITING | STATUS_DOWNLOADING, STATUS_PAUSED);
        }
    }

    public void resume(long id) {
        Task task = get(id);
        if (task != null && setStatus(task, STATUS_PAUSED | STATUS_FAILED, STATUS_WAITING)) {
            executor.execute(new Worker(task));
        }
    }

    /** Forgets the download; a running transfer stops and an unfinished file is deleted. */
    public void remove(long id) {
        Task task;
        synchronized (this) {
            task = tasks.remove(id);
            prefs.edit().remove("d" + id).apply();
        }
        if (task != null) {
            synchronized (task) {
                task.removed = true;
                if (task.status != STATUS_COMPLETED) {
                    new File(task.storePath).delete();
                }
            }
        }
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public void addConnection(DownloadConnection connection) {
        connections.add(connection);
    }

    public void removeConnection(DownloadConnection connection) {
        connections.remove(connection);
    }

    private synchronized Task get(long id) {
        return tasks.get(id);
    }

    private DownloadEntity entity(long id) {
        Task task = get(id);
        return task == null ? null : new DownloadEntity(task.status, task.storePath);
    }

    private synchronized void save(Task task) {
        if (!task.removed) {
            prefs.edit().putString("d" + task.id, task.format()).apply();
        }
    }

    /**
     * Moves the task to newStatus only from a status in fromMask, saves it and reports the change
     * (and a completion) on the main thread.
     */
    private boolean setStatus(Task task, int fromMask, final int newStatus) {
        final int oldStatus;
        synchronized (task) {
            if (task.removed || (task.status & fromMask) == 0) {
                return false;
            }
            oldStatus = task.status;
            task.status = newStatus;
        }
        save(task);
        final long id = task.id;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DownloadStatusChange change = new DownloadStatusChange(id, oldStatus, newStatus);
                List<DownloadListener> all = new ArrayList<DownloadListener>(listeners);
                all.addAll(connections);
                for (DownloadListener l : all) {
                    l.onDownloadStatusChange(change);
                }
                if (newStatus == STATUS_COMPLETED) {
                    for (DownloadListener l : all) {
                        l.onDownloadCompleted(id);
                    }
                }
            }
        });
        return true;
    }

    private void postProgress(Task task) {
        final DownloadProgress progress = new DownloadProgress(task.id, task.current, task.total);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadConnection c : connections) {
                    c.onDownloadProgressChange(Collections.singletonList(progress));
                }
            }
        });
    }

    private class Worker implements Runnable {

        private final Task task;

        Worker(Task task) {
            this.task = task;
        }

        @Override
        public void run() {
            if (!setStatus(task, STATUS_WAITING, STATUS_DOWNLOADING)) {
                return;
            }
            HttpURLConnection conn = null;
            try {
                File file = new File(task.storePath);
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                long have = file.exists() ? file.length() : 0;
                conn = (HttpURLConnection) new URL(task.url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (have > 0) {
                    conn.setRequestProperty("Range", "bytes=" + have + "-");
                }
                int code = conn.getResponseCode();
                if (code == 416) {
                    // The partial file is already whole, or it does not fit the server's file.
                    if (have == task.total) {
                        setStatus(task, STATUS_DOWNLOADING, STATUS_COMPLETED);
                        return;
                    }
                    file.delete();
                }
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                if (!append && code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                long length = conn.getContentLengthLong();
                task.current = append ? have : 0;
                task.total = length > 0 ? task.current + length : 0;
                InputStream in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(file, append);
                try {
                    byte[] buf = new byte[16 * 1024];
                    long last = 0;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        if (task.removed || task.status != STATUS_DOWNLOADING) {
                            save(task);
                            return;
                        }
                        out.write(buf, 0, n);
                        task.current += n;
                        long now = SystemClock.uptimeMillis();
                        if (now - last >= PROGRESS_INTERVAL_MS) {
                            last = now;
                            postProgress(task);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (task.total <= 0) {
                    task.total = task.current;
                }
                postProgress(task);
                setStatus(task, STATUS_DOWNLOADING, STATUS_COMPLETED);
            } catch (Exception e) {
                setStatus(task, STATUS_DOWNLOADING, STATUS_FAILED);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    private static class Task {
        final long id;
        final String url;
        final String storePath;
        volatile int status;
        volatile boolean removed;
        long current;
        long total;

        Task(long id, String url, String storePath) {
            this.id = id;
            this.url = url;
            this.storePath = storePath;
        }

        String format() {
            return status + "\n" + current + "\n" + total + "\n" + storePath + "\n" + url;
        }

        static Task parse(long id, String s) {
            String[] p = s.split("\n", 5);
            if (p.length < 5) {
                return null;
            }
            Task task = new Task(id, p[4], p[3]);
            task.status = Integer.parseInt(p[0]);
            task.current = Long.parseLong(p[1]);
            task.total = Long.parseLong(p[2]);
            return task;
        }
    }

    public static class Request {

        private final String url;
        private File storePath;

        public Request(String url) {
            this.url = url;
        }

        public Request setGroup(String group) {
            return this;
        }

        /** Accepted but not enforced. */
        public Request setAllowNetworkType(int networkType) {
            return this;
        }

        public Request setStorePath(File storePath) {
            this.storePath = storePath;
            return this;
        }
    }
}
