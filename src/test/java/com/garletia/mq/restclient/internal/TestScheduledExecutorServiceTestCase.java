/*
 * Checks that TestScheduledExecutorService runs one-shot tasks when the manual clock reaches their
 * delay, using a counting Runnable to observe each run.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.utils.TestScheduledExecutorService;
import com.garletia.mq.restclient.utils.TestTimeSupplier;

import java.util.concurrent.TimeUnit;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class TestScheduledExecutorServiceTestCase {

    @Test
    public void tasksShouldBeExecutedArCorrectTime() {
        long startTime = 0;
        TestScheduledExecutorService executorService = new TestScheduledExecutorService();
        TestTimeSupplier timeSupplier = new InvokerTestTimeSupplier(startTime, executorService);

        TestRunnable task1 = new TestRunnable();
        TestRunnable task2 = new TestRunnable();

        Assert.assertThat(task1.getExecutions(), Matchers.is(0));
        Assert.assertThat(task2.getExecutions(), Matchers.is(0));

        // Delays count from the start time of 0, so task1 is due at 10 ms and task2 at 20 ms.
        executorService.schedule(task1, 10, TimeUnit.MILLISECONDS);
        executorService.schedule(task2, 20, TimeUnit.MILLISECONDS);

        Assert.assertThat(task1.getExecutions(), Matchers.is(0));
        Assert.assertThat(task2.getExecutions(), Matchers.is(0));

        // At 10 ms only task1 is due, so only it runs.
        timeSupplier.addMilliseconds(10);

        Assert.assertThat(task1.getExecutions(), Matchers.is(1));
        Assert.assertThat(task2.getExecutions(), Matchers.is(0));

        // A single jump to 25 ms runs the overdue task2, while task1, scheduled once, does not run
        // again.
        timeSupplier.addMilliseconds(15);

        Assert.assertThat(task1.getExecutions(), Matchers.is(1));
        Assert.assertThat(task2.getExecutions(), Matchers.is(1));
    }

    private class TestRunnable implements Runnable {
        private int executions;

        @Override
        public void run() {
            executions++;
        }

        public int getExecutions() {
            return executions;
        }
    }
}
