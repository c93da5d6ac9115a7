package com.amazon.tv.view.inputmethod;

/**
 * Receives a WizardForm's checks and outcome: each field is validated before the form moves on
 * from it, the last field submits the form, and back from the first field cancels it.
 */
public interface WizardListener {

    /**
     * @return true if the value now in the field's editor may be left; false keeps the form on the
     *         field and shows getValidateErrorMessage
     */
    boolean validateField(WizardField field);

    String getValidateErrorMessage(WizardField field);

    /**
     * Called after the last field, with every field's value saved.
     *
     * @return true if the form was accepted; false shows getSubmitErrorMessage on
     *         getSubmitErrorField
     */
    boolean submitForm();

    /**
     * @return the field to go back to after a failed submit, or null for the submitting field
     */
    WizardField getSubmitErrorField();

    String getSubmitErrorMessage();

    void cancelForm();
}
