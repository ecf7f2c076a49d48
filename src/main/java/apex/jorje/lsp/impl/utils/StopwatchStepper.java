package apex.jorje.lsp.impl.utils;

import com.google.common.base.Stopwatch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** A stopwatch with named marks, for timing the steps of a job. */
public final class StopwatchStepper {

    /**
     * Marks are kept in nanoseconds so that any unit can be read off later without losing
     * precision.
     */
    private final Stopwatch stopwatch = Stopwatch.createUnstarted();
    /** Elapsed nanoseconds at each mark. */
    private final Map<String, Long> marks = new ConcurrentHashMap<>();

    public static StopwatchStepper createStarted() {
        return new StopwatchStepper().start();
    }

    public StopwatchStepper start() {
        // Guava's Stopwatch throws IllegalStateException when it is already running, so a stepper
        // from createStarted must not be started again.
        stopwatch.start();
        return this;
    }

    /** Records the elapsed time under the name; marking a name again moves the mark. */
    public StopwatchStepper mark(String name) {
        // Before start this records 0, and after stop it records the stopped time.
        marks.put(name, stopwatch.elapsed(TimeUnit.NANOSECONDS));
        return this;
    }

    public StopwatchStepper stop() {
        stopwatch.stop();
        return this;
    }

    /** Milliseconds since start, up to stop if stopped. */
    public long elapsed() {
        return elapsed(TimeUnit.MILLISECONDS);
    }

    public long elapsed(TimeUnit unit) {
        return stopwatch.elapsed(unit);
    }

    /** Milliseconds from mark {@code from} to mark {@code to}; 0 if either mark is missing. */
    public long timeBetweenMarks(String from, String to) {
        return timeBetweenMarks(from, to, TimeUnit.MILLISECONDS);
    }

    public long timeBetweenMarks(String from, String to, TimeUnit unit) {
        final Long start = marks.get(from);
        final Long end = marks.get(to);
        // Conversion truncates: 1,999,999 ns between marks reads as 1 ms. A to mark taken before
        // the from mark gives a negative value.
        return start == null || end == null ? 0 : unit.convert(end - start, TimeUnit.NANOSECONDS);
    }
}
