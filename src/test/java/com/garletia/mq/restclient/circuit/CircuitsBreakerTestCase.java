/*
 * Exercises the circuit breaker state machine through the MQCircuitBreaker interface, using
 * DefaultCircuitBreaker. Failures counted up to a threshold open the circuit, and the trip timeout
 * moves it from open to half-open. In half-open, a success closes the circuit and a counted
 * failure reopens it. An optional error allowlist decides which error strings count, and the tests
 * expect a non-matching error to reset the count. Timing relies on real Thread.sleep calls against
 * a 1000 ms trip timeout with a margin of about 100 ms. The lock tests expect one holder per
 * half-open cycle and expect awaitCircuitLock to wait for that holder's release.
 */
package com.garletia.mq.restclient.circuit;

import com.garletia.mq.restclient.circuit.impl.DefaultCircuitBreaker;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import org.junit.Test;

@SuppressWarnings({"ConstantConditions", "SameParameterValue", "WeakerAccess"})
public class CircuitsBreakerTestCase
{
    // Long enough that the circuit cannot reach half-open while a test runs, so an opened breaker
    // stays open.
    private static final long LONG_TRIP_TIMEOUT = 60000;
    // Matches the 1000L literals passed to most breakers below, which is what lets
    // waitShortTripTimeout line up with their trip timeout.
    private static final long SHORT_TRIP_TIMEOUT = 1000;
    // Margin added past the trip timeout before expecting half-open: each wait is 1000 + 100 =
    // 1100 ms.
    private static final long TRIP_VALIDATION_EXTRA_WAIT = 100;

    // With a null allowlist every error string counts toward the threshold, which is why
    // UNKNOWN_ERROR opens the breakers built with it.
    private static final String ANY_ERROR_ALLOWLIST = null;
    private static final String MY_CIRCUIT = "myCircuit";
    private static final String UNKNOWN_ERROR = "UNKNOWN";
    // Used as the allowlist in the filter tests, where only this code counts and UNKNOWN_ERROR is
    // the non-matching one.
    private static final String EXPECTED_ERROR = "OS:STORE";

    @Test
    public void countsErrorToOpen() {
        int errorsThreshold = 5;
        MQCircuitBreaker circuitBreaker = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                                    errorsThreshold, LONG_TRIP_TIMEOUT, TimeUnit.MILLISECONDS);

        assertClosed(circuitBreaker);
        // With a threshold of 5, four failures leave the breaker closed and the fifth opens it; a
        // sixth while open keeps it open.
        repeatError(circuitBreaker, errorsThreshold - 1, UNKNOWN_ERROR);
        assertClosed(circuitBreaker);
        circuitBreaker.onFailure(UNKNOWN_ERROR);
        assertOpen(circuitBreaker);
        circuitBreaker.onFailure(UNKNOWN_ERROR);
        assertOpen(circuitBreaker);
    }

    @Test
    public void tripTimeoutEvictMovesToHalfOpen() throws InterruptedException {
        int errorsThreshold = 1;
        MQCircuitBreaker circuitBreaker = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                                    errorsThreshold, SHORT_TRIP_TIMEOUT, TimeUnit.MILLISECONDS);

        assertClosed(circuitBreaker);
        circuitBreaker.onFailure(UNKNOWN_ERROR);
        assertOpen(circuitBreaker);

        // 1100 ms is past the 1000 ms trip timeout, so the breaker must now report half-open.
        waitShortTripTimeout();

        assertHalfOpen(circuitBreaker);
        // A further 100 ms with no calls shows that half-open does not time out on its own into
        // another state.
        Thread.sleep(TRIP_VALIDATION_EXTRA_WAIT);
        assertHalfOpen(circuitBreaker);
    }

    @Test
    public void failureDoesNotResetTimerOnOpen() throws InterruptedException {
        int errorsThreshold = 5;
        int tripTimeout = 1000;

        MQCircuitBreaker circuitBreaker = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                                    errorsThreshold, 1000L, TimeUnit.MILLISECONDS);
        forceOpenCircuit(circuitBreaker, errorsThreshold, UNKNOWN_ERROR);

        // The failure lands 500 ms after opening, and 600 ms more follow, so 1100 ms have passed
        // since opening but only 600 ms since that failure; half-open at the end proves the
        // failure did not restart the 1000 ms timer.
        Thread.sleep(tripTimeout / 2);
        circuitBreaker.onFailure(UNKNOWN_ERROR);
        assertOpen(circuitBreaker);

        Thread.sleep(tripTimeout / 2 + 100);
        assertHalfOpen(circuitBreaker);
    }

    @Test
    public void successDoesNotCloseCircuitWhileOpen() throws InterruptedException {
        int errorsThreshold = 5;
        MQCircuitBreaker circuitBreaker = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                                    errorsThreshold, 1000L, TimeUnit.MILLISECONDS);
        forceOpenCircuit(circuitBreaker, errorsThreshold, UNKNOWN_ERROR);

        // A success while open is ignored; only a success in half-open closes the circuit.
        circuitBreaker.onSuccess();
        assertOpen(circuitBreaker);

        waitShortTripTimeout();

        assertHalfOpen(circuitBreaker);
        circuitBreaker.onSuccess();
        assertClosed(circuitBreaker);
    }

    @Test
    public void halfOpenGoesToOpenOnFailure() throws InterruptedException {
        int errorsThreshold = 2;
        MQCircuitBreaker circuitBreaker = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                                    errorsThreshold, 1000L, TimeUnit.MILLISECONDS);
        forceOpenCircuit(circuitBreaker, errorsThreshold, UNKNOWN_ERROR);

        waitShortTripTimeout();
        assertHalfOpen(circuitBreaker);

        // A single failure in half-open reopens the circuit at once, even though the threshold is
        // 2.
        circuitBreaker.onFailure(UNKNOWN_ERROR);
        assertOpen(circuitBreaker);
    }

    @Test
    public void halfOpenGoesToClosedOnSuccess() throws InterruptedException {
        int errorsThreshold = 2;
        MQCircuitBreaker circuitBreaker = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                                    errorsThreshold, 1000L, TimeUnit.MILLISECONDS);
        forceOpenCircuit(circuitBreaker, errorsThreshold, UNKNOWN_ERROR);

        waitShortTripTimeout();
        assertHalfOpen(circuitBreaker);

        circuitBreaker.onSuccess();
        assertClosed(circuitBreaker);
    }

    @Test
    public void errorCounterIsResetOnSuccess() throws InterruptedException {
        int errorsThreshold = 3;
        MQCircuitBreaker circuitBreaker = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                                    errorsThreshold, 1000L, TimeUnit.MILLISECONDS);
        assertClosed(circuitBreaker);

        // Success should reset the counter
        repeatError(circuitBreaker, errorsThreshold - 1, UNKNOWN_ERROR);
        // Two failures, a success, then one failure: if the success did not reset the count, the
        // third failure would reach the threshold of 3, and the forceOpenCircuit call below would
        // fail its closed check before adding two more.
        circuitBreaker.onSuccess();
        circuitBreaker.onFailure(UNKNOWN_ERROR);

        // Make the circuit open
        forceOpenCircuit(circuitBreaker, errorsThreshold - 1, UNKNOWN_ERROR);

        // Make the circuit go to half open and reset the counter again
        waitShortTripTimeout();
        // The wait moved the breaker to half-open, so this success closes it and the count starts
        // again from zero.
        circuitBreaker.onSuccess();
        assertClosed(circuitBreaker);

        // Errors below the threshold keep it closed
        circuitBreaker.onFailure(UNKNOWN_ERROR);
        // Two failures against a threshold of 3 stay below it only because closing cleared the
        // three earlier failures.
        circuitBreaker.onFailure(UNKNOWN_ERROR);
        assertClosed(circuitBreaker);
    }

    // The constructor rejects a threshold of zero.
    @Test(expected = IllegalArgumentException.class)
    public void invalidErrorThreshold() {
        int errorsThreshold = 0;
        new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                  errorsThreshold, 60000L, TimeUnit.MILLISECONDS);
    }

    @Test
    public void errorNotMatchingFiltersErrors() {
        int errorsThreshold = 4;

        // With EXPECTED_ERROR as the allowlist, only that code counts toward the threshold of 4.
        MQCircuitBreaker cb = new DefaultCircuitBreaker(MY_CIRCUIT, EXPECTED_ERROR,
                                                        errorsThreshold, 60000L, TimeUnit.MILLISECONDS);
        assertClosed(cb);

        // Not matching errors won't update the status
        repeatError(cb, 10, UNKNOWN_ERROR);
        assertClosed(cb);

        // Matching errors will update the status
        repeatError(cb, errorsThreshold - 1, EXPECTED_ERROR);
        // Three matching failures plus this one reach 4; forceOpenCircuit asserts closed before
        // the single failure and open after it.
        forceOpenCircuit(cb, 1, EXPECTED_ERROR);
    }

    @Test
    public void errorNotMatchingClearsCircuitBreakerCount() {
        int errorsThreshold = 4;

        MQCircuitBreaker cb = new DefaultCircuitBreaker(MY_CIRCUIT, EXPECTED_ERROR,
                                                        errorsThreshold, 1000L, TimeUnit.MILLISECONDS);
        assertClosed(cb);

        // Matching errors will update the status up to the error threshold
        repeatError(cb, errorsThreshold - 1, EXPECTED_ERROR);
        assertClosed(cb);

        // Not matching errors will reset the status
        repeatError(cb, 1, UNKNOWN_ERROR);
        // This non-matching error must clear the count of 3, or the next matching error would be
        // the fourth and open the circuit, which the closed check below rules out.
        assertClosed(cb);

        // Matching errors will update the status from 0
        repeatError(cb, 1, EXPECTED_ERROR);
        assertClosed(cb);
    }

    @Test
    public void errorNotMatchingClosesTheCircuitBreaker() throws InterruptedException {
        int errorsThreshold = 4;

        // Matching errors will update the status up to the error threshold to open the circuit
        MQCircuitBreaker cb = new DefaultCircuitBreaker(MY_CIRCUIT, EXPECTED_ERROR,
                                                        errorsThreshold, 1000L, TimeUnit.MILLISECONDS);
        assertClosed(cb);
        forceOpenCircuit(cb, errorsThreshold, EXPECTED_ERROR);

        // Make the circuit go to half open
        waitShortTripTimeout();
        assertHalfOpen(cb);

        // Not matching errors will reset the status
        repeatError(cb, 1, UNKNOWN_ERROR);
        // In half-open a non-matching error closes the circuit, whereas a counted failure reopens
        // it, as halfOpenGoesToOpenOnFailure shows.
        assertClosed(cb);
    }

    @Test
    public void lockAcquiredOnlyInHalfOpenState() throws InterruptedException {
        int errorsThreshold = 1;

        MQCircuitBreaker cb = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                        errorsThreshold, 1000L, TimeUnit.MILLISECONDS);

        // Closed state
        assertThat(cb.acquireCircuitLock(), is(false));

        // Open state
        cb.onFailure(UNKNOWN_ERROR);

        // Wait for half open state
        waitShortTripTimeout();
        // The lock is granted only in half-open; the same call returned false while the breaker
        // was closed.
        assertHalfOpen(cb);

        // Half open state
        assertThat(cb.acquireCircuitLock(), is(true));
    }

    @Test
    public void testThatAwaitReturnedTrueSinceLockWasReleased() throws InterruptedException {
        int errorsThreshold = 1;

        MQCircuitBreaker cb = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                        errorsThreshold, 1000L, TimeUnit.MILLISECONDS);

        // Closed state
        assertThat(cb.acquireCircuitLock(), is(false));

        // Open state
        cb.onFailure(UNKNOWN_ERROR);

        // Wait for half open state
        waitShortTripTimeout();
        assertHalfOpen(cb);

        // Half open state
        assertThat(cb.acquireCircuitLock(), is(true));

        // Let's unlock the circuit
        final TimerTask unlock = new TimerTask()
        {
            // Runs on the timer thread 1000 ms after scheduling, well inside the 2000 ms the main
            // thread waits below.
            public void run()
            {
                cb.releaseCircuitLock();
            }
        };

        Timer timer = new Timer();
        timer.schedule(unlock, 1000L);
        // Blocks until the lock acquired above is released, about 1000 ms in, and so returns true
        // before the 2000 ms limit.
        boolean result = cb.awaitCircuitLock(2000);
        // Stops the timer's background thread so it does not outlive the test.
        timer.cancel();
        assertThat(result, is(true));
        // Releasing the lock leaves the state untouched, so the breaker is still half-open.
        assertHalfOpen(cb);
    }

    @Test
    public void testThatAwaitReturnedFalseSinceLockWasNotReleased() throws InterruptedException {
        int errorsThreshold = 1;

        MQCircuitBreaker cb = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                        errorsThreshold, 1000L, TimeUnit.MILLISECONDS);

        // Closed state
        assertThat(cb.acquireCircuitLock(), is(false));

        // Open state
        cb.onFailure(UNKNOWN_ERROR);

        // Wait for half open state
        waitShortTripTimeout();
        assertHalfOpen(cb);

        // Half open state
        assertThat(cb.acquireCircuitLock(), is(true));

        // No one releases the lock, so the wait runs the full 2000 ms and returns false; the
        // breaker stays half-open throughout.
        boolean result = cb.awaitCircuitLock(2000);
        assertThat(result, is(false));
        assertHalfOpen(cb);
    }


    @Test
    public void lockAcquiredOnlyOnceUntilSuccess() throws InterruptedException {
        int errorsThreshold = 1;

        MQCircuitBreaker cb = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                        errorsThreshold, 1000L, TimeUnit.MILLISECONDS);

        // Open state
        cb.onFailure(UNKNOWN_ERROR);

        // Wait for half open state
        waitShortTripTimeout();
        assertHalfOpen(cb);

        // Half open state
        assertThat(cb.acquireCircuitLock(), is(true));
        // A second acquire in the same half-open cycle fails while the first holder has not
        // released the lock.
        assertThat(cb.acquireCircuitLock(), is(false));

        // Still half open
        assertHalfOpen(cb);
        assertThat(cb.acquireCircuitLock(), is(false));

        // Return to closed state
        cb.onSuccess();
        assertClosed(cb);
        // Once closed, acquire returns false again, whoever held the lock before.
        assertThat(cb.acquireCircuitLock(), is(false));

        // Open state
        cb.onFailure(UNKNOWN_ERROR);

        // Wait for half open state
        waitShortTripTimeout();
        // This new half-open cycle starts with the lock free, even though the earlier holder never
        // released it.
        assertHalfOpen(cb);

        // Lock can be acquired again
        assertThat(cb.acquireCircuitLock(), is(true));
    }

    @Test
    public void lockAcquiredAndReturnedIsValidAgain() throws InterruptedException {
        int errorsThreshold = 1;

        MQCircuitBreaker cb = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                        errorsThreshold, 1000L, TimeUnit.MILLISECONDS);

        // Open state
        cb.onFailure(UNKNOWN_ERROR);

        // Wait for half open state
        waitShortTripTimeout();
        assertHalfOpen(cb);

        // Half open state
        assertThat(cb.acquireCircuitLock(), is(true));
        // Release returns true only while the lock is held; the second release finds it free and
        // returns false, and a fresh acquire then succeeds.
        assertThat(cb.releaseCircuitLock(), is(true));
        assertThat(cb.releaseCircuitLock(), is(false));
        assertThat(cb.acquireCircuitLock(), is(true));
    }

    @Test
    public void lockAcquiredOnlyOnceUntilFailure() throws InterruptedException {
        int errorsThreshold = 1;

        MQCircuitBreaker cb = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                        errorsThreshold, 1000L, TimeUnit.MILLISECONDS);

        // Open state
        cb.onFailure(UNKNOWN_ERROR);

        // Wait for half open state
        waitShortTripTimeout();
        assertHalfOpen(cb);

        // Half open state
        assertThat(cb.acquireCircuitLock(), is(true));
        assertThat(cb.acquireCircuitLock(), is(false));

        // Still half open
        assertHalfOpen(cb);
        assertThat(cb.acquireCircuitLock(), is(false));

        // Triggers new cycle
        cb.onFailure(UNKNOWN_ERROR);

        // Wait for half open state again, this will trigger a new cycle & new lock
        waitShortTripTimeout();
        // The failure reopened the circuit, and the new half-open cycle frees the lock that was
        // never released.
        assertHalfOpen(cb);

        // Lock can be acquired again
        assertThat(cb.acquireCircuitLock(), is(true));
        // The fresh cycle still allows only one holder.
        assertThat(cb.acquireCircuitLock(), is(false));
    }

    @Test
    public void tripTimeoutHonouredFromOpenToHalfOpen() throws InterruptedException {
        int errorsThreshold = 1;
        long tripTimeOutMillis = 1000;

        MQCircuitBreaker cb = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                        errorsThreshold, tripTimeOutMillis, TimeUnit.MILLISECONDS);

        cb.onFailure(UNKNOWN_ERROR);

        // Wait half the period and check we're still open
        Thread.sleep(tripTimeOutMillis / 2);
        // 500 ms after opening, still short of the 1000 ms timeout.
        assertOpen(cb);

        // Wait quarter the period and check we're still open
        Thread.sleep(tripTimeOutMillis / 4);
        // 750 ms after opening, still open.
        assertOpen(cb);

        // Wait half the period and check we're halfOpen
        Thread.sleep(tripTimeOutMillis / 2);
        // 1250 ms after opening, past the 1000 ms timeout, so the breaker is half-open.
        assertHalfOpen(cb);
    }

    @Test
    public void tripTimeoutIsConverted() throws InterruptedException {
        int errorsThreshold = 1;
        long tripTimeOutSeconds = 1;

        MQCircuitBreaker cb = new DefaultCircuitBreaker(MY_CIRCUIT, ANY_ERROR_ALLOWLIST,
                                                        errorsThreshold, tripTimeOutSeconds, TimeUnit.SECONDS);

        // The trip timeout of 1 is in TimeUnit.SECONDS, which the breaker must convert to 1000 ms.
        cb.onFailure(UNKNOWN_ERROR);

        // Wait less than the expected period and check we're still open
        Thread.sleep(500);
        assertOpen(cb);

        // Wait less than the expected period and check we're still open
        Thread.sleep(300);
        // Still open at 800 ms, so the timeout was not taken as 1 ms.
        assertOpen(cb);

        // Wait more than the expected period and check we're halfOpen
        Thread.sleep(500);
        // Half-open at 1300 ms, so the timeout was not left as 1 second in some larger unit
        // either.
        assertHalfOpen(cb);
    }

    // Sleeps 1100 ms, which suits only breakers built with a 1000 ms trip timeout.
    private void waitShortTripTimeout() throws InterruptedException {
        Thread.sleep(SHORT_TRIP_TIMEOUT + TRIP_VALIDATION_EXTRA_WAIT);
    }

    // Checks all three predicates, so a breaker reporting two states at once fails; the last
    // message names the actual state through getState().
    private void assertClosed(MQCircuitBreaker circuitBreaker) {
        assertThat("Expected CLOSED but was OPEN", circuitBreaker.isOpen(), is(false));
        assertThat("Expected CLOSED but was HALF_OPEN", circuitBreaker.isHalfOpen(), is(false));
        assertThat("Expected CLOSED but was " + circuitBreaker.getState().name(), circuitBreaker.isClosed(), is(true));
    }

    private void assertOpen(MQCircuitBreaker circuitBreaker) {
        assertThat("Expected OPEN but was CLOSED", circuitBreaker.isClosed(), is(false));
        assertThat("Expected OPEN but was HALF_OPEN", circuitBreaker.isHalfOpen(), is(false));
        assertThat("Expected OPEN but was " + circuitBreaker.getState().name(), circuitBreaker.isOpen(), is(true));
    }

    private void assertHalfOpen(MQCircuitBreaker circuitBreaker) {
        assertThat("Expected HALF_OPEN but was CLOSED", circuitBreaker.isClosed(), is(false));
        assertThat("Expected HALF_OPEN but was OPEN", circuitBreaker.isOpen(), is(false));
        assertThat("Expected HALF_OPEN but was " + circuitBreaker.getState().name(), circuitBreaker.isHalfOpen(), is(true));
    }

    // Callers pass the failures still needed, not always the full threshold, because the breaker
    // must be closed before exactly these failures and open after them.
    private void forceOpenCircuit(MQCircuitBreaker circuitBreaker, int errorThreshold, String unknownError) {
        assertClosed(circuitBreaker);
        repeatError(circuitBreaker, errorThreshold, unknownError);
        assertOpen(circuitBreaker);
    }

    // A count of zero or less sends no failures.
    private void repeatError(MQCircuitBreaker cb, int times, String error) {
        for (int i = 0; i < times; i++) {
            cb.onFailure(error);
        }
    }
}
