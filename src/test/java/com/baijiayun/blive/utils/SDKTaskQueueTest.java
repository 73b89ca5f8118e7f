/*
 * Exercises SDKTaskQueue with items that log when they run or are cancelled and a listener that
 * logs "finished". The listener pauses the queue whenever a finished item carries an error. Items
 * run one at a time: start runs the first, and each setResult moves the queue to the next item.
 * The logs therefore show the running order, including repeats after a retry and items skipped
 * while the queue is paused or stopped.
 */
package com.baijiayun.blive.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.baijiayun.blive.context.BLiveError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKTaskQueueTest {

    private final List<String> log = new ArrayList<>();

    private final SDKTaskQueue queue = new SDKTaskQueue(new SDKTaskQueue.BTaskQueueListener() {
        @Override
        public void onTaskQueueShouldStart(SDKTaskQueue queue) {
        }

        @Override
        public boolean areYouNeedPauseTheTaskQueue(SDKTaskQueue queue, SDKTaskQueue.TaskItem taskItemFinished) {
            // An item that finished with an error pauses the queue; one that finished with a
            // result lets it go on.
            return taskItemFinished.getError() != null;
        }

        @Override
        public void onTaskQueueFinished(SDKTaskQueue queue) {
            log.add("finished");
        }
    });

    private class Item extends SDKTaskQueue.TaskItem<Boolean> {
        private final String name;

        Item(String name) {
            super(null);
            this.name = name;
        }

        @Override
        public void run() {
            log.add("run " + name);
        }

        @Override
        public void onCancel() {
            log.add("cancel " + name);
        }

        @Override
        public String getTaskName() {
            return name;
        }
    }

    @Test
    public void errorPausesUntilRetryThenRunsOn() {
        Item first = new Item("first");
        Item second = new Item("second");
        queue.addTaskItem(first);
        queue.addTaskItem(second);
        queue.start();

        // An error on the running item pauses the queue, and retry runs that same item again,
        // which is why "run first" is logged twice.
        first.setError(new BLiveError(-1));
        assertEquals(SDKTaskQueue.TaskQueueState.Paused, queue.getState());
        queue.retry();
        first.setResult(true);
        second.setResult(true);
        assertEquals(Arrays.asList("run first", "run first", "run second", "finished"), log);
        assertEquals(SDKTaskQueue.TaskQueueState.Completed, queue.getState());
    }

    @Test
    public void stopCancelsAndDetachesItems() {
        Item only = new Item("only");
        queue.addTaskItem(only);
        queue.start();

        // stop cancels the running item, so its later result starts nothing and never logs
        // "finished"; the queue returns to Initial and the item loses its queue.
        queue.stop();
        only.setResult(true);
        assertEquals(Arrays.asList("run only", "cancel only"), log);
        assertEquals(SDKTaskQueue.TaskQueueState.Initial, queue.getState());
        assertNull(only.getQueue());
    }

    @Test
    public void throwingTaskFailsItsStep() {
        Item broken = new Item("broken") {
            @Override
            public void run() {
                // The queue records the thrown exception as the item's error, and the listener
                // then pauses the queue.
                throw new IllegalStateException("broken");
            }
        };
        queue.addTaskItem(broken);
        queue.start();

        assertNotNull(broken.getError());
        assertEquals(SDKTaskQueue.TaskQueueState.Paused, queue.getState());
    }

    @Test
    public void pauseHoldsTheQueueAndLateTasksRunAfterTheRest() {
        Item first = new Item("first");
        Item second = new Item("second");
        Item late = new Item("late");
        queue.addTaskItem(first);
        queue.addTaskItem(second);
        queue.start();

        // While paused, the first item's result does not start the second; an item added before
        // resume runs after the items already queued.
        queue.pause();
        first.setResult(true);
        assertEquals(Arrays.asList("run first"), log);
        queue.addTaskItem(late);
        queue.resume();
        second.setResult(true);
        late.setResult(true);
        assertEquals(Arrays.asList("run first", "run second", "run late", "finished"), log);
    }
}
