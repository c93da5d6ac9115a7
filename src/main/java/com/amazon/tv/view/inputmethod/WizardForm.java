/*
 * Runs a wizard made of linked WizardField steps, each backed by an EditText in a hidden
 * container, with the soft keyboard showing the current step and IME editor actions moving between
 * steps. setFirstField removes the old widgets, walks the field graph from the head to create
 * widgets and keyboard extras, and numbers the steps; showWizard then loads stored values into the
 * widgets, shows the container and opens the keyboard. onEditorAction validates through the
 * WizardListener, follows option, advance, next or back links, and renumbers the path actually
 * taken. On the last step it saves every widget's text into its field and asks the listener to
 * submit.
 */
package com.amazon.tv.view.inputmethod;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;
import com.amazon.tv.audio.LauncherAudioManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements a multi-fields Wizard Form
 *
 * Each field in the form can have an individual field configuration
 * (general in the form field type, content type and icon shown).
 * Each individual field can also have arbitrary parameters that
 * get passed to the IME Keyboard to modify the UI dynamically depending
 * on the field configuration.
 */
public class WizardForm implements TextView.OnEditorActionListener {
    public final static int FIELD_TYPE_TEXT = 0;
    public final static int FIELD_TYPE_TEXT_PASSWORD = 1;
    public final static int FIELD_TYPE_TEXT_EMAIL = 2;
    public final static int FIELD_TYPE_NUMBER = 3;
    public final static int FIELD_TYPE_NUMBER_DECIMAL = 4;
    public final static int FIELD_TYPE_NUMBER_PASSWORD = 5;
    public final static int FIELD_TYPE_NUMBER_PHONE = 6;
    public final static int FIELD_TYPE_NUMBER_CREDIT_CARD = 7;
    public final static int FIELD_TYPE_NUMBER_IP = 8;
    public final static int FIELD_TYPE_STATIC_OPTIONS = 9;
    public final static int FIELD_TYPE_CONFIRMATION = 10;

    public final static int FIELD_ICON_NONE = 0;
    public final static int FIELD_ICON_WIFI = 1;
    public final static int FIELD_ICON_WIFI_LOCKED = 2;
    public final static int FIELD_ICON_EMAIL = 3;
    public final static int FIELD_ICON_CREDIT_CARD = 4;

    private final Context mContext;
    private final ViewGroup mContainer;
    /**
     * Maps each created widget back to its field; it serves editor-action lookup, saving and
     * resetting values, and checking that a reported error field belongs to this form.
     */
    private final HashMap<EditText, WizardField> mFieldsMap;
    /**
     * Back-key label for the head field or any field without a back link, where going back cancels
     * the form.
     */
    private final String mFirstBackButtonLabel;
    /**
     * Forward-key label for fields without a next link; while null, no nextLabel extra is written.
     */
    private String mDefaultActionLabel = null;
    private WizardField mHeadField;
    /**
     * Field whose widget was last focused; hideWizard uses its window token to hide the keyboard.
     */
    private WizardField mCurrentField;
    private WizardListener mWizardListener;
    /**
     * Created in showWizard and released in hideWizard; the validation and submit paths call it,
     * so editor actions must come after showWizard.
     */
    private LauncherAudioManager mAudioManager;

    /**
     * Inflates the container, adds it as the parent's first child with zero width and height, and
     * starts it hidden; its widgets carry keyboard input for the wizard.
     */
    public WizardForm(ViewGroup container, Context context) {
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        mContainer = (ViewGroup) inflater.inflate(R.layout.wizard_container, null);
        container.addView(mContainer, 0, 0);

        mContainer.setVisibility(View.GONE);

        mFirstBackButtonLabel = mContext.getResources().getString(R.string.key_label_first_back);
        mFieldsMap = new HashMap<>();
    }

    /**
     * Also writes the label into the extras of the last field on the head's next chain, so it
     * takes effect on a form built earlier.
     */
    public void setDefaultActionLabel(String defaultLabel) {
        this.mDefaultActionLabel = defaultLabel;
        if (this.mHeadField != null) {
            defineFieldActionLabel(this.mHeadField);
        }
    }

    public String getDefaultActionLabel() {
        return this.mDefaultActionLabel;
    }

    public void setWizardListener(WizardListener listener) {
        this.mWizardListener = listener;
    }

    public WizardListener getWizardListener() {
        return this.mWizardListener;
    }

    /**
     * Replaces the whole form: drops the old widgets, builds widgets for everything reachable from
     * the new head, then numbers the next chain. Visited flags are cleared between and after the
     * two walks because both stop at fields already marked.
     */
    public void setFirstField(WizardField field) {
        clearFields();

        this.mHeadField = field;
        this.mCurrentField = field;

        defineField(this.mHeadField);

        clearVisitedFields();
        defineFieldNumbers(this.mHeadField, 1);
        clearVisitedFields();
    }

    /**
     * Resets only fields with a widget in the map; defineField registers every field it visits, so
     * this covers all fields reached.
     */
    private void clearVisitedFields() {
        Iterator<Map.Entry<EditText, WizardField>> iterator = mFieldsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            WizardField field = iterator.next().getValue();
            field.setVisited(false);
        }
    }

    /**
     * Unbinds each old field from its widget so a later defineField creates a fresh one, then
     * removes the widgets and empties the map.
     */
    private void clearFields() {
        Iterator<Map.Entry<EditText, WizardField>> iterator = mFieldsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            WizardField field = iterator.next().getValue();
            field.setVisited(false);
            field.setInputField(null);
        }
        mContainer.removeAllViews();
        mFieldsMap.clear();
    }

    /**
     * Rewrites the keyboard extras of a bound field, doing nothing unless the field is marked
     * modified. Type-specific flags are only ever added, which holds because a field's type is
     * fixed.
     */
    private void redefineFieldExtras(WizardField field) {
        if (field.isModified()) {
            EditText textField = field.getInputField();
            if (textField != null) {
                // Confirmation fields show their stored value and are marked not editable, so the
                // widget text is refreshed from the value here.
                if (field.getType() == WizardForm.FIELD_TYPE_CONFIRMATION) {
                    textField.setText(field.getValue());
                }
                Bundle b = textField.getInputExtras(true);
                if (b != null) {
                    b.putString("type", field.getInputExtraIcon());
                    b.putBoolean("allowEmpty", field.getAllowEmpty());
                    b.putString("label", field.getLabel());
                    b.putString("description", field.getDescription());
                    b.putString("hint", field.getHint());

                    switch (field.getType()) {
                        case WizardForm.FIELD_TYPE_NUMBER_PHONE:
                            b.putBoolean("isPhone", true);
                            break;
                        case WizardForm.FIELD_TYPE_NUMBER_CREDIT_CARD:
                            b.putBoolean("isCreditCard", true);
                            break;
                        case WizardForm.FIELD_TYPE_NUMBER_IP:
                            b.putBoolean("isFieldIp", true);
                            break;
                        case WizardForm.FIELD_TYPE_STATIC_OPTIONS:
                            if (field.getOptions() != null) {
                                b.putString("options", TextUtils.join(",", field.getOptions()));
                            }
                            break;
                        case WizardForm.FIELD_TYPE_CONFIRMATION:
                            b.putBoolean("isEditable", false);
                            break;
                    }

                    // These fields get the first-step back label because PREVIOUS on them cancels
                    // the form in onEditorAction.
                    if (field.getBackField() == null
                            || field == this.mHeadField) {
                        b.putString("backLabel", this.mFirstBackButtonLabel);
                    } else {
                        b.remove("backLabel");
                    }

                    // The default action label replaces the forward key only on a field that ends
                    // a chain.
                    if (field.getNextField() == null
                            && this.mDefaultActionLabel != null) {
                        b.putString("nextLabel", this.mDefaultActionLabel);
                    } else {
                        b.remove("nextLabel");
                    }

                    if (field.getAdvanceField() != null) {
                        b.putBoolean("advanceVisible", true);
                    } else {
                        b.putBoolean("advanceVisible", false);
                    }
                }
            }
        }
    }

    /**
     * Creates a widget only once per field: this form listens for its editor actions, the field
     * type sets its input type and optional formatter, and the widget is registered in the map
     * before being bound.
     */
    private void createInputField(WizardField field) {
        if (field.getInputField() == null) {
            EditText textField = new EditText(mContext);
            textField.setOnEditorActionListener(this);
            textField.setInputType(field.getInputType());

            TextWatcher tWatcher = field.getTextWatcher();
            if (tWatcher != null) {
                textField.addTextChangedListener(tWatcher);
            }

            mFieldsMap.put(textField, field);
            mContainer.addView(textField);

            field.setInputField(textField);
        }
    }

    /**
     * Depth-first walk over next, advance and every option route that creates widgets and extras;
     * back links are not followed. The visited flag is set before recursing so a field reached by
     * several routes, or a loop of links, is processed once.
     */
    private void defineField(WizardField field) {
        createInputField(field);

        redefineFieldExtras(field);
        field.setVisited(true);

        if (field.getNextField() != null
                && !field.getNextField().isVisited()) {
            defineField(field.getNextField());
        }

        if (field.getAdvanceField() != null
                && !field.getAdvanceField().isVisited()) {
            defineField(field.getAdvanceField());
        }

        for (int i=0; field.getOptions() != null && i<field.getOptions().length; i++) {
            WizardField optionNext = field.getOptionNextField(i);
            if (optionNext != null && !optionNext.isVisited()) {
                defineField(optionNext);
            }
        }
    }

    /**
     * Numbers fields along the next chain: fieldNumber is the position and fieldCount the number
     * of the last field reached down the chain, so head to B to C gives 1/3, 2/3 and 3/3. An
     * advance branch is numbered from its parent's position plus one, but its count doesn't change
     * the parent's total. Each field needs a widget, so defineField must run first.
     */
    private int defineFieldNumbers(WizardField field, int fieldCount) {
        int newCount = fieldCount;
        field.setVisited(true);

        if (field.getNextField() != null
                && !field.getNextField().isVisited()) {
            newCount = defineFieldNumbers(field.getNextField(), fieldCount+1);
        }

        // Written after the recursion because the total is only known once the rest of the chain
        // returns.
        Bundle b = field.getInputField().getInputExtras(true);
        if (b != null) {
            b.putInt("fieldNumber", fieldCount);
            b.putInt("fieldCount", newCount);
        }

        if (field.getAdvanceField() != null
                && !field.getAdvanceField().isVisited()) {
            defineFieldNumbers(field.getAdvanceField(), fieldCount + 1);
        }

        return newCount;
    }

    /**
     * Numbers the path actually travelled by following back links; fieldCount is the distance from
     * the starting field, and the returned total is the path length. With C back to B back to A
     * (the head), starting at C with 1: A gets count 3 and number 3-3+1=1, B gets 3-2+1=2, C gets
     * 3-1+1=3.
     */
    private int defineLookBackFieldNumbers(WizardField field, int fieldCount) {
        int newCount = fieldCount;
        field.setVisited(true);

        // The walk stops at the head even if it has a back link, and at fields already visited, so
        // a loop of back links ends.
        if (field.getBackField() != null
                && field != this.mHeadField
                && !field.getBackField().isVisited()) {
            newCount = defineLookBackFieldNumbers(field.getBackField(), fieldCount+1);
        }

        Bundle b = field.getInputField().getInputExtras(true);
        if (b != null) {
            b.putInt("fieldCount", newCount);
            b.putInt("fieldNumber", newCount-fieldCount+1);
        }

        return newCount;
    }

    /**
     * Follows next links from fromField to the end of its chain, starts the backward walk there,
     * then clears visited flags for later walks.
     */
    private void defineLookBackFieldNumbers(WizardField fromField) {
        if (fromField.getNextField() != null) {
            defineLookBackFieldNumbers(fromField.getNextField());

        } else {
            defineLookBackFieldNumbers(fromField, 1);
        }

        clearVisitedFields();
    }

    /**
     * Follows next links to the last field and puts the default label into its extras; does
     * nothing while no default label is set.
     */
    private void defineFieldActionLabel(WizardField field) {
        if (this.mDefaultActionLabel != null) {
            if (field.getNextField() == null) {
                Bundle b = field.getInputField().getInputExtras(true);
                if (b != null) {
                    b.putString("nextLabel", this.mDefaultActionLabel);
                }
            } else {
                defineFieldActionLabel(field.getNextField());
            }
        }
    }

    public void showWizard(WizardField field) {
        showWizard(field, true);
    }

    public void showWizard() {
        showWizard(this.mHeadField);
    }

    /**
     * An empty or null message leaves any earlier error in place, and clearError false stops
     * showWizard from erasing the message just set.
     */
    public void showWizardWithError(String errorMessage, WizardField field) {
        if (errorMessage !=  null && !errorMessage.isEmpty()) {
            setError(errorMessage, field);
        }
        showWizard(field, false);
    }

    public void showWizardWithError(String errorMessage) {
        showWizardWithError(errorMessage, this.mHeadField);
    }

    /**
     * Shows the wizard with the given field as current
     */
    protected void showWizard(WizardField field, boolean clearError) {
        if (clearError) {
            setError(null, field);
        }

        resetInputFields();
        mContainer.setVisibility(View.VISIBLE);
        field.getInputField().requestFocus();
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field.getInputField(), 0);

        this.mCurrentField = field;
        mAudioManager = new LauncherAudioManager(mContext);
    }

    /**
     * Sets or clears the error message field
     */
    protected void setError(String message, WizardField field) {
        EditText textField = field.getInputField();
        if (textField != null) {
            Bundle b = textField.getInputExtras(message != null);
            if (b != null) {
                b.putString("errorMessage", message);
            }
        }
    }

    /**
     * Keyboard hiding and audio cleanup run only when a current field with a widget exists.
     */
    public void hideWizard() {
        mContainer.setVisibility(View.GONE);
        if (this.mCurrentField != null
                && this.mCurrentField.getInputField() != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.mCurrentField.getInputField().getWindowToken(), 0);
            mAudioManager.cleanupAudioContext();
            mAudioManager = null;
        }
    }

    /**
     * Without a listener every field counts as valid. On failure it plays the error sound, stores
     * the listener's message in the extras and restarts input so the keyboard reads the updated
     * extras.
     */
    private boolean checkValidation(WizardField field) {
        boolean isValid = true;

        if (getWizardListener() != null) {
            EditText textField = field.getInputField();
            Bundle b = textField.getInputExtras(true);
            isValid = getWizardListener().validateField(field);
            if (!isValid) {
                mAudioManager.playErrorSound();
                b.putString("errorMessage", getWizardListener().getValidateErrorMessage(field));
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.restartInput(textField);
            }
        }

        return isValid;
    }

    /**
     * Asks the listener to submit. On failure the message goes to the field the listener names if
     * that field's widget is in this form's map, otherwise to the field that triggered the submit,
     * and the editor restarts on that field so focus moves there.
     */
    private boolean checkSubmit(WizardField field) {
        boolean isValid = true;

        if (getWizardListener() != null) {
            isValid = getWizardListener().submitForm();
            if (!isValid) {
                mAudioManager.playErrorSound();

                EditText textField;
                WizardField errorField = getWizardListener().getSubmitErrorField();
                if (errorField == null
                        || errorField.getInputField() == null
                        || !mFieldsMap.containsKey(errorField.getInputField())) {
                    errorField = field;
                    textField = field.getInputField();
                } else {
                    textField = errorField.getInputField();
                }
                Bundle b = textField.getInputExtras(true);
                b.putString("errorMessage", getWizardListener().getSubmitErrorMessage());
                restartEditor(errorField);
            }
        }

        return isValid;
    }

    /**
     * Makes a field current: refreshes its extras if modified, focuses it and restarts input so
     * the keyboard picks up new numbering, labels and errors.
     */
    private void restartEditor(WizardField field) {
        if (field != null && field.getInputField() != null) {
            redefineFieldExtras(field);
            field.getInputField().requestFocus();
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.restartInput(field.getInputField());
            this.mCurrentField = field;
        }
    }

    /**
     * Commits every widget's text, including fields on branches not taken on the way to
     * submission.
     */
    private void saveInputFields() {
        Iterator<Map.Entry<EditText, WizardField>> iterator = mFieldsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<EditText, WizardField> pair = iterator.next();
            EditText textField = pair.getKey();
            WizardField field = pair.getValue();
            field.setValue(textField.getText().toString());
        }
    }

    /**
     * Inverse of saveInputFields: puts each field's committed value into its widget.
     */
    private void resetInputFields() {
        Iterator<Map.Entry<EditText, WizardField>> iterator = mFieldsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<EditText, WizardField> pair = iterator.next();
            EditText textField = pair.getKey();
            WizardField field = pair.getValue();
            textField.setText(field.getValue());
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Get and check the control
        if (this.mFieldsMap.containsKey(v)) {
            WizardField field = this.mFieldsMap.get(v);
            Bundle b = field.getInputField().getInputExtras(true);
            if (b != null) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                        // The advance branch is entered only after this field validates; recording
                        // the back link lets PREVIOUS return here.
                        if (checkValidation(field)) {
                            if (field.getAdvanceField() != null) {
                                field.getAdvanceField().setBackField(field);
                                defineLookBackFieldNumbers(field.getAdvanceField());
                                restartEditor(field.getAdvanceField());
                            }
                        }
                        break;
                    case EditorInfo.IME_ACTION_PREVIOUS:
                        // On the head, or a field reached without a back link, PREVIOUS cancels
                        // through the listener and hides the wizard.
                        if (field.getBackField() == null
                                || field == this.mHeadField) {
                            if (getWizardListener() != null) {
                                getWizardListener().cancelForm();
                            }
                            hideWizard();
                        } else {
                            // The error is cleared on leaving the field, and going back runs no
                            // validation.
                            b.putString("errorMessage", "");
                            restartEditor(field.getBackField());
                        }
                        break;
                    case EditorInfo.IME_ACTION_NONE:
                    default:
                        if (checkValidation(field)) {
                            b.putString("errorMessage", "");
                            // The route follows the live text: a static-options field whose text
                            // matches a routed option goes there, otherwise the next link is used,
                            // and with no next link the form submits. With options {Yes,No} and
                            // only No routed, typing Yes follows next.
                            int option = field.getCurrentOption();
                            WizardField optionNextField = null;
                            if (option != -1) {
                                optionNextField = field.getOptionNextField(option);
                            }

                            if (field.getType() == WizardForm.FIELD_TYPE_STATIC_OPTIONS
                                    && optionNextField != null) {
                                optionNextField.setBackField(field);
                                defineLookBackFieldNumbers(optionNextField);
                                restartEditor(optionNextField);
                            } else {
                                if (field.getNextField() != null) {
                                    field.getNextField().setBackField(field);
                                    defineLookBackFieldNumbers(field.getNextField());
                                    restartEditor(field.getNextField());
                                } else {
                                    // All widget texts are committed to their fields before
                                    // submitForm is called.
                                    saveInputFields();
                                    if (checkSubmit(field)) {
                                        mAudioManager.playSuccessSound(mContext);
                                        hideWizard();
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }

        return true;
    }
}
