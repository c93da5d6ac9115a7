/*
 * Drives a WizardForm through its focused editor while a listener records each validate, submit
 * and cancel call in mCalls. The listener rejects the value "bad", returns mAccept from submitForm
 * and names mSubmitErrorField after a rejection, so tests steer outcomes by setting these before
 * an action. Each test builds a chain of WizardFields with next, option and advance links, shows
 * the form, then alternates type() and action() and reads the published state through extras().
 * The focused view changes when the form moves to another field, so extras() must run before the
 * connection is used; type() and action() do this themselves.
 */
package com.amazon.tv.view.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.amazon.bueller.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The test plays the input method: it reads the focused editor's extras, types into it and sends
 * the editor actions of the keyboard's action keys.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardFormTest {

    private Activity mActivity;
    private WizardForm mForm;
    /**
     * Replaced by each extras() call with a connection to whichever view holds focus at that
     * moment; text committed without a new extras() call goes to the field that was focused at the
     * last call.
     */
    private InputConnection mConnection;
    /**
     * Listener calls in the order they happened; tests compare the whole list.
     */
    private final List<String> mCalls = new ArrayList<>();
    /**
     * Returned by submitForm; a test sets it to false to make the form treat the submit as
     * rejected.
     */
    private boolean mAccept = true;
    /**
     * Handed back by getSubmitErrorField; null until a test names the field the form should return
     * to.
     */
    private WizardField mSubmitErrorField;

    @Before
    public void setUp() {
        // Sound effects are off on this device, so the form plays no UI sound.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.System.putInt(mActivity.getContentResolver(),
                Settings.System.SOUND_EFFECTS_ENABLED, 0);
        // The form is built on a container set as the activity's content, so shown() can find the
        // wizard container through the activity.
        FrameLayout screen = new FrameLayout(mActivity);
        mActivity.setContentView(screen);
        mForm = new WizardForm(screen, mActivity);
        mForm.setWizardListener(new WizardListener() {
            @Override public boolean validateField(WizardField field) {
                mCalls.add("validate " + field.getLabel());
                // Only the exact value "bad" fails; an empty field passes, which lets tests move
                // on without typing.
                return !field.getCurrentValue().equals("bad");
            }
            @Override public String getValidateErrorMessage(WizardField field) {
                return field.getLabel() + " is wrong";
            }
            @Override public boolean submitForm() {
                mCalls.add("submit");
                return mAccept;
            }
            @Override public WizardField getSubmitErrorField() {
                return mSubmitErrorField;
            }
            @Override public String getSubmitErrorMessage() {
                return "rejected";
            }
            @Override public void cancelForm() {
                mCalls.add("cancel");
            }
        });
    }

    private static WizardField field(int type, String label) {
        WizardField field = new WizardField(type);
        field.setLabel(label);
        return field;
    }

    /** Starts input on the focused editor, as the input method does; returns its extras. */
    private Bundle extras() {
        // onCreateInputConnection fills info.extras with what the keyboard would show for the
        // field that has focus now.
        EditorInfo info = new EditorInfo();
        mConnection = mActivity.getWindow().getDecorView().findFocus()
                .onCreateInputConnection(info);
        return info.extras;
    }

    private String label() {
        return extras().getString(BuellerKeyboardView.InputExtras.KEYBOARD_LABEL);
    }

    private void type(String text) {
        extras();
        // Clears text on both sides of the cursor so the new text replaces the field's contents
        // instead of being added to them.
        mConnection.deleteSurroundingText(1000, 1000);
        mConnection.commitText(text, 1);
    }

    private void action(int actionId) {
        extras();
        mConnection.performEditorAction(actionId);
    }

    private boolean shown() {
        return mActivity.findViewById(R.id.wizard_container).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheFirstFieldThroughTheInputExtras() {
        WizardField name = field(WizardForm.FIELD_TYPE_TEXT, "Name");
        name.setDescription("Your full name");
        name.setHint("required");
        name.createNextField(WizardForm.FIELD_TYPE_TEXT_PASSWORD).setLabel("Password");
        mForm.setFirstField(name);
        mForm.setDefaultActionLabel("Connect");
        // Setting the first field does not show the form; showWizard does.
        assertFalse(shown());

        mForm.showWizard();
        assertTrue(shown());
        Bundle extras = extras();
        assertEquals("Name", extras.getString("label"));
        assertEquals("Your full name", extras.getString("description"));
        assertEquals("required", extras.getString("hint"));
        // The count follows the chain of next fields from the first field: Name, then Password,
        // gives 2.
        assertEquals(1, extras.getInt("fieldNumber"));
        assertEquals(2, extras.getInt("fieldCount"));
        // On the first field the back key gets its own label and the next key gets none; the
        // default action label appears as the next label only on the last field.
        assertEquals(mActivity.getString(R.string.key_label_first_back),
                extras.getString("backLabel"));
        assertNull(extras.getString("nextLabel"));
        // Read from the second field's editor without focusing it.
        assertEquals("Connect", name.getNextField().getInputField().getInputExtras(false)
                .getString("nextLabel"));
    }

    @Test
    public void nextValidatesThenMovesOnOrShowsTheListenersMessage() {
        WizardField name = field(WizardForm.FIELD_TYPE_TEXT, "Name");
        name.createNextField(WizardForm.FIELD_TYPE_TEXT_PASSWORD).setLabel("Password");
        mForm.setFirstField(name);
        mForm.showWizard();

        type("bad");
        action(EditorInfo.IME_ACTION_NEXT);
        // A failed validation keeps the form on the same field and publishes the listener's
        // message as errorMessage.
        assertEquals("Name", label());
        assertEquals("Name is wrong", extras().getString("errorMessage"));

        type("Ann");
        action(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Password", label());
        assertEquals(2, extras().getInt("fieldNumber"));
        // Only the first field has a back label.
        assertNull(extras().getString("backLabel"));
        // One validation per NEXT action; Password is never validated because no action was sent
        // while it was focused.
        assertEquals(List.of("validate Name", "validate Name"), mCalls);
    }

    @Test
    public void optionsBranchAndAdvanceLeadToTheirFields() {
        WizardField security = new WizardField(WizardForm.FIELD_TYPE_STATIC_OPTIONS,
                new String[] {"WPA2", "None"});
        security.setLabel("Security");
        WizardField password = field(WizardForm.FIELD_TYPE_TEXT_PASSWORD, "Password");
        // Option 0 leads to Password; createNextField gives the field for options without a link
        // of their own, and createAdvanceField gives the one opened by IME_ACTION_UNSPECIFIED.
        security.setOptionNext(0, password);
        security.createNextField(WizardForm.FIELD_TYPE_CONFIRMATION).setLabel("Confirm");
        security.createAdvanceField(WizardForm.FIELD_TYPE_NUMBER_IP).setLabel("Address");
        mForm.setFirstField(security);
        mForm.showWizard();
        // The options are published as one comma-joined string, and advanceVisible tells the
        // keyboard that an advance field exists.
        assertEquals("WPA2,None", extras().getString("options"));
        assertTrue(extras().getBoolean("advanceVisible"));

        type("WPA2");
        action(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Password", label());

        action(EditorInfo.IME_ACTION_PREVIOUS);
        // "None" is option 1, which has no link, so NEXT falls through to the next field, Confirm.
        type("None");
        action(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Confirm", label());
        // The default true is passed so that the assertion holds only when the extras carry an
        // explicit false.
        assertFalse(extras().getBoolean("isEditable", true));

        action(EditorInfo.IME_ACTION_PREVIOUS);
        // From Security, UNSPECIFIED opens the advance field, which is an IP field.
        action(EditorInfo.IME_ACTION_UNSPECIFIED);
        assertEquals("Address", label());
        assertTrue(extras().getBoolean("isFieldIp"));
    }

    @Test
    public void lastFieldSubmitsAndAFailedSubmitReturnsToTheNamedField() {
        WizardField name = field(WizardForm.FIELD_TYPE_TEXT, "Name");
        WizardField password = name.createNextField(WizardForm.FIELD_TYPE_TEXT_PASSWORD);
        password.setLabel("Password");
        mForm.setFirstField(name);
        mForm.showWizard();
        type("Ann");
        action(EditorInfo.IME_ACTION_NEXT);
        type("secret");

        mAccept = false;
        mSubmitErrorField = name;
        // DONE on the last field validates the fields in order and then submits; the rejection
        // sends the form back to the field the listener named, with getSubmitErrorMessage shown.
        action(EditorInfo.IME_ACTION_DONE);
        assertTrue(shown());
        assertEquals("Name", label());
        assertEquals("rejected", extras().getString("errorMessage"));

        mAccept = true;
        // From Name the form moves on and submits again; this time both fields pass and submitForm
        // returns true, so the form closes.
        action(EditorInfo.IME_ACTION_NEXT);
        action(EditorInfo.IME_ACTION_DONE);
        assertFalse(shown());
        // Once the submit is accepted, each field holds the value typed into it.
        assertEquals("Ann", name.getValue());
        assertEquals("secret", password.getValue());
        assertEquals(List.of("validate Name", "validate Password", "submit", "validate Name",
                "validate Password", "submit"), mCalls);
    }

    @Test
    public void previousGoesBackAndCancelsFromTheFirstField() {
        WizardField name = field(WizardForm.FIELD_TYPE_TEXT, "Name");
        name.createNextField(WizardForm.FIELD_TYPE_TEXT_PASSWORD).setLabel("Password");
        mForm.setFirstField(name);
        mForm.showWizard();
        // NEXT on an empty Name passes validation and moves to Password.
        action(EditorInfo.IME_ACTION_NEXT);

        // PREVIOUS moves back without validating.
        action(EditorInfo.IME_ACTION_PREVIOUS);
        assertEquals("Name", label());
        assertTrue(shown());

        // PREVIOUS on the first field cancels the form through the listener and hides it.
        action(EditorInfo.IME_ACTION_PREVIOUS);
        assertFalse(shown());
        assertEquals(List.of("validate Name", "cancel"), mCalls);
    }

    @Test
    public void cardAndPhoneFieldsFormatAsTyped() {
        WizardField card = field(WizardForm.FIELD_TYPE_NUMBER_CREDIT_CARD, "Card");
        WizardField phone = card.createNextField(WizardForm.FIELD_TYPE_NUMBER_PHONE);
        phone.setLabel("Phone");
        mForm.setFirstField(card);
        mForm.showWizard();
        assertTrue(extras().getBoolean("isCreditCard"));
        // The digits below go to this connection, which the last extras() call made for the card
        // field.
        assertEquals("card", extras().getString("type"));
        for (char digit : "378282246310005".toCharArray()) {
            mConnection.commitText(String.valueOf(digit), 1);
        }
        // Committed one digit at a time, this 15-digit number starting with 37 is grouped 4-6-5.
        assertEquals("3782 822463 10005", card.getCurrentValue());

        action(EditorInfo.IME_ACTION_NEXT);
        // This extras() call points mConnection at the phone field.
        assertTrue(extras().getBoolean("isPhone"));
        for (char digit : "4255550100".toCharArray()) {
            mConnection.commitText(String.valueOf(digit), 1);
        }
        // Ten phone digits are grouped 3-3-4 with dashes.
        assertEquals("425-555-0100", phone.getCurrentValue());
    }

    @Test
    public void aDecimalFieldTakesADecimalPoint() {
        WizardField amount = field(WizardForm.FIELD_TYPE_NUMBER_DECIMAL, "Amount");
        mForm.setFirstField(amount);
        mForm.showWizard();
        // The decimal point is kept in the field's value.
        type("2.5");
        assertEquals("2.5", amount.getCurrentValue());
    }
}
