/*
 * Keeps an in-memory map from download id to URL next to a DownloadStore database, with most
 * database writes queued on one background thread. getUrl reads only the map, getRecords reads the
 * database directly, and every method prints a thrown error instead of passing it on.
 */
package app.download;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UrlStore{
 public final Map<Integer, String> urls = new ConcurrentHashMap<>();

 /**
  * A single thread runs the queued database writes in the order they were submitted, off the
  * caller's thread.
  */
 public final ExecutorService executor = Executors.newSingleThreadExecutor();

 public void updateCount(final Context context, final int id, final int counter) {
  try {
   executor.execute(() -> DownloadStore.getDatabase(context).updateCount(id, counter));
  } catch (Throwable e) {
   e.printStackTrace();
  }
 }

 /**
  * Reads the database on the calling thread, not through the executor.
  */
 public List<CacheRecord> getRecords(final Context context) {
  return DownloadStore.getDatabase(context).getAll();
 }


 public String getUrl(final int id) {
  return urls.get(id);
 }

 /**
  * Unlike removeAsync, this deletes from the database on the calling thread.
  */
 public void remove(final Context context, final int id) {
  try {
   urls.remove(id);
   DownloadStore.getDatabase(context).delete(id);
  } catch (Throwable e) {
   e.printStackTrace();
  }
 }

 public void clear(final Context context) {
  try {
   urls.clear();
   executor.execute(() -> DownloadStore.getDatabase(context).deleteAll());
  } catch (Throwable e) {
   e.printStackTrace();
  }
 }

 public void put(final Context context, final int id, final String url, String bundleId, boolean isApk) {
  try {
   // URLs beginning with "data:" in any letter case are dropped, so they are neither mapped nor
   // written; the length check keeps substring(0, 5) in range.
   if(null!=url && url.length() > 4 && url.substring(0, 5).equalsIgnoreCase("data:")) return;
   urls.put(id, url);
   executor.execute(() -> DownloadStore.getDatabase(context).insert(id, url, bundleId, isApk));
  } catch (Throwable e) {
   e.printStackTrace();
  }
 }

 public void removeAsync(final Context context, final int id) {
  try {
   urls.remove(id);
   executor.execute(() -> DownloadStore.getDatabase(context).delete(id));
  } catch (Throwable e) {
   e.printStackTrace();
  }
 }


}
