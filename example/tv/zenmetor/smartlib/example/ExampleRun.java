package tv.zenmetor.smartlib.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the Example under Robolectric: mvn -B test -Dtest=ExampleRun (not part of the plain test run). */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        Example.run(RuntimeEnvironment.getApplication());
    }
}
