package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Configuration;
import androidx.work.Operation;
import idm.internet.download.manager.adm.lite.R;
import androidx.work.WorkerParameters;
import androidx.work.impl.Processor;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.utils.ForceStopRunnable;
import androidx.work.impl.utils.PreferenceUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the app-wide database, schedulers and processor. The static instances are only read or
 * written under LOCK.
 */
@SuppressWarnings("WeakerAccess")
public class WorkManagerImpl extends TaskScheduler {

    /**
     * Guards both static instances, and also isStopped and pendingResult.
     */
    public static final Object LOCK = new Object();

    public static WorkManagerImpl defaultInstance = null;
    public static WorkManagerImpl delegatedInstance = null;

    public Context appContext;
    public Configuration configuration;
    public WorkDatabase workDatabase;
    public TaskExecutor taskExecutor;
    public List<Scheduler> schedulers;
    public Processor processor;
    public PreferenceUtils preferenceUtils;
    public boolean isStopped;

    @Nullable
    public BroadcastReceiver.PendingResult pendingResult;

    public WorkManagerImpl(
            @NonNull Context context,
            @NonNull Configuration configuration,
            @NonNull TaskExecutor workTaskExecutor) {
        // The database flag comes from a boolean resource.
        this(context,
                configuration,
                workTaskExecutor,
                context.getResources().getBoolean(R.bool.hidden_bool_1));
    }

    public WorkManagerImpl(
            @NonNull Context context,
            @NonNull Configuration configuration,
            @NonNull TaskExecutor workTaskExecutor,
            boolean useTestDatabase) {
        Context applicationContext = context.getApplicationContext();
        WorkDatabase database = WorkDatabase.create(
                applicationContext, configuration.getExecutor(), useTestDatabase);
        // The logger is set before the schedulers and the processor are built, so they can already
        // log.
        Logs.setLogger(new Logs.Logger(configuration.getMinimumLoggingLevel()));
        // Built before internalInit, so the executor is passed in explicitly because the fields
        // are still unset.
        List<Scheduler> schedulers = createSchedulers(applicationContext, workTaskExecutor);
        Processor processor = new Processor(
                context,
                configuration,
                workTaskExecutor,
                database,
                schedulers);
        internalInit(context, configuration, workTaskExecutor, database, schedulers, processor);
    }

    /**
     * Used to initialize {@link WorkManagerImpl} with a {@link Configuration}.
     *
     * @param context       A {@link Context} object for configuring your WorkManager instance
     * @param configuration The {@link Configuration} configuration object
     */
    @SuppressWarnings("deprecation")
    public static void initialize(@NonNull Context context, @NonNull Configuration configuration) {
        synchronized (LOCK) {
            // Throws only when both instances are set. If only defaultInstance is set, the call
            // does nothing.
            if (defaultInstance != null && delegatedInstance != null) {
                throw new IllegalStateException("WorkManager is already initialized.  "
                        + "Did you try to initialize it manually without disabling "
                        + "WorkManagerInitializer? See "
                        + "WorkManager#initialize(Context, Configuration) or the class level"
                        + "Javadoc for more information.");
            }
            if (defaultInstance == null) {
                context = context.getApplicationContext();
                // Reuses an existing delegated instance, so both fields then refer to the same
                // object.
                if (delegatedInstance == null) {
                    delegatedInstance = new WorkManagerImpl(
                            context,
                            configuration,
                            new WorkManagerTaskExecutor(configuration.getExecutor()));
                }
                defaultInstance = delegatedInstance;
            }
        }
    }

    /**
     * Retrieves a singleton instance of {@link WorkManagerImpl}.
     *
     * @return The singleton {@link WorkManagerImpl}
     * @deprecated Use {@link #getInstance(Context)} instead.
     */
    @Deprecated
    public static @Nullable WorkManagerImpl getInstance() {
        synchronized (LOCK) {
            // Prefers defaultInstance over delegatedInstance, and returns null when neither is
            // set.
            return defaultInstance != null ? defaultInstance : delegatedInstance;
        }
    }

    /**
     * Retrieves a singleton instance of {@link WorkManagerImpl}.
     *
     * @return The singleton {@link WorkManagerImpl}
     */
    public static @NonNull WorkManagerImpl getInstance(@NonNull Context context) {
        // Java monitors are reentrant, so the nested initialize and getInstance calls below do not
        // deadlock on LOCK.
        synchronized (LOCK) {
            WorkManagerImpl instance = WorkManagerImpl.getInstance();
            if (instance == null) {
                Context appContext = context.getApplicationContext();
                if (appContext instanceof Configuration.Provider) {
                    initialize(
                            appContext,
                            (((Configuration.Provider) appContext).getConfiguration()));
                    // initialize has just set the instance, so this call returns it instead of
                    // throwing.
                    instance = getInstance(appContext);
                } else {
                    throw new IllegalStateException("WorkManager is not initialized properly.  "
                            + "You have explicitly disabled WorkManagerInitializer in your manifest"
                            + ", have not manually called WorkManager#initialize at this point, "
                            + "and your Application does not implement Configuration.Provider.");
                }
            }

            return instance;
        }
    }

    /**
     * Marks the force stop as completed and finishes any pending reschedule result.
     */
    public void onForceStopCompleted() {
        // Together with setReschedulePendingResult, whichever call arrives second finishes the
        // result. Clearing the reference means finish() runs at most once per stored result.
        synchronized (LOCK) {
            isStopped = true;
            if (pendingResult != null) {
                pendingResult.finish();
                pendingResult = null;
            }
        }
    }

    /**
     * Reschedules unfinished work.
     */
    public void rescheduleEligibleWork() {

        // This step runs only on API 23 and above.
        if (Build.VERSION.SDK_INT >= 23) {
            JobSchedulerHelper.reschedule(getApplicationContext());
        }

        getWorkDatabase().workSpecDao().resetScheduledState();

        // 重新调度。
        Schedulers.schedule(getConfiguration(), getWorkDatabase(), getSchedulers());
    }

    /**
     * Stores the pending result of a reschedule; it is finished right away if a force stop has
     * already completed.
     */
    public void setReschedulePendingResult(@NonNull BroadcastReceiver.PendingResult pendingResult) {
        synchronized (LOCK) {
            this.pendingResult = pendingResult;
            // If the force stop has already completed, nothing else would finish this result, so
            // it is finished here.
            if (isStopped) {
                pendingResult.finish();
                this.pendingResult = null;
            }
        }
    }

    /**
     * @return The list of the active Schedulers.
     */
    @NonNull
    public List<Scheduler> getSchedulers() {
        return schedulers;
    }

    @NonNull
    public WorkDatabase getWorkDatabase() {
        return workDatabase;
    }

    @NonNull
    public PreferenceUtils getPreferenceUtils() {
        return preferenceUtils;
    }

    /**
     * @return The {@link Processor} of this {@link WorkManagerImpl}.
     */
    @NonNull
    public Processor getProcessor() {
        return processor;
    }

    public final void internalInit(
            @NonNull Context context,
            @NonNull Configuration configuration,
            @NonNull TaskExecutor workTaskExecutor,
            @NonNull WorkDatabase workDatabase,
            @NonNull List<Scheduler> schedulers,
            @NonNull Processor processor) {
        // Only the application context is kept, so an Activity or Service passed in is not
        // retained.
        context = context.getApplicationContext();
        this.appContext = context;
        this.configuration = configuration;
        this.taskExecutor = workTaskExecutor;
        this.workDatabase = workDatabase;
        this.schedulers = schedulers;
        this.processor = processor;
        this.preferenceUtils = new PreferenceUtils(this.appContext);
        // This is reset before the force-stop runnable is queued, so its completion cannot be
        // overwritten back to false.
        this.isStopped = false;
        // Queued last, so the runnable sees every field already assigned.
        this.taskExecutor.executeOnBackgroundThread(
                new ForceStopRunnable(context, this));
    }

    @NonNull
    public TaskExecutor getWorkTaskExecutor() {
        return taskExecutor;
    }


    @NonNull
    public List<Scheduler> createSchedulers(
            Context context,
            @NonNull TaskExecutor taskExecutor) {
        // The list has a fixed size, and the best available scheduler comes first.
        return Arrays.asList(
                Schedulers.createBestAvailableBackgroundScheduler(context, this),
                // Specify the task executor directly here as this happens before internalInit.
                new BackgroundScheduler(context, taskExecutor, this));
    }

    /**
     * @return The application {@link Context} associated with this {@link WorkManagerImpl}.
     */
    @NonNull
    public Context getApplicationContext() {
        return appContext;
    }

    /**
     * @return A {@link Configuration} object for this {@link WorkManagerImpl}.
     */
    @NonNull
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Used to cancel work with the given name.
     *
     * @param name The name used to identify the work
     * @return An {@link Operation} that can be used to determine when the cancellation has been
     * completed
     */
    @Override
    @NonNull
    public Operation cancelWorkByName(@NonNull String name) {
        // Runs asynchronously. The returned Operation tracks completion.
        CancelWorkRunnable runnable = CancelWorkRunnable.forName(name, this);
        getWorkTaskExecutor().executeOnBackgroundThread(runnable);
        return runnable.getOperation();
    }

    /**
     * Enqueues one or more items for processing.
     *
     * @param work One or more {@link WorkRequest} objects that should be enqueued
     * @return An {@link Operation} that can be used to determine when the enqueue has completed
     */
    @Override
    @NonNull
    public Operation enqueue(@NonNull List<? extends WorkRequest> work) {
        // An empty list is rejected before anything is queued.
        if (work.isEmpty()) {
            throw new IllegalArgumentException("enqueue needs at least one WorkRequest.");
        }
        return new EnqueueRunnable(this, work).enqueue();
    }

    public void stopWork(@NonNull String workSpecId) {
        // Asynchronous, so the work may still be running when this returns.
        taskExecutor.executeOnBackgroundThread(new StopWorkRunnable(this, workSpecId));
    }

    public void startWork(@NonNull String workSpecId) {
        // No runtime extras.
        startWork(workSpecId, null);
    }

    public void startWork(@NonNull String workSpecId, @Nullable WorkerParameters.RuntimeExtras runtimeExtras) {
        taskExecutor.executeOnBackgroundThread(
                new StartWorkRunnable(this, workSpecId, runtimeExtras));
    }
}
