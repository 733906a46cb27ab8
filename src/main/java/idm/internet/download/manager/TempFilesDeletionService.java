/*
 * Deletes temporary files in the background on request and stops itself once the work is done.
 * onStartCommand accepts only the delete action with a non-empty path list; it submits deleteFiles
 * to a thread pool and records the Future in pendingTasks, and any other start only checks whether
 * the service can stop. stopIfIdle stops the service only when every recorded task has finished,
 * and deleteFiles schedules that check on the main thread three seconds after it ends. On Android
 * O and later the service runs in the foreground with an ongoing notification when notifications
 * are enabled, and onDestroy cancels the work before ending the process.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import app.download.AppUtils;
import app.download.DownloadUtils;
import androidx.core.app.NotificationCompat;
import app.download.ResourceCollection;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class TempFilesDeletionService extends Service
{
	public final ExecutorService executor = Executors.newCachedThreadPool();
	public final ResourceCollection<Future<?>> pendingTasks = new ResourceCollection<>();
	public final Handler handler = new Handler(Looper.getMainLooper());
	public volatile boolean foreground = false;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private void deleteFiles(Intent intent, ArrayList<String> list)
	{
		// Fast deletion is the default when the extra is absent. Each path is tried separately, so
		// one failure does not stop the rest.
		if (intent.getBooleanExtra("extra_fast_file_delete", true))
		{
			for (String item : list)
			{
				try
				{
					new StorageFile(item).fastDelete();
				}
				catch (Throwable e) {}
			}
		}
		else
		{
			for (String item : list)
			{
				try
				{
					new StorageFile(item).delete();
				}
				catch (Throwable e) {}
			}
		}

        list.clear();

		try
        {
            // The idle check runs on the main looper after a delay; if posting throws, the service
            // stops at once.
            handler.postDelayed(this::stopIfIdle, 3 * 1000);
        }
        catch (Throwable e)
        {
            stopSelf();
        }
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		BrowserApp.initApp(getApplication(), getApplicationContext());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
            handler.removeCallbacksAndMessages(null);
			// shutdownNow tries to interrupt deletions that are still running before the process
			// is ended below.
			executor.shutdownNow();

			if (foreground)
			{
                stopForeground(true);
			}
		}
		catch (Throwable e) {}

		// Terminate this service's process
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		try
		{
			// Tried on every start until it succeeds. Below O, or with notifications off,
			// foreground stays false and the attempt repeats on the next start.
			if (!foreground)
			{
				foreground = startForegroundNotification();
			}

			if (intent != null)
			{
				String action = intent.getAction();

				if (!TextUtils.isEmpty(action))
				{
					if (action.equals("idm.internet.download.manager.adm.lite:ACTION_DELETE_TEMP_FILES"))
					{
						ArrayList<String> list = intent.getStringArrayListExtra("extra_file_paths");

						if (list != null && list.size() > 0)
						{
							pendingTasks.add(executor.submit(() -> deleteFiles(intent, list)));
						}
						else
						{
							stopIfIdle();
						}
					}
					else
					{
						stopIfIdle();
					}
				}
				else
				{
					stopIfIdle();
				}
			}
			else
			{
				stopIfIdle();
			}
		}
		catch (Throwable e)
		{
			stopIfIdle();
		}

		// Not sticky, so after killing the service the system does not recreate it unless new
		// start requests are pending.
		return START_NOT_STICKY;
	}

	public void stopIfIdle()
	{
		final AtomicBoolean allDone = new AtomicBoolean(true);
		// isBusy turns true as soon as one unfinished task has been seen.
		pendingTasks.forEach(new ResourceCollection.EventListener<Future<?>>()
		{
			@Override
			public boolean isBusy()
			{
				return !allDone.get();
			}

			@Override
			public void onItem(Future<?> task)
			{
				if (!task.isDone())
				{
					allDone.set(false);
				}
			}
		});

		if (allDone.get())
		{
			stopSelf();
		}
	}

	public final boolean startForegroundNotification()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (DownloadUtils.isNotificationEnabled(getApplicationContext()))
			{
				NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), AppUtils.getChannelId(this));
				builder.setContentTitle(getString(R.string.deleting)).setSmallIcon(R.drawable.idm_notification_white);
				builder.setColor(Color.WHITE);
				builder.setWhen(System.currentTimeMillis());
				builder.setContentText(getString(R.string.my_app_name));
				builder.setOngoing(true);
				startForeground(4, builder.build());
				return true;
			}
		}

		return false;
	}
}
