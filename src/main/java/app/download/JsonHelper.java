/*
 * Bundles shared helpers behind one lazily created instance: a Gson that reads and writes only
 * fields marked with @Expose, a Handler on the main looper, a cached thread pool and a UrlStore
 * that the record methods forward to with the caller's Context. The threading methods choose
 * between running a task inline, posting it to the main thread or handing it to the pool, based on
 * which thread calls them.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JsonHelper {
    public final Gson gson;
    public final UrlStore urlStore;
    public static JsonHelper instance;
    public final Handler mainHandler;
    public ExecutorService executor;

    /**
     * Double-checked locking makes concurrent first calls share one created instance; the public
     * constructor can still build others.
     */
    public static JsonHelper getInstance() {
        if (instance == null) {
            synchronized (JsonHelper.class) {
                if (instance == null) {
                    instance = new JsonHelper();
                }
            }
        }
        return instance;
    }

    public JsonHelper() {
        mainHandler = new Handler(Looper.getMainLooper());
        urlStore = new UrlStore();
        executor = Executors.newCachedThreadPool();
        // Fields without @Expose, such as SavedPage.icon, are skipped when reading and when
        // writing.
        gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    public void postDelayed(Runnable task, long delay) {
        mainHandler.postDelayed(task, delay);
    }

    public void update(Context context, int index, int value) {
        urlStore.updateCount(context, index, value);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public boolean isOnMainThread() {
        // True only on the thread that runs the main looper.
        return mainHandler.getLooper().getThread() == Thread.currentThread();
    }

    // Moves the task off the main thread, runs it directly elsewhere
    public void runAsync(Runnable task) {
        if (isOnMainThread()) {
            getExecutor().execute(task);
        } else {
            task.run();
        }
    }

    public synchronized ExecutorService getExecutor() {
        // Replaces a pool that was shut down so later tasks still run; synchronized so two callers
        // cannot both replace it.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = java.util.concurrent.Executors.newCachedThreadPool();
        }
        return executor;
    }

    public void runOnMain(Runnable task) {
        // On the main thread the task runs before this returns; from any other thread it is queued
        // and runs later.
        if (isOnMainThread()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public void execute(Runnable task) {
        // Always queues to the pool, even from a background thread, unlike runAsync.
        getExecutor().execute(task);
    }

    public <T> T fromJson(Reader reader, Type type) {
        return gson.fromJson(reader, type);
    }

    public <T> T fromJson(String jsonString, Class<T> classOfT) {
        return gson.fromJson(jsonString, classOfT);
    }

    public void removeAt(Context context, int index) {
        urlStore.removeAsync(context, index);
    }

    public String getName(int index) {
        return urlStore.getUrl(index);
    }

    public Gson getGson() {
        return gson;
    }

    public <T> T fromJson(String jsonString, Type type) {
        return gson.fromJson(jsonString, type);
    }

    public List<CacheRecord> getAll(Context context) {
        return urlStore.getRecords(context);
    }

    public void clear(Context context) {
        urlStore.clear(context);
    }

    public void add(Context context, int index, String url, String title, boolean active) {
        urlStore.put(context, index, url, title, active);
    }

    public void remove(Context context, int index) {
        urlStore.remove(context, index);
    }
}
