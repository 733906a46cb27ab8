/*
 * Turns an image picked through intent into a 24 dp square icon for tile. The background step
 * decodes and scales it, writes it as a PNG under icons/.tmp named after the tile, and stores the
 * bitmap in result. The success step shows that bitmap in imageView or, if there is none, the
 * tile's built-in icon. The temporary file is deleted on failure or cancel.
 */
package app.download;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

public class PickImageTask extends LoadingTask<Void> {

    public final Activity activity;
    public final ShortcutTile tile;
    public final Intent intent;
    public final AtomicReference result;
    public final Integer tint;
    public final ImageView imageView;
    public final boolean useFirstIcon;
    /**
     * Assigned during doInBackground so the error and cancel paths can delete the file that was
     * started.
     */
    public StorageFile iconFile = null;

    public PickImageTask(TaskHost host, Activity activity, ShortcutTile tile, Intent intent, AtomicReference result, Integer tint, ImageView imageView, boolean useFirstIcon) {
        super(host);
        this.activity = activity;
        this.tile = tile;
        this.intent = intent;
        this.result = result;
        this.tint = tint;
        this.imageView = imageView;
        this.useFirstIcon = useFirstIcon;
    }

    @Override
    public Void doInBackground() throws Throwable {
        OutputStream os = null;

        try {
            StorageFile iconDir = new StorageFile(activity.getFilesDir(), "icons/.tmp");
            iconDir.ensureDirectory();
            iconFile = new StorageFile(iconDir, tile.getName() + ".png");

            // At a density of 3, 24 dp gives 72 px; the same value is used for width and height.
            int dim = DownloadUtils.dpToPx(24.0F);
            Bitmap bp = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), intent.getData());
            bp = DownloadUtils.scaleBitmap(bp, dim, dim);
            os = iconFile.openOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            bp.compress(Bitmap.CompressFormat.PNG, 100, os);
            result.set(bp);
        } catch (Throwable e) {
            // Remove the partly written icon before passing the error on
            DownloadUtils.closeQuietly(os);
            // The stream is closed before the delete so the file isn't held open; the finally
            // block closes it again.
            DownloadUtils.deleteStorageFile(iconFile);
            throw e;
        } finally {
            DownloadUtils.closeQuietly(os);
        }

        return null;
    }

    @Override
    public void onCancelled(Void aVoid, Throwable throwable) {
        DownloadUtils.deleteStorageFile(iconFile);
    }

    @Override
    public void onSuccess2(Void aVoid) throws Exception {

        // A stored bitmap replaces the icon with tinting cleared. Otherwise the tile's dark or
        // light resource is shown, chosen by useFirstIcon, with the tint applied when one is
        // given.
        if (result.get() != null) {
            if (tint != null)
                imageView.clearColorFilter();

            imageView.setImageBitmap((Bitmap) result.get());
        } else {
            if (tint != null)
                imageView.setColorFilter(tint);

            imageView.setImageResource(useFirstIcon ? tile.getDarkIconRes() : tile.getLightIconRes());
        }
    }
}
