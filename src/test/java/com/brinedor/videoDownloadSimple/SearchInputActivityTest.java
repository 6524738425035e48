/*
 * Checks the address the search input screen hands back as its OK result. A full url comes back
 * unchanged, a bare domain comes back as an http url, and other text comes back as a search url
 * with any percent sign kept as typed. Each case builds a fresh activity.
 */
package com.brinedor.videoDownloadSimple;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.brinedor.videoplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchInputActivityTest {

    @Test
    public void returnsAUrlAsTypedAndADomainAsAUrl() {
        assertEquals("https://www.dailymotion.com/video/x7rain", answer("https://www.dailymotion.com/video/x7rain"));
        // A bare domain gains the http scheme and a trailing slash.
        assertEquals("http://www.dailymotion.com/", answer("www.dailymotion.com"));
    }

    @Test
    public void searchesTextWithALonePercentSignAsTyped() {
        // Text that is not an address becomes a search query with " dailymotion" appended. The
        // lone percent sign is not treated as an escape.
        assertEquals("http://www.google.com/#q=100% rain dailymotion", answer("100% rain"));
    }

    @Test
    public void aSiteRowSearchesTextWithALonePercentSign() {
        SearchInputActivity input = Robolectric.buildActivity(SearchInputActivity.class).setup().get();
        ((EditText) input.findViewById(R.id.search_input_edit)).setText("100% rain");
        ListView sites = (ListView) input.findViewById(R.id.search_input_listview_history);
        // The row at position 1 of the list searches the same text with " mp4" appended instead.
        sites.getAdapter().getView(1, null, sites).performClick();
        assertEquals("http://www.google.com/#q=100% rain mp4", shadowOf(input).getResultIntent().getStringExtra("web_url"));
    }

    /**
     * Types the text, taps the go button, requires an OK result and returns the url the activity
     * put in that result.
     */
    private static String answer(String typed) {
        SearchInputActivity input = Robolectric.buildActivity(SearchInputActivity.class).setup().get();
        ((EditText) input.findViewById(R.id.search_input_edit)).setText(typed);
        input.findViewById(R.id.search_input_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        return shadowOf(input).getResultIntent().getStringExtra("web_url");
    }
}
