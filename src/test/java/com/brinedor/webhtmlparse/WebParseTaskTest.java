/*
 * Checks that a WebParseTask whose parser throws still reports to its listener, as a failure
 * delivered on the main thread. The listener turns each success or failure into a string in
 * reports. The test installs a one-rule list in WebParseManager, runs the task on the thread pool
 * and pumps the main looper until a report arrives. dropRules clears the rule list after each
 * test.
 */
package com.brinedor.webhtmlparse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.brinedor.music.MusicParseRule;
import com.brinedor.videoDownloadSimple.MusicModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebParseTaskTest {

    /**
     * Filled by the listener on the main thread, in call order; the test reads only the first
     * entry.
     */
    private final List<String> reports = new ArrayList<String>();

    private final WebParseListener listener = new WebParseListener() {
        @Override
        public void parseSuccess(String key, List<MusicModel> musicList) {
            reports.add("success " + key + " " + musicList.size());
        }

        @Override
        public void parseFailure(String key, Exception e) {
            reports.add("failure " + key + " " + e.getClass().getSimpleName());
        }

        @Override
        public void parseProgress(String key, float p) {
        }
    };

    @After
    public void dropRules() {
        // Runs after each test, so the rules one test sets through the static setter do not reach
        // the next.
        WebParseManager.setRuleList(null);
    }

    @Test
    public void parserThatThrowsIsReportedAsFailureOnTheMainThread() throws Exception {
        // A rule without "url": the instagram parser reads its URL patterns without a check.
        ArrayList<MusicParseRule> rules = new ArrayList<MusicParseRule>();
        rules.add(MusicParseRule.initWithDict(new JSONObject().put("host", "instagram.com")));
        WebParseManager.setRuleList(rules);
        PageServer.start();
        String url = PageServer.url("www.instagram.com/p/BRain01.html");

        new WebParseTask(url, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Polls up to 200 times at 25 ms, about 5 seconds. The task runs on a pool thread, and its
        // listener call reaches reports only when the main looper is idled.
        for (int i = 0; i < 200 && reports.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The key is the page URL the task was given, so the expected string is built from the
        // same url, plus the exception's simple class name.
        assertEquals("failure " + url + " NullPointerException", reports.get(0));
    }
}
