/*
 * Runs workout downloads and reports their progress, allowing only one active download per
 * workoutId. start builds a WorkOutThreadWorker and records it in an EntityWapper. A worker either
 * hands entities with embedded music to DownloadFileFromURL or runs a one-second CountDownTimer
 * that reports progress. Every worker reports to the single inner MyWorkOutDownloadListener, which
 * ignores entities with no wrapper. On finish or cancel it persists a new downloadState, notifies
 * the registered listeners and removes the wrapper.
 */
package com.talterix.common;

import android.os.CountDownTimer;

import com.talterix.entity.WorkOutEntity;

import java.util.ArrayList;

public class WorkOutDownloader {

    /**
     * Active downloads, matched by workoutId rather than by object identity; an entry is removed
     * only by the finish or cancel callback.
     */
    private ArrayList<EntityWapper> entityWappers = new ArrayList<EntityWapper>();
    /**
     * Shared by every worker, so outside listeners are reached only through the wrapper checks in
     * this class.
     */
    private MyWorkOutDownloadListener myListener = new MyWorkOutDownloadListener();

    private ArrayList<WorkOutDownloadListener> listeners = new ArrayList<WorkOutDownloadListener>();

    private static WorkOutDownloader instance;

    /**
     * The timer path lasts 1000 ms in total and ticks every 10 ms.
     */
    private static int DOWNLOAD_DURATION = 1000;
    private static int DOWNLOAD_INTERVAL = 10;

    private WorkOutDownloader() {
        ;
    }

    public static WorkOutDownloader getInstance() {
        if (instance == null) {
            instance = new WorkOutDownloader();
        }
        return instance;
    }

    /**
     * Returns false when the same workoutId is already active; the wrapper is added after
     * worker.start(), and callbacks for an entity without a wrapper are dropped.
     */
    public boolean start(WorkOutEntity entity) {
        if (isExistEntity(entity)) {
            return false;
        }

        WorkOutThreadWorker worker = new WorkOutThreadWorker(entity, myListener);
        worker.start();

        entityWappers.add(new EntityWapper(entity, worker));

        return true;
    }

    /**
     * A true result only means a wrapper was found; on the file-download path no cancel callback
     * is issued from here.
     */
    public boolean cancel(WorkOutEntity entity) {
        EntityWapper wapper = findEntityWapper(entity);
        if (wapper != null) {
            wapper.worker.cancel();
            return true;
        }
        return false;
    }

    public void cancelAll() {
        // Iterate over a copy: cancelling removes the wrapper from entityWappers
        for (EntityWapper wapper : new ArrayList<EntityWapper>(entityWappers)) {
            wapper.worker.cancel();
        }
    }

    public void registerWorkOutDownloadListener(WorkOutDownloadListener listener) {
        // Duplicates are filtered by the listener's equals, so registering twice still yields one
        // notification per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterWorkOutDownloadListener(WorkOutDownloadListener listener) {
        listeners.remove(listener);
    }

    private EntityWapper findEntityWapper(WorkOutEntity entity) {
        for (EntityWapper wapper : entityWappers) {
            if (wapper.entity.workoutId.equals(entity.workoutId)) {
                return wapper;
            }
        }
        return null;
    }

    private boolean isExistEntity(WorkOutEntity entity) {
        for (EntityWapper wapper : entityWappers) {
            if (wapper.entity.workoutId.equals(entity.workoutId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * After cancelling everything the singleton is cleared, so the next getInstance returns a new
     * object with empty download and listener lists.
     */
    public void destroy() {
        cancelAll();
        instance = null;
    }

    private class MyWorkOutDownloadListener implements WorkOutDownloadListener {

        @Override
        public void onProcessWorkOutDownload(WorkOutThreadWorker worker, WorkOutEntity entity, float progress) {
            // Progress is forwarded only while a wrapper exists, so ticks arriving after finish or
            // cancel are dropped.
            EntityWapper wapper = findEntityWapper(entity);
            if (wapper != null) {
                for (WorkOutDownloadListener listener : listeners) {
                    listener.onProcessWorkOutDownload(worker, entity, progress);
                }
            }
        }

        @Override
        public void onFinishedWorkOutDownload(WorkOutThreadWorker worker, WorkOutEntity entity) {

            EntityWapper wapper = findEntityWapper(entity);
            if (wapper != null) {
                // ADD TO DATABASE
                entity.downloadState = 4;
                DataController.getInstance().updateWorkout(entity);

                for (WorkOutDownloadListener listener : listeners) {
                    listener.onFinishedWorkOutDownload(worker, entity);
                }
                entityWappers.remove(wapper);
            }
        }

        @Override
        public void onCancelWorkOutDownload(WorkOutThreadWorker worker, WorkOutEntity entity) {
            EntityWapper wapper = findEntityWapper(entity);
            if (wapper != null) {
                // ADD TO DATABASE
                entity.downloadState = 2;
                DataController.getInstance().updateWorkout(entity);

                for (WorkOutDownloadListener listener : listeners) {
                    listener.onCancelWorkOutDownload(worker, entity);
                }
                entityWappers.remove(wapper);
            }

        }

    }

    /**
     * Pairs an entity with its worker, so cancel can reach the worker by workoutId.
     */
    private static class EntityWapper {
        public WorkOutEntity entity;
        public WorkOutThreadWorker worker;

        public EntityWapper(WorkOutEntity entity, WorkOutThreadWorker worker) {
            this.entity = entity;
            this.worker = worker;
        }
    }

    public static interface WorkOutDownloadListener {
        public void onProcessWorkOutDownload(WorkOutThreadWorker worker, WorkOutEntity entity, float progress);

        public void onFinishedWorkOutDownload(WorkOutThreadWorker worker, WorkOutEntity entity);

        public void onCancelWorkOutDownload(WorkOutThreadWorker worker, WorkOutEntity entity);
    }

    public static class WorkOutThreadWorker {
        private WorkOutDownloadListener listener;
        private WorkOutEntity entity;
        private CountDownTimer timer;
        private DownloadFileFromURL downloadFileTask;

        public WorkOutThreadWorker(WorkOutEntity entity, WorkOutDownloadListener listener) {
            this.entity = entity;
            this.listener = listener;
        }

        public void start() {
            // Entities with embedded music go to the file task and return early; a second start on
            // the timer path does nothing because the timer already exists.
            if (entity.hasEmbeddedMusic) {
                downloadFileTask = new DownloadFileFromURL(this, listener, entity, false);
                downloadFileTask.execute("https://downloads.example/flash_workouts/music/"+entity.workoutId+".zip");
                return;
            }
            if (timer == null) {
                timer = new CountDownTimer(DOWNLOAD_DURATION, DOWNLOAD_INTERVAL) {

                    public void onTick(long millisUntilFinished) {
                        // Example: millisUntilFinished 1000 gives (1000 - 990) / 1000 = 0.01, 500
                        // gives 0.51 and 10 gives 1.0.
                        float process = ((float) (DOWNLOAD_DURATION - (millisUntilFinished - DOWNLOAD_INTERVAL))) / DOWNLOAD_DURATION;
                        if (listener != null) {
                            listener.onProcessWorkOutDownload(WorkOutThreadWorker.this, entity, process);
                        }
                    }

                    public void onFinish() {
                        if (listener != null) {
                            listener.onFinishedWorkOutDownload(WorkOutThreadWorker.this, entity);
                        }

                    }
                };
                timer.start();
            }

        }

        public void cancel() {
            // Only the timer path sends onCancelWorkOutDownload from here; for the file task,
            // cancellation is passed to downloadFileTask.cancel().
            if (timer != null) {
                timer.cancel();

                if (listener != null) {
                    listener.onCancelWorkOutDownload(WorkOutThreadWorker.this, entity);
                }
            }

            if (downloadFileTask != null) {
                downloadFileTask.cancel();
            }

        }
    }
}
