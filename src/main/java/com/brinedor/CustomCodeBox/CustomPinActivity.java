/*
 * Runs a small state machine over mStep. onCreate picks the first step from the "type" extra, and
 * a TextWatcher hands each four-character entry to onPinEntered. That method checks or records the
 * entry, advances mStep and calls showStep to update the prompt. The activity finishes once a PIN
 * is saved or matches. mFirstPin carries the first entry of a new PIN to the confirm step, and
 * entries are compared only as SHA-256 hex digests against the one stored under KEY_PIN_HASH.
 */
package com.brinedor.CustomCodeBox;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinedor.videoPlayer.dialogs.CustomDialog;
import com.brinedor.videoPlayer.preferences.SharedPreferencesUtil;
import com.brinedor.videoplayer.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The Safe Box PIN screen. Extra "type": 0 sets a PIN (entered twice), 2 changes it (current PIN,
 * then the new one twice), 4 unlocks. Only a SHA-256 hash of the PIN is stored. Results: RESULT_OK
 * on success, RESULT_CANCELED on back, RESULT_FORGOT after the security question was answered.
 */
public class CustomPinActivity extends AppCompatActivity {

    public static final int TYPE_SET = 0;
    public static final int TYPE_CHANGE = 2;
    public static final int TYPE_UNLOCK = 4;
    /**
     * Returned after the security question; it differs from RESULT_OK (-1) and RESULT_CANCELED
     * (0), so a caller can tell the three apart.
     */
    public static final int RESULT_FORGOT = 3;

    private static final String KEY_PIN_HASH = "pinHash";
    /**
     * An entry is submitted only when the field holds exactly this many characters.
     */
    private static final int PIN_LENGTH = 4;

    private static final int STEP_OLD = 0;
    private static final int STEP_NEW = 1;
    private static final int STEP_CONFIRM = 2;
    /**
     * Handled by the default branches of showStep and onPinEntered.
     */
    private static final int STEP_UNLOCK = 3;

    private int mStep;
    /**
     * First entry of a new PIN, held only between STEP_NEW and STEP_CONFIRM.
     */
    private String mFirstPin;
    private TextView mPrompt;
    private EditText mInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_pin);
        mPrompt = findViewById(R.id.pin_prompt);
        mInput = findViewById(R.id.pin_input);

        // A missing extra, or any value other than TYPE_SET or TYPE_CHANGE, starts in unlock mode.
        int type = getIntent().getIntExtra("type", TYPE_UNLOCK);
        if (type == TYPE_SET) {
            mStep = STEP_NEW;
        } else if (type == TYPE_CHANGE) {
            mStep = STEP_OLD;
        } else {
            mStep = STEP_UNLOCK;
        }

        View forgot = findViewById(R.id.pin_forgot);
        // Without this extra the forgot view keeps its layout visibility and gets no click
        // listener.
        if (getIntent().getBooleanExtra("showForgot", false)) {
            forgot.setVisibility(View.VISIBLE);
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showForgotDialog();
                }
            });
        }

        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == PIN_LENGTH) {
                    String pin = s.toString();
                    // Clearing first empties the field for the next step; the nested
                    // afterTextChanged call sees length 0 and does nothing.
                    mInput.setText("");
                    onPinEntered(pin);
                }
            }
        });
        mInput.requestFocus();
        showStep();
    }

    private void showStep() {
        switch (mStep) {
            case STEP_OLD:
                mPrompt.setText(R.string.player_pin_old);
                break;
            case STEP_NEW:
                mPrompt.setText(R.string.player_pin_new);
                break;
            case STEP_CONFIRM:
                mPrompt.setText(R.string.player_pin_confirm);
                break;
            default:
                mPrompt.setText(R.string.player_pin_enter);
                break;
        }
    }

    private void onPinEntered(String pin) {
        switch (mStep) {
            case STEP_OLD:
                // This is also false when no hash is stored, so a change never gets past this step
                // without an existing PIN.
                if (isStoredPin(pin)) {
                    mStep = STEP_NEW;
                } else {
                    Toast.makeText(this, R.string.player_pin_wrong, Toast.LENGTH_SHORT).show();
                }
                break;
            case STEP_NEW:
                mFirstPin = pin;
                mStep = STEP_CONFIRM;
                break;
            case STEP_CONFIRM:
                // mFirstPin was set by the STEP_NEW entry just before.
                if (pin.equals(mFirstPin)) {
                    SharedPreferencesUtil.saveStringByKey(this, KEY_PIN_HASH, sha256(pin));
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                // On a mismatch both entries are asked for again.
                mFirstPin = null;
                mStep = STEP_NEW;
                Toast.makeText(this, R.string.player_pin_mismatch, Toast.LENGTH_SHORT).show();
                break;
            default:
                if (isStoredPin(pin)) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                Toast.makeText(this, R.string.player_pin_wrong, Toast.LENGTH_SHORT).show();
                break;
        }
        // Runs after every entry that does not finish the activity; after a wrong PIN the prompt
        // stays the same and only the toast shows.
        showStep();
    }

    private boolean isStoredPin(String pin) {
        // The null default stands for no PIN set, which never matches.
        String stored = SharedPreferencesUtil.getStringByKey(this, KEY_PIN_HASH, null);
        return stored != null && stored.equals(sha256(pin));
    }

    private void showForgotDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.player_pin_forgot);
        // verify mode: the positive listener runs only after the stored answer was given
        builder.setIsChangeQuestion(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The stored hash is left as it is; acting on RESULT_FORGOT is up to the caller.
                setResult(RESULT_FORGOT);
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private static String sha256(String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hex encoding gives 64 lowercase characters for the 32 digest bytes; %02x on a
            // negative byte yields its unsigned value, so -1 becomes "ff" and 10 becomes "0a".
            byte[] hash = digest.digest(pin.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a standard algorithm that Java platforms provide, so this is rethrown
            // unchecked instead of declared.
            throw new IllegalStateException(e);
        }
    }
}
