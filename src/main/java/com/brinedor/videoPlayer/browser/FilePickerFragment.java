package com.brinedor.videoPlayer.browser;

import android.app.Activity;
import android.content.Intent;

import com.brinedor.videoPlayer.MediaWrapper;

/**
 * Browses folders and returns the picked file's Uri to the host activity.
 */
public class FilePickerFragment extends BaseBrowserFragment {

    @Override
    protected BaseBrowserAdapter createAdapter() {
        return new FilePickerAdapter(this);
    }

    public void pickFile(MediaWrapper mw) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(mw.getUri());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
}
