/*
 * Runs tasks one after another over a doubly linked list that starts at an empty sentinel head. A
 * single pointer marks the list tail while tasks are being added and the current task once the
 * queue runs. start() advances the pointer and runs that task. The task reports back through
 * setResult, setError or setCancel, and the queue then either moves to the next task or pauses, as
 * the queue listener or a pause() call decides. Once the pointer runs past the tail, the queue
 * becomes Completed.
 */
package com.baijiayun.blive.utils;

import com.baijiayun.blive.context.BLiveError;

public class SDKTaskQueue {
    private TaskQueueState state;
    private TaskItem<Object> taskQueue;
    /**
     * Tail while the queue is Initial; during a run, the task currently running or last finished.
     */
    private TaskItem pointTaskItem;
    private BTaskQueueListener listener;
    private int mTaskCount;

    public SDKTaskQueue(BTaskQueueListener listener) {
        super();
        state = TaskQueueState.Initial;
        mTaskCount = 0;
        this.listener = listener;
        // Sentinel head: it has no listener and its run does nothing, so the first real task is
        // always head.next.
        taskQueue = new TaskItem<Object>(null) {
            @Override
            public void run() {

            }

            @Override
            public String getTaskName() {
                return "Header of taskQueue";
            }
        };
        pointTaskItem = taskQueue;
    }

    public TaskQueueState getState() {
        return state;
    }

    public int getTaskCount() {
        return mTaskCount;
    }

    /**
     * Counts backward links to the head, so the head gives 0 and the first added task gives 1. The
     * third added task walks third→second→first→head and returns 3.
     */
    public int getIndexOfTask(TaskItem task) {
        int index = 0;
        TaskItem taskItem = task;
        while (taskItem.previous != null) {
            index++;
            taskItem = taskItem.previous;
        }
        return index;
    }

    /**
     * While Paused, the pointer is on the current task, not the tail, so the item is handed to the
     * append method instead of being linked at the pointer.
     */
    public <T> void addTaskItem(TaskItem<T> taskItem) {
        if (state != TaskQueueState.Initial && state != TaskQueueState.Paused) {
            throw new IllegalStateException("Cannot add task item while state is not initial");
        }
        if (taskItem.parent != null
                && taskItem.parent != this) {
            throw new IllegalArgumentException("item has parent.");
        }
        if (state == TaskQueueState.Paused) {
            appendTaskItemAtTailDuringProcessing(taskItem);
            return;
        }
        pointTaskItem.next = taskItem;
        taskItem.previous = pointTaskItem;
        taskItem.next = null;
        taskItem.parent = this;
        pointTaskItem = taskItem;
        mTaskCount++;
    }

    /**
     * 向队尾追加任务，不移动当前任务指针
     */
    public <T> void appendTaskItemAtTailDuringProcessing(TaskItem<T> taskItem) {
        if (state != TaskQueueState.Initial && state != TaskQueueState.Paused) {
            throw new IllegalStateException("Cannot add task item while state is not initial");
        }
        if (taskItem.parent != null && taskItem.parent != this) {
            throw new IllegalArgumentException("item has parent.");
        }
        TaskItem lastTaskItem = pointTaskItem;
        while (lastTaskItem.next != null) {
            lastTaskItem = lastTaskItem.next;
        }
        lastTaskItem.next = taskItem;
        taskItem.previous = lastTaskItem;
        taskItem.parent = this;
        mTaskCount++;
    }

    /**
     * From Initial, the pointer rewinds to the head, so the first task runs. From Paused, the
     * pointer still sits on the finished task, so the step below resumes with the task after it. A
     * null next makes runTaskItem complete the queue.
     */
    public void start() {
        if (state == TaskQueueState.Started) {
            return;
        }
        if (state == TaskQueueState.Completed) {
            return;
        }
        if (state == TaskQueueState.Initial) {
            pointTaskItem = taskQueue;
            if (listener != null) {
                listener.onTaskQueueShouldStart(this);
            }
        }
        state = TaskQueueState.Started;
        pointTaskItem = pointTaskItem.next;
        runTaskItem(pointTaskItem);
    }

    public void resume() {
        start();
    }

    /**
     * Reruns from the first task; earlier results stay on the items until each one reports again.
     */
    public void restart() {
        pointTaskItem = taskQueue;
        state = TaskQueueState.Initial;
        start();
    }

    /**
     * Runs the item under the pointer again without advancing, after clearing its previous error.
     */
    public void retry() {
        pointTaskItem.error = null;
        state = TaskQueueState.Started;
        runTaskItem(pointTaskItem);
    }

    /**
     * Each item's parent is cleared before setCancel, so its onCancel still runs but no finish
     * report re-enters the queue. Afterwards the queue is empty and Initial, ready for new items.
     */
    public void stop() {
        pointTaskItem = taskQueue.next;
        while (pointTaskItem != null) {
            TaskItem taskItem = pointTaskItem;
            pointTaskItem = pointTaskItem.next;
            taskItem.previous = null;
            taskItem.next = null;
            taskItem.parent = null;
            taskItem.result = null;
            taskItem.listener = null;
            taskItem.error = null;
            taskItem.setCancel();
        }
        pointTaskItem = taskQueue;
        state = TaskQueueState.Initial;
        mTaskCount = 0;
    }

    public TaskItem getPointTaskItem() {
        return pointTaskItem;
    }

    /**
     * A task that throws is turned into setError, which advances the queue like any other finish
     * unless the queue pauses. Tasks that report synchronously inside run() recurse through
     * setItemFinish, so the stack grows with each such task.
     */
    private void runTaskItem(TaskItem taskItemToRun) {
        if (taskItemToRun == null) {
            state = TaskQueueState.Completed;
            if (this.listener != null) {
                listener.onTaskQueueFinished(this);
            }
            return;
        }
        if (taskItemToRun.listener != null) {
            taskItemToRun.listener.onTaskShouldRun(taskItemToRun);
        }
        try {
            taskItemToRun.run();
        } catch (Exception e) {
            BLiveLogger.e(e);
            taskItemToRun.setError(BLiveError.getNewError(e));
        }
    }

    private void setItemFinish(TaskItem taskItemFinished) {
        // Late or duplicate reports from an item that is no longer current are dropped.
        if (pointTaskItem != taskItemFinished) {
            return;
        }
        if (taskItemFinished.listener != null) {
            taskItemFinished.listener.onTaskCompleted(taskItemFinished);
        }
        boolean needPause = false;
        if (this.listener != null) {
            needPause = listener.areYouNeedPauseTheTaskQueue(this, taskItemFinished);
        }
        // When paused, the pointer stays on the finished item, so start() moves past it and
        // retry() reruns it.
        if (!needPause && state != TaskQueueState.Paused) {
            pointTaskItem = pointTaskItem.next;
            runTaskItem(pointTaskItem);
        } else {
            state = TaskQueueState.Paused;
        }
    }

    /**
     * Only sets a flag: the running task continues, and the queue halts when that task reports.
     */
    public void pause() {
        if (pointTaskItem == null) {
            return;
        }
        state = TaskQueueState.Paused;
    }

    private void setItemCancelled(TaskItem taskItemCancelled) {
        setItemFinish(taskItemCancelled);
    }

    /**
     * Subclasses implement run and must eventually call setResult, setError or setCancel, or the
     * queue stays on that item forever.
     */
    public abstract static class TaskItem<T> {

        public TaskItem(BTaskItemListener listener) {
            this.listener = listener;
        }

        private T result;
        private BLiveError error;
        private TaskItem previous;
        private TaskItem next;
        private SDKTaskQueue parent;
        private BTaskItemListener listener;

        public abstract void run();

        public void onCancel() {
        }

        public final void setResult(T result) {
            this.result = result;
            // A later success clears an error from an earlier attempt.
            this.error = null;
            if (parent != null) {
                parent.setItemFinish(this);
            }
        }

        public final void setError(BLiveError error) {
            this.error = error;
            if (parent != null) {
                parent.setItemFinish(this);
            }
        }

        public final void setCancel() {
            onCancel();
            if (parent != null) {
                parent.setItemCancelled(this);
            }
        }

        public SDKTaskQueue getQueue() {
            return parent;
        }

        public TaskItem getPreviousTaskItem() {
            return previous;
        }

        public TaskItem getNextTaskItem() {
            return next;
        }

        public T getResult() {
            return result;
        }

        public BLiveError getError() {
            return error;
        }

        public abstract String getTaskName();
    }

    public interface BTaskQueueListener {
        void onTaskQueueShouldStart(SDKTaskQueue queue);

        /**
         * Returning true holds the queue on the item that just finished.
         */
        boolean areYouNeedPauseTheTaskQueue(SDKTaskQueue queue, TaskItem taskItemFinished);

        void onTaskQueueFinished(SDKTaskQueue queue);
    }

    public interface BTaskItemListener {
        void onTaskShouldRun(TaskItem taskItem);

        void onTaskCompleted(TaskItem taskItem);
    }

    public enum TaskQueueState {
        Initial,
        Started,
        Paused,
        Completed
    }
}
