/*
 * Callbacks, each keyed by a caller string, reporting a parsed result list, a failure with its
 * exception, or a float progress value.
 */
package com.brinedor.webhtmlparse;

import com.brinedor.videoDownloadSimple.MusicModel;

import java.util.List;

public interface WebParseListener {

    void parseSuccess(final String key, final List<MusicModel>  musicList);

    void parseFailure(final String key, final Exception e);

    void parseProgress(final String key, final float progress);

}
