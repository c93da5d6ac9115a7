/*
 * Holds the settings and state of one wizard step: its type, icon, texts, fixed options and
 * committed value, plus links to other steps (next, back, advance and one per option) that form
 * the graph the form walks. Property setters raise a modified flag only when a value really
 * changes, so the form can tell which fields need their keyboard extras rebuilt. Once the form
 * binds an EditText through setInputField, getCurrentValue and getCurrentOption read the live
 * widget text instead of the stored value. The type constants come from WizardForm and decide the
 * Android input type, the icon name and any formatting watcher.
 */
package com.amazon.tv.view.inputmethod;

import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Helper object to hold information about wizard form fields
 */
public class WizardField {
    /**
     * With no explicit icon, getInputExtraIcon falls back to an icon chosen by field type.
     */
    private int mFieldIcon = WizardForm.FIELD_ICON_NONE;
    /**
     * Fixed at construction, because WizardForm derives the widget's input type and text watcher
     * from it only when the widget is first created.
     */
    private final int mFieldType;
    private boolean mAllowEmpty = true;
    private String mLabel = "";
    private String mDescription = "";
    private String mHint = "";
    private String[] mOptions = null;
    /**
     * Committed value, kept apart from the live text in mInputField; WizardForm copies between the
     * two in saveInputFields and resetInputFields.
     */
    private String mValue = "";
    private EditText mInputField;
    /**
     * WizardForm.redefineFieldExtras rebuilds keyboard extras only while this flag is set.
     */
    private boolean mModified = false;
    /**
     * Traversal marker WizardForm uses so that a field reachable through several links is
     * processed once per walk.
     */
    private boolean mVisited = false;
    /**
     * Parallel to mOptions: entry i is the field to go to when option i is chosen, and a null
     * entry makes WizardForm fall back to mNextField.
     */
    private WizardField[] mOptionNextFields;
    private WizardField mNextField;
    /**
     * WizardForm sets this when moving forward, so it records the path actually taken rather than
     * a fixed predecessor.
     */
    private WizardField mBackField;
    /**
     * Alternate branch that WizardForm enters on the unspecified IME action instead of the normal
     * forward action.
     */
    private WizardField mAdvanceField;

    /**
     * Options are cloned, so later changes to the caller's array don't reach this field, and an
     * all-null routing table of the same length is allocated; with null options both stay null,
     * and a null value keeps the empty default.
     */
    public WizardField(int fType, String[] fOptions, String fValue) {
        this.mFieldType = fType;
        if (fValue != null) {
            this.mValue = fValue;
        }
        if (fOptions != null) {
            this.mOptions = fOptions.clone();

            this.mOptionNextFields = new WizardField[this.mOptions.length];
            for (int i=0; i<this.mOptionNextFields.length; i++) {
                this.mOptionNextFields[i] = null;
            }
        }
    }

    public WizardField(int fType, String[] fOptions) {
        this(fType, fOptions, "");
    }

    public WizardField(int fType, String fValue) {
        this(fType, null, fValue);
    }

    public WizardField(int fType) {
        this(fType, "");
    }

    public int getType() {
        return this.mFieldType;
    }

    /**
     * Maps the wizard type to Android InputType flags; types without a case (phone, credit card,
     * IP, static options, confirmation) become plain text. For example, FIELD_TYPE_NUMBER_DECIMAL
     * gives TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL.
     */
    public int getInputType() {
        int iType = 0;

        switch (getType()) {
            case WizardForm.FIELD_TYPE_TEXT_PASSWORD:
                iType = InputType.TYPE_CLASS_TEXT;
                iType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case WizardForm.FIELD_TYPE_TEXT_EMAIL:
                iType = InputType.TYPE_CLASS_TEXT;
                iType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case WizardForm.FIELD_TYPE_NUMBER:
                iType = InputType.TYPE_CLASS_NUMBER;
                break;
            case WizardForm.FIELD_TYPE_NUMBER_DECIMAL:
                iType = InputType.TYPE_CLASS_NUMBER;
                iType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case WizardForm.FIELD_TYPE_NUMBER_PASSWORD:
                iType = InputType.TYPE_CLASS_NUMBER;
                iType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                break;
            case WizardForm.FIELD_TYPE_TEXT:
            default:
                iType = InputType.TYPE_CLASS_TEXT;
                break;
        }

        return iType;
    }

    public EditText getInputField() {
        return this.mInputField;
    }

    /**
     * Package-private so only the form binds a widget, or unbinds it with null when clearing.
     */
    void setInputField(EditText edText) {
        this.mInputField = edText;
    }

    void setVisited(boolean v) {
        this.mVisited = v;
    }

    boolean isVisited() {
        return this.mVisited;
    }

    public int getIcon() {
        return this.mFieldIcon;
    }

    /**
     * Like the other property setters, this marks the field modified only on a real change, so
     * repeating the same value forces no extras rebuild.
     */
    public void setIcon(int fIcon) {
        if (this.mFieldIcon != fIcon) {
            this.mFieldIcon = fIcon;
            setModified();
        }
    }

    public boolean getAllowEmpty() {
        return this.mAllowEmpty;
    }

    public void setAllowEmpty(boolean do_allow) {
        if (this.mAllowEmpty != do_allow) {
            this.mAllowEmpty = do_allow;
            setModified();
        }
    }

    /**
     * Builds the icon name the form passes to the keyboard as the type extra. An explicit icon
     * wins; otherwise email and credit-card types supply one, and anything else gives an empty
     * string. For example, icon NONE with FIELD_TYPE_TEXT_EMAIL yields email.
     */
    String getInputExtraIcon() {
        String iIcon = "";

        switch (getIcon()) {
            case WizardForm.FIELD_ICON_WIFI:
                iIcon = "wifi";
                break;
            case WizardForm.FIELD_ICON_WIFI_LOCKED:
                iIcon = "wifiLocked";
                break;
            case WizardForm.FIELD_ICON_EMAIL:
                iIcon = "email";
                break;
            case WizardForm.FIELD_ICON_CREDIT_CARD:
                iIcon = "card";
                break;
            case WizardForm.FIELD_ICON_NONE:
            default:
                break;
        }

        // The type-based default is consulted only when no explicit icon matched.
        if (iIcon.isEmpty()) {
            switch (getType()) {
                case WizardForm.FIELD_TYPE_TEXT_EMAIL:
                    iIcon = "email";
                    break;
                case WizardForm.FIELD_TYPE_NUMBER_CREDIT_CARD:
                    iIcon = "card";
                    break;
            }
        }

        return iIcon;
    }

    public String getLabel() {
        return this.mLabel;
    }

    public void setLabel(String fLabel) {
        if (!this.mLabel.equals(fLabel)) {
            this.mLabel = fLabel;
            setModified();
        }
    }

    public int getFieldType() {
        return mFieldType;
    }

    public String getDescription() {
        return this.mDescription;
    }

    public void setDescription(String fDesc) {
        if (!this.mDescription.equals(fDesc)) {
            this.mDescription = fDesc;
            setModified();
        }
    }

    public String getHint() {
        return this.mHint;
    }

    public void setHint(String fHint) {
        if (!this.mHint.equals(fHint)) {
            this.mHint = fHint;
            setModified();
        }
    }

    public String[] getOptions() {
        return this.mOptions;
    }

    /**
     * Counts the options as changed if nullness, length or any element differs. Only then does it
     * copy the array and allocate a fresh routing table, which drops every route set earlier with
     * setOptionNext; replacing {a,b} with {a,c} clears both routes.
     */
    public void setOptions(String[] fOptions) {
        boolean isDifferent = false;

        if ((this.mOptions == null && fOptions != null)
                || (this.mOptions != null && fOptions == null)
                ||  this.mOptions.length != fOptions.length ) {
            isDifferent = true;
        }

        // The element-by-element comparison runs only once the lengths are known to match.
        if (!isDifferent) {
            for (int i=0; i<fOptions.length; i++) {
                if (!fOptions[i].equals(this.mOptions[i])) {
                    isDifferent = true;
                    break;
                }
            }
        }

        if (isDifferent) {
            this.mOptions = fOptions.clone();

            this.mOptionNextFields = new WizardField[this.mOptions.length];
            for (int i=0; i<this.mOptionNextFields.length; i++) {
                this.mOptionNextFields[i] = null;
            }

            setModified();
        }
    }

    /**
     * Indices outside the options range are ignored.
     */
    public void setOptionNext(int option, WizardField next) {
        if (option >= 0 && option < this.mOptionNextFields.length) {
            this.mOptionNextFields[option] = next;
        }
    }

    /**
     * Returns null for a field without options or an out-of-range index, which callers treat as no
     * option-specific route.
     */
    public WizardField getOptionNextField(int option) {
        WizardField optNextField = null;

        if (this.mOptionNextFields != null
                && option >= 0 && option < this.mOptionNextFields.length) {
            optNextField = this.mOptionNextFields[option];
        }

        return optNextField;
    }

    /**
     * Compares the live widget text, not the committed value, with each option and returns the
     * first exact match, or -1 when there are no options or nothing matches; among duplicate
     * options the earliest wins.
     */
    public int getCurrentOption() {
        int option = -1;

        if (this.mOptions != null) {
            String currText = getCurrentValue();
            for (int i=0; i<this.mOptions.length; i++) {
                if (currText.equals(this.mOptions[i])) {
                    option = i;
                    break;
                }
            }
        }

        return option;
    }

    public String getValue() {
        return this.mValue;
    }

    /**
     * WizardForm calls this for every bound field in saveInputFields just before submission.
     */
    public void setValue(String fValue) {
        if (!fValue.equals(this.mValue)) {
            this.mValue = fValue;
            setModified();
        }
    }

    public boolean isModified() {
        return this.mModified;
    }

    public void clearModifications() {
        this.mModified = false;
    }

    private void setModified() {
        this.mModified = true;
    }

    /**
     * Reads the text now typed in the bound widget, or null when no widget is attached.
     */
    public String getCurrentValue() {
        String cValue = null;

        if (getInputField() != null) {
            cValue = getInputField().getText().toString();
        }

        return cValue;
    }

    public WizardField getBackField() {
        return this.mBackField;
    }

    public void setBackField(WizardField bField) {
        this.mBackField = bField;
    }

    public WizardField getNextField() {
        return this.mNextField;
    }

    public void setNextField(WizardField nField) {
        this.mNextField = nField;
    }

    /**
     * Creates a field of the given type, links it as next and returns it, so forms can be built by
     * chaining calls.
     */
    public WizardField createNextField(int fType) {
        WizardField nField = new WizardField(fType);
        setNextField(nField);

        return nField;
    }

    public WizardField getAdvanceField() {
        return this.mAdvanceField;
    }

    public void setAdvanceField(WizardField advField) {
        this.mAdvanceField = advField;
    }

    /**
     * Same chaining helper as createNextField, but links the new field as the advance branch.
     */
    public WizardField createAdvanceField(int fType) {
        WizardField nField = new WizardField(fType);
        setAdvanceField(nField);

        return nField;
    }

    /**
     * Returns custom TextWatchers for field type or null if not needed
     */
    public TextWatcher getTextWatcher() {
        // Creates a new watcher on each call; WizardForm calls it once per widget it creates, and
        // only credit-card and phone types get a watcher.
        TextWatcher textWatcher = null;

        switch (getType()) {
            case WizardForm.FIELD_TYPE_NUMBER_CREDIT_CARD:
                textWatcher = new CreditCardFormattingTextWatcher();
                break;
            case WizardForm.FIELD_TYPE_NUMBER_PHONE:
                textWatcher = new SimplePhoneFormattingTextWatcher();
                break;
        }

        return textWatcher;
    }
}
