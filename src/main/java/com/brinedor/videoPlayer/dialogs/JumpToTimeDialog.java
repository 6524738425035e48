/*
 * Dialog fragment that turns the hour, minute and second fields kept by PickTimeFragment into a
 * seek on the playback service.
 */
package com.brinedor.videoPlayer.dialogs;

import android.os.Bundle;

import com.brinedor.videoplayer.R;

public class JumpToTimeDialog extends PickTimeFragment {

    /**
     * The theme goes into the arguments so onCreate can apply it again when the fragment is
     * recreated.
     */
    public static JumpToTimeDialog newInstance(int theme) {
        JumpToTimeDialog myFragment = new JumpToTimeDialog();
        Bundle args = new Bundle();
        args.putInt("theme", theme);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle( STYLE_NO_FRAME, getArguments().getInt("theme"));
    }

    @Override
    protected void executeAction() {
        if (mService != null) {
            // Each empty field counts as zero. The parts are summed in microsecond units and
            // divided by 1000 before setTime. If mService is null, nothing is set and the dialog
            // stays open.
            long hours = 0, minutes = 0, seconds = 0;
            if (!mHours.equals(""))
                hours = Long.parseLong(mHours) * HOURS_IN_MICROS;
            if (!mMinutes.equals(""))
                minutes = Long.parseLong(mMinutes) * MINUTES_IN_MICROS;
            if (!mSeconds.equals(""))
                seconds = Long.parseLong(mSeconds) * SECONDS_IN_MICROS;
            mService.setTime((hours + minutes + seconds)/1000);
            dismiss();
        }
    }

    @Override
    protected int getTitle() {
        return R.string.jump_to_time;
    }

    @Override
    protected int getIcon() {
        return R.attr.ic_jumpto_normal_style;
    }
}
