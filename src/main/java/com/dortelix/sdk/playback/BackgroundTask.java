/*
 * Runs a subclass's doInBackground on a shared thread pool and reports the outcome through one
 * static Handler. execute stores the params in the worker callable and submits the wrapping
 * FutureTask; when the job ends, done() posts message 1 with the result or message 3 on
 * cancellation, and handleMessage then calls onPostExecute or onCancelled. An instance may execute
 * once: status goes from PENDING to RUNNING in execute, and to FINISHED only when message 1 is
 * handled.
 */
package com.dortelix.sdk.playback;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask<Params, Progress, Result> {
    public static final Class<?> logTag = BackgroundTask.class;
    private final WorkerCallable<Params, Result> worker;
    private final FutureTask<Result> future;
    private volatile Status2 status;

    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public final Thread newThread(Runnable runnable) {
            // The counter starts at 1, so pool threads are named ZTV AsyncTask #1, #2 and so on.
            return new Thread(runnable, "ZTV AsyncTask #" + this.threadCount.getAndIncrement());
        }
    };

    private BackgroundTask(byte b) {
        this.status = Status2.PENDING;
        this.worker = new WorkerCallable<Params, Result>((byte) 0) {

            @Override
            public final Result call() throws Exception {
                // 10 is the value of Process.THREAD_PRIORITY_BACKGROUND, so the job runs below the
                // default priority.
                android.os.Process.setThreadPriority(10);
                return BackgroundTask.this.doInBackground(this.params);
            }
        };
        this.future = new FutureTask<Result>(this.worker) {
            @Override
            protected final void done() {
                Object result = null;
                try {
                    // done() runs only after the future has completed, so get() returns at once
                    // with the result or throws to say how the job ended.
                    result = get();
                } catch (InterruptedException e) {
                    // an interrupted wait still delivers a (null) result below
                } catch (ExecutionException e) {
                    // A failure inside doInBackground is rethrown on the pool thread with its
                    // original cause, and no message is posted.
                    throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // Cancellation goes to message 3 instead of 1, with a null data array that
                    // case 3 never reads.
                    BackgroundTask.messageHandler.obtainMessage(3, new TaskResult(BackgroundTask.this, null)).sendToTarget();
                    return;
                } catch (Throwable e) {
                    throw new RuntimeException("An error occured while executing doInBackground()", e);
                }
                // The result is wrapped as a one-element array, which handleMessage reads back as
                // data[0].
                BackgroundTask.messageHandler.obtainMessage(1, new TaskResult(BackgroundTask.this, result)).sendToTarget();
            }
        };
    }

    public BackgroundTask() {
        this((byte) 0);
    }

    public final boolean cancel() {
        // Passing true interrupts the pool thread if doInBackground is running; this returns false
        // when the job has already completed or been cancelled.
        return this.future.cancel(true);
    }

    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        if (this.status != Status2.PENDING) {
            switch (this.status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
            }

        }
        this.status = Status2.RUNNING;
        // Set before submission so the pool thread sees the params when call() runs; handing the
        // task to the executor orders this write before the task starts.
        this.worker.params = params;
        executor.execute(this.future);
        return this;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected static void onCancelled() {
        return;
    }

    public static enum Status2 {
        PENDING, RUNNING, FINISHED;
    }

    public static final class TaskMessageHandler extends Handler {
        private TaskMessageHandler() {
        }

        TaskMessageHandler(byte b) {
            this();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public final void handleMessage(Message message) {
            TaskResult taskResult = (TaskResult) message.obj;
            switch (message.what) {
                case 1:
                    taskResult.task.onPostExecute(taskResult.task.future.isCancelled() ? null : taskResult.data[0]);
                    taskResult.task.status = Status2.FINISHED;
                    break;
                case 2:
                    taskResult.task.onProgressUpdate(taskResult.data);
                    break;
                case 3:
                    onCancelled();
                    break;
                default:
                    break;
            }
        }
    }

    static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;

        private WorkerCallable() {
        }

        WorkerCallable(byte b) {
            this();
        }
    }

    public static final class TaskResult<Data> {
        final BackgroundTask task;
        final Data[] data;

        public TaskResult(BackgroundTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    /**
     * With an unbounded queue the pool never grows past its 9 core threads, so at most nine jobs
     * run at once and the rest wait in workQueue. It sits after workQueue and threadFactory
     * because static fields initialize in text order and both must exist here.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(9, 128, 1L, TimeUnit.SECONDS, workQueue, threadFactory);
    /**
     * The no-argument Handler constructor binds this to the looper of the thread that first
     * initializes the class, so every callback runs on that thread.
     */
    public static final TaskMessageHandler messageHandler = new TaskMessageHandler((byte) 0);
}
