/*
 * Robolectric tests of the account screen, the account dialog and the model-change screen,
 * checking both what they display and what they leave in SharedData. Each account screen is built
 * through account() with shop id "3496". Tests that talk to the backend call Backend.start() first
 * and wait on Backend.waitFor with a condition such as isFinishing, because the requests finish
 * asynchronously. The failed-update test instead sets the HTTP proxy port to 9 so that the request
 * errors, and restores it in a finally block.
 */
package com.callato.android;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.callato.android.common.SharedData;
import com.callato.android.fragment.AccountDialogFragment;
import com.callato.android.ta03496.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup drives the activity through creation up to visible, so its views are ready for
     * findViewById.
     */
    private ActivityController<AccountActivity> account() {
        return Robolectric.buildActivity(AccountActivity.class,
                new Intent(app, AccountActivity.class).putExtra("shopId", "3496")).setup();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * month is zero-based as in DatePickerDialog, so 0 is January; idling the main looper lets the
     * chosen date reach the screen before the test checks it.
     */
    private static void pickBirthday(AccountActivity activity, int year, int month, int day) {
        activity.findViewById(R.id.layout_birth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstRunSendsTheProfileAndLaterVisitsShowIt() {
        Backend.start();
        AccountActivity first = account().get();
        assertEquals(app.getString(R.string.button_later), text(first, R.id.cancel_button));
        // Opening the screen for the first time shows the "later" button and has already cleared
        // the first-segment flag.
        assertFalse(SharedData.isFirstSegment(app));

        assertEquals(1, ((Spinner) first.findViewById(R.id.gender_spinner)).getSelectedItemPosition());

        ((EditText) first.findViewById(R.id.nameText)).setText(" 山田太郎 ");
        first.findViewById(R.id.create_button).performClick();
        Backend.waitFor("the account screen to close", first::isFinishing);
        assertEquals("山田太郎", SharedData.getName(app));
        // With no date picked the birthday stays unsaved, and gender position 1 is stored as "2".
        assertNull(SharedData.getBirthDay(app));
        assertEquals("2", SharedData.getGender(app));

        AccountActivity later = account().get();
        assertEquals(app.getString(R.string.button_back), text(later, R.id.cancel_button));
        assertEquals("山田太郎", text(later, R.id.nameText));
        assertEquals(1, ((Spinner) later.findViewById(R.id.gender_spinner)).getSelectedItemPosition());
        pickBirthday(later, 1990, 0, 1);
        assertEquals("1990年01月01日", text(later, R.id.text_birthday));
        later.findViewById(R.id.create_button).performClick();
        Backend.waitFor("the account screen to close", later::isFinishing);
        assertEquals("1990-01-01", SharedData.getBirthDay(app));
        assertEquals("1990年01月01日", text(account().get(), R.id.text_birthday));
    }

    @Test
    public void futureBirthdayIsRefusedAndAFailedUpdateSavesNothing() {
        AccountActivity activity = account().get();
        Button ok = activity.findViewById(R.id.create_button);
        // January 1 of next year is always in the future, whatever the current date.
        pickBirthday(activity, Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        ok.performClick();
        assertEquals(app.getString(R.string.msg_not_future_date), ShadowToast.getTextOfLatestToast());
        // After the refusal the button stays enabled and the screen stays open, so the date can be
        // corrected.
        assertTrue(ok.isEnabled());
        assertFalse(activity.isFinishing());

        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "9");
        try {
            pickBirthday(activity, 2000, 4, 6);
            ((EditText) activity.findViewById(R.id.nameText)).setText("佐藤");
            ok.performClick();
            // A failed update still closes the screen, yet the assertions below expect no name or
            // birthday to be saved.
            Backend.waitFor("the account screen to close", activity::isFinishing);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(app.getString(R.string.msg_volley_error), ShadowToast.getTextOfLatestToast());
        assertNull(SharedData.getName(app));
        assertNull(SharedData.getBirthDay(app));
    }

    @Test
    public void accountDialogOpensAndARefusedFutureBirthdayCanBeCorrected() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AccountDialogFragment dialog = new AccountDialogFragment();
        dialog.show(host.getSupportFragmentManager(), "account");
        ShadowLooper.idleMainLooper();

        DatePicker birthDate = dialog.getDialog().findViewById(R.id.birthDate);
        Button ok = dialog.getDialog().findViewById(R.id.create_button);
        // Only the dialog's date picker is set, and no other field is filled before OK.
        birthDate.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        ok.performClick();
        assertEquals(app.getString(R.string.msg_not_future_date), ShadowToast.getTextOfLatestToast());
        assertTrue(ok.isEnabled());
    }

    @Test
    public void modelChangeTakesOverTheMemberOfTheOldPhone() {
        Backend.start();
        ActivityController<AccountActivity> accountScreen = account();
        accountScreen.get().findViewById(R.id.model_change_layout).performClick();
        // Tapping the model-change row starts ModelChangeActivity for a result and hands on the
        // shop id.
        ShadowActivity.IntentForResult started = shadowOf(accountScreen.get()).getNextStartedActivityForResult();
        assertEquals("3496", started.intent.getStringExtra("shopId"));
        // Stopping the account screen lets it be restarted later to show the values this flow
        // saves.
        accountScreen.pause().stop();

        ModelChangeActivity change = Robolectric.buildActivity(ModelChangeActivity.class, started.intent).setup().get();
        Button ok = change.findViewById(R.id.create_button);
        ok.performClick();
        // The member number is checked before the PIN, so each empty field gets its own message in
        // turn.
        assertEquals(app.getString(R.string.msg_empty_userId), ShadowToast.getTextOfLatestToast());
        ((EditText) change.findViewById(R.id.userIdText)).setText("10000001");
        ok.performClick();
        assertEquals(app.getString(R.string.msg_empty_userPin), ShadowToast.getTextOfLatestToast());

        ((EditText) change.findViewById(R.id.pinText)).setText("0000");
        ok.performClick();
        // OK is disabled while the request runs; after the PIN "0000" is rejected it is enabled
        // again, the screen stays open and no member number is stored.
        assertFalse(ok.isEnabled());
        Backend.waitFor("OK to work again", ok::isEnabled);
        assertFalse(change.isFinishing());
        assertEquals("", SharedData.getUserId(app));

        ((EditText) change.findViewById(R.id.pinText)).setText("4321");
        // With the accepted PIN the screen closes and both values are stored.
        ok.performClick();
        Backend.waitFor("the model change screen to close", change::isFinishing);
        assertEquals("10000001", SharedData.getUserId(app));
        assertEquals("4321", SharedData.getUserPin(app));

        // Passing the result back and restarting the account screen should show the member number
        // and PIN taken over from the old phone.
        shadowOf(accountScreen.get()).receiveResult(started.intent, shadowOf(change).getResultCode(), null);
        accountScreen.restart().start().resume();
        assertEquals("10000001", text(accountScreen.get(), R.id.userIdText));
        assertEquals("4321", text(accountScreen.get(), R.id.pinText));
    }
}
