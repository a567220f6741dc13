/*
 * Each test builds MainActivity through its full lifecycle, presses back through dispatchKeyEvent
 * and gets the exit dialog back from the fragment found under the tag "BottomExitDialogFragment".
 * Which buttons show depends on the "PRE_DEFAULT" preferences, so setUp empties them before the
 * activity is built. In the second test the order of steps matters: tapping the rate button first
 * is what makes the next back press show only the exit button.
 */
package com.lordavia.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.lordavia.drum.MainActivity;
import com.lordavia.drum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The back key on the main screen opens the exit dialog: a rate prompt before rating, only exit after. */
@RunWith(RobolectricTestRunner.class)
public class ExitDialogFragmentTest {
    private MainActivity main;

    @Before
    public void setUp() {
        // Emptying the preferences before building the activity means each test starts in the
        // not-yet-rated state, whatever an earlier test saved.
        RuntimeEnvironment.getApplication().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE).edit().clear().commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idling the main looper runs the fragment transaction and the dialog show that the key press
     * posted. If no fragment has that tag, the cast yields null and the next line throws instead
     * of returning.
     */
    private Dialog pressBack() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        ExitDialogFragment exit = (ExitDialogFragment) main.getFragmentManager().findFragmentByTag("BottomExitDialogFragment");
        assertTrue(exit.getDialog().isShowing());
        return exit.getDialog();
    }

    @Test
    public void backKeyOpensTheExitDialogAndExitClosesTheApp() {
        Dialog dialog = pressBack();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void ratePromptBeforeRatingOnlyExitAfter() {
        Dialog dialog = pressBack();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rate_prompt_layout).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_sure).getVisibility());
        // The rate button closes the dialog but leaves the activity running, and it starts an
        // activity whose data is the store page for this package name.
        dialog.findViewById(R.id.btn_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());

        // This is a second back press in the same test, so it sees the state that the rate tap
        // saved: the prompt and the rate button are gone, and the cancel button reads
        // sure_exit_app.
        dialog = pressBack();
        assertEquals(View.GONE, dialog.findViewById(R.id.rate_prompt_layout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_sure).getVisibility());
        Button exit = dialog.findViewById(R.id.btn_cancel);
        assertEquals(main.getString(R.string.sure_exit_app), exit.getText().toString());
        exit.performClick();
        assertTrue(main.isFinishing());
    }
}
