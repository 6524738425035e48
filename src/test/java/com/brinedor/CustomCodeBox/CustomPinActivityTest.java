/*
 * Robolectric tests of CustomPinActivity, set up through its intent. The "type" extra picks the
 * mode, and these tests use 0 to set a new PIN, 2 to change it and 4 to unlock. Each entry is a
 * setText on the PIN field, so the screen acts on the text as it is set, without a submit step.
 * storePin runs a full new-PIN round first, so the unlock and forgot tests start from a stored
 * PIN. The assertions cover toasts, whether the screen finishes, its result code and what ends up
 * in default shared preferences.
 */
package com.brinedor.CustomCodeBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.brinedor.videoplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The PIN rules the safe-box jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CustomPinActivityTest {

    static CustomPinActivity pinScreen(int type, boolean showForgot) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomPinActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("showForgot", showForgot);
        // setup() runs the lifecycle through resume, so the views exist before any entry.
        return Robolectric.buildActivity(CustomPinActivity.class, intent).setup().get();
    }

    static void enter(Activity pin, String digits) {
        ((EditText) pin.findViewById(R.id.pin_input)).setText(digits);
    }

    private static void storePin(String digits) {
        CustomPinActivity pin = pinScreen(0, false);
        enter(pin, digits);
        enter(pin, digits);
        // Asserting here makes a broken new-PIN round fail in the helper instead of later, in a
        // misleading check.
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    }

    @Test
    public void mismatchedConfirmationAsksForTheNewPinAgain() {
        CustomPinActivity pin = pinScreen(0, false);
        enter(pin, "1234");
        enter(pin, "4321");
        assertFalse(pin.isFinishing());
        assertEquals(pin.getString(R.string.player_pin_mismatch), ShadowToast.getTextOfLatestToast());
        // A mismatch saves nothing at all.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(pin).getAll().isEmpty());

        // the first entry after a mismatch is a new PIN again, not a confirmation
        enter(pin, "5678");
        assertFalse(pin.isFinishing());
        enter(pin, "5678");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // Whatever was saved does not contain the PIN as plain text.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(pin).getAll().containsValue("5678"));
    }

    @Test
    public void wrongPinIsRefused() {
        storePin("1234");

        CustomPinActivity unlock = pinScreen(4, false);
        enter(unlock, "1111");
        assertFalse(unlock.isFinishing());
        assertEquals(unlock.getString(R.string.player_pin_wrong), ShadowToast.getTextOfLatestToast());
        enter(unlock, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());

        // change: a wrong current PIN does not lead on to the new one
        CustomPinActivity change = pinScreen(2, false);
        enter(change, "1111");
        enter(change, "9999");
        enter(change, "9999");
        // Three entries without finishing show that the change flow stopped at the wrong current
        // PIN.
        assertFalse(change.isFinishing());
    }

    @Test
    public void wrongSecurityAnswerKeepsTheForgotDialogOpen() {
        storePin("1234");
        Context app = RuntimeEnvironment.getApplication();
        // Writes the question and answer straight into preferences, so this test does not go
        // through the box's question dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstPlay", false)
                .putString("passwordQuestion", "pet?").putString("passwordAnswer", "rex").commit();

        CustomPinActivity unlock = pinScreen(4, true);
        unlock.findViewById(R.id.pin_forgot).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title_answer2)).setText("Rex");
        dialog.findViewById(R.id.positiveButton).performClick();

        assertTrue(dialog.isShowing());
        assertFalse(unlock.isFinishing());
        assertEquals(app.getString(R.string.answord_not_equal), ShadowToast.getTextOfLatestToast());
    }
}
