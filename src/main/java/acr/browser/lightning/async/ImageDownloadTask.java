/*
 * Runnable that fetches a favicon for a bookmark's URL through AppUtils.getFavicon. It then posts
 * to the main thread to pad the icon, store it on the bookmark and refresh the list adapter if
 * that adapter still exists.
 */
package acr.browser.lightning.async;

import acr.browser.lightning.database.BookMarkItem;
import acr.browser.lightning.utils.Utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ArrayAdapter;

import app.download.JsonHelper;
import app.download.AppUtils;

import java.lang.ref.WeakReference;

public class ImageDownloadTask implements Runnable {

  private final String mUrl;
  private final BookMarkItem mWeb;
  private final Bitmap mDefaultBitmap;
  private final Application mContext;
  private boolean useProxy;

  /**
   * Held weakly so a pending task does not keep the adapter alive; once it is collected, the
   * refresh is simply skipped.
   */
  private final WeakReference<ArrayAdapter<BookMarkItem>> adapterReference;

  private static final String TAG = ImageDownloadTask.class.getSimpleName();

  public ImageDownloadTask(ArrayAdapter<BookMarkItem> adapter, BookMarkItem web, Bitmap defaultBitmap, Application context, boolean useProxy) {
    adapterReference = new WeakReference<>(adapter);
    mWeb = web;
    mUrl = web.getUrl();
    mDefaultBitmap = defaultBitmap;
    mContext = context;
    this.useProxy = useProxy;
  }

  private Bitmap getIcon2() {
    return AppUtils.getFavicon(mContext, mUrl, useProxy, mDefaultBitmap);
  }

  public void run() {
    final Bitmap icon = getIcon2();
    // A null icon skips the main-thread step entirely, so the bookmark keeps whatever bitmap it
    // had.
    if (icon != null) {
      JsonHelper.getInstance().runOnMain(() -> {
        // Any failure while padding, storing or refreshing is swallowed.
        try {
          Bitmap favicon = Utils.padFavicon(icon);
          mWeb.setBitmap(favicon);
          ArrayAdapter<BookMarkItem> adapter = adapterReference.get();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } catch (Throwable e) {
        }
      });

    }
  }
}
