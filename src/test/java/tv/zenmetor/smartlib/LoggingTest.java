/*
 * Checks that log lines written from Java and by the core both reach the log redirect listener,
 * and that the level set before init decides which of them arrive. Each test installs lines::add
 * as the listener, runs init, and then matches the end of the captured lines. linesAt releases
 * SmartLib and CoreEngine, sets the level, clears lines and inits again, so each level is checked
 * against a fresh init. It returns a copy so that the next round's clear does not empty an earlier
 * result.
 */
package tv.zenmetor.smartlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;

public class LoggingTest extends SmartLibTestBase {

    @Test
    public void javaLogTravelsThroughTheCoreToTheListener() {
        // The listener is installed before init so that lines logged during init are captured as
        // well.
        LoggerManager.getInstance().setLogRedirectListener(lines::add);
        init("", "");

        LoggerManager.getInstance().printWarnLogs("LoggingTest", "hello from Java");

        // endsWith skips whatever precedes the level letter and tag; W is the letter a
        // printWarnLogs line carries. The list is passed as the message so that a failure shows
        // every captured line.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.endsWith(" W/LoggingTest: hello from Java")));
    }

    /** What reaches the listener, from Java and from the core, when an app sets the level and then inits. */
    private List<String> linesAt(int level) {
        // Both singletons are released so that the init below runs again under the new level
        // instead of reusing the previous round's state.
        SmartLib.getInstance().release();
        CoreEngine.getInstance().release();
        LoggerManager logger = LoggerManager.getInstance();
        // The level is set after the release and before init, the order an app uses.
        logger.setLogLevel(level);
        // Drops the previous round's lines, so the result holds only this round's output.
        lines.clear();
        init("", "");
        logger.printDebugLogs("LoggingTest", "debug from Java");
        logger.printInfoLogs("LoggingTest", "info from Java");
        // A copy, because lines keeps changing in later rounds.
        return new ArrayList<>(lines);
    }

    @Test
    public void logLevelDecidesWhatReachesTheListener() {
        // Set once for all three rounds; linesAt does not set it again.
        LoggerManager.getInstance().setLogRedirectListener(lines::add);

        List<String> none = linesAt(LoggerManager.LOG_LEVEL_OUTPUT_NONE);
        // NONE lets nothing through, neither the Java calls nor the core's init lines.
        assertTrue(none.toString(), none.isEmpty());

        List<String> basic = linesAt(LoggerManager.LOG_LEVEL_OUTPUT_BASIC);
        assertTrue(basic.toString(), basic.stream().anyMatch(l -> l.endsWith(" I/LoggingTest: info from Java")));
        assertTrue(basic.toString(), basic.stream().anyMatch(l -> l.contains(" I/CoreSmartLib: ")));
        // BASIC keeps info lines but drops every verbose and debug line, whatever the tag.
        assertFalse(basic.toString(), basic.stream().anyMatch(l -> l.matches(".* [VD]/.*")));

        List<String> verbose = linesAt(LoggerManager.LOG_LEVEL_OUTPUT_VERBOSE);
        assertTrue(verbose.toString(), verbose.stream().anyMatch(l -> l.endsWith(" D/LoggingTest: debug from Java")));
        // VERBOSE lets debug lines through from both sides: the Java call and the core's
        // CoreAppStateManager tag.
        assertTrue(verbose.toString(), verbose.stream().anyMatch(l -> l.contains(" D/CoreAppStateManager: ")));
    }
}
