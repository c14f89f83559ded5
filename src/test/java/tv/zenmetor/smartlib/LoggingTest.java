package tv.zenmetor.smartlib;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final List<String> lines = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        SmartLib.getInstance().release();
        CoreEngine.getInstance().release();
        LoggerManager.getInstance().setLogRedirectListener(null);
        LoggerManager.getInstance().setLogLevel(LoggerManager.LOG_LEVEL_OUTPUT_VERBOSE);
    }

    @Test
    public void javaLogTravelsThroughTheCoreToTheListener() {
        LoggerManager.getInstance().setLogRedirectListener(lines::add);
        SmartLib.getInstance().init(RuntimeEnvironment.getApplication(), "", "127.0.0.1", "");

        LoggerManager.getInstance().printWarnLogs("LoggingTest", "hello from Java");

        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.endsWith(" W/LoggingTest: hello from Java")));
    }
}
