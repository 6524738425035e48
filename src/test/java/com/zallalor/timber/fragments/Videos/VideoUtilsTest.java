/*
 * Checks how VideoUtils stores the history of played videos, using Robolectric's application
 * context. Each test writes records with insertHistory, then reads them back through getHistory,
 * getTheRecord or deleteOneHistoryRecord.
 */
package com.zallalor.timber.fragments.Videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoUtilsTest {

    @Test
    public void historyKeepsOneRecordPerPathNewestLast() {
        Context context = RuntimeEnvironment.getApplication();
        VideoUtils.insertHistory(context, new HistoryModel("/v/a.mp4", "0"));
        VideoUtils.insertHistory(context, new HistoryModel("/v/b.mp4", "0"));
        // Re-inserting /v/a.mp4 with position 1500 must replace its first record rather than add a
        // third, and must move it behind /v/b.mp4. That is why the size is 2, b comes first and a
        // comes last.
        VideoUtils.insertHistory(context, new HistoryModel("/v/a.mp4", "1500"));

        ArrayList<HistoryModel> history = VideoUtils.getHistory(context);
        assertEquals(2, history.size());
        assertEquals("/v/b.mp4", history.get(0).path);
        assertEquals("/v/a.mp4", history.get(1).path);
        assertEquals("1500", VideoUtils.getTheRecord(context, "/v/a.mp4").position);
    }

    @Test
    public void deleteTellsWhetherARecordWent() {
        Context context = RuntimeEnvironment.getApplication();
        VideoUtils.insertHistory(context, new HistoryModel("/v/a.mp4", "0"));

        // An unknown path must return false and leave the single record in place; only then does
        // deleting /v/a.mp4 return true and leave the history empty.
        assertFalse(VideoUtils.deleteOneHistoryRecord(context, "/v/unknown.mp4"));
        assertTrue(VideoUtils.deleteOneHistoryRecord(context, "/v/a.mp4"));
        assertEquals(0, VideoUtils.getHistory(context).size());
    }
}
