package com.brinedor.videoPlayer.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinedor.videoPlayer.PlaybackService;
import com.brinedor.videoplayer.R;

/**
 * Asks for hours, minutes and seconds; a subclass acts on them in executeAction, usually through
 * the playback service, which is bound while the dialog is started.
 */
public abstract class PickTimeFragment extends DialogFragment implements PlaybackService.Client.Callback {

    public static final long SECONDS_IN_MICROS = 1000L * 1000L;
    public static final long MINUTES_IN_MICROS = 60L * SECONDS_IN_MICROS;
    public static final long HOURS_IN_MICROS = 60L * MINUTES_IN_MICROS;

    protected String mHours = "", mMinutes = "", mSeconds = "";
    protected PlaybackService mService;
    private PlaybackService.Client mClient;

    private EditText mHoursText, mMinutesText, mSecondsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        TypedValue value = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true))
            root.setBackgroundColor(value.data);

        TextView title = new TextView(getActivity());
        title.setText(getTitle());
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setCompoundDrawablePadding(padding / 2);
        if (getActivity().getTheme().resolveAttribute(getIcon(), value, true))
            title.setCompoundDrawablesWithIntrinsicBounds(value.resourceId, 0, 0, 0);
        root.addView(title);

        LinearLayout fields = new LinearLayout(getActivity());
        fields.setOrientation(LinearLayout.HORIZONTAL);
        mHoursText = addField(fields, R.string.player_time_hours);
        mMinutesText = addField(fields, R.string.player_time_minutes);
        mSecondsText = addField(fields, R.string.player_time_seconds);
        root.addView(fields);

        Button ok = new Button(getActivity());
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHours = mHoursText.getText().toString().trim();
                mMinutes = mMinutesText.getText().toString().trim();
                mSeconds = mSecondsText.getText().toString().trim();
                executeAction();
            }
        });
        root.addView(ok);
        return root;
    }

    private EditText addField(LinearLayout parent, int hint) {
        EditText field = new EditText(getActivity());
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        field.setGravity(Gravity.CENTER);
        parent.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return field;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mClient == null)
            mClient = new PlaybackService.Client(getActivity(), this);
        mClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        mClient.disconnect();
    }

    @Override
    public void onConnected(PlaybackService service) {
        mService = service;
    }

    @Override
    public void onDisconnected() {
        mService = null;
    }

    protected abstract void executeAction();

    protected abstract int getTitle();

    protected abstract int getIcon();
}
