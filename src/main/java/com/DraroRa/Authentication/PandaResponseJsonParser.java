/*
 * Dispatches a JSON response body to subclass hooks that each build a result of type T. parse
 * reads the nested response object and sends its success, error or challenge member to the
 * matching abstract method, passing responseLength through unchanged. An error member is first
 * matched by its code string against five known codes. A match goes to handlePandaErrorCode as a
 * PandaError value, and any other code goes to parseSpecificPandaErrorResponse.
 */
package com.DraroRa.Authentication;

import com.DraroRa.Identity.Common.Log;

import org.json.simple.JSONObject;

public abstract class PandaResponseJsonParser<T> {
    protected static final String ACCESS_TOKEN_KEY = "access_token";
    protected static final String BEARER_KEY = "bearer";
    private static final String CHALLENGE_KEY = "challenge";
    protected static final String CUSTOMER_ID_KEY = "customer_id";
    protected static final String ERROR_CODE_KEY = "code";
    protected static final String ERROR_CREDENTIALERROR_CODE = "CredentialError";
    protected static final String ERROR_INVALIDVALUE_CODE = "InvalidValue";
    private static final String ERROR_KEY = "error";
    protected static final String ERROR_MISSINGVALUE_CODE = "MissingValue";
    protected static final String ERROR_SERVERERROR_CODE = "ServerError";
    protected static final String ERROR_SERVICEUNAVAILABLE_CODE = "ServiceUnavailable";
    private static final String RESPONSE_KEY = "response";
    private static final String SUCCESS_KEY = "success";
    protected static final String TOKENS_KEY = "tokens";
    private static final String TAG = PandaResponseJsonParser.class.getName();

    /**
     * Receives only the five codes that getPandaError recognises, already mapped to PandaError
     * values.
     */
    protected abstract T handlePandaErrorCode(PandaError pandaError, long responseLength);

    protected abstract T parsePandaChallengeResponse(JSONObject challenge, long responseLength);

    protected abstract T parsePandaSuccessResponse(JSONObject success, long responseLength);

    /**
     * Receives the raw error object whenever its code string is none of the five known codes.
     */
    protected abstract T parseSpecificPandaErrorResponse(JSONObject error, long responseLength);

    /**
     * The keys are checked in a fixed order, so a response holding both success and error is
     * treated as success; json must contain a response object, or containsKey is called on null.
     */
    public T parse(JSONObject json, long responseLength) {
        T parsedResult = null;
        JSONObject response = (JSONObject) json.get(RESPONSE_KEY);
        if (response.containsKey(SUCCESS_KEY)) {
            parsedResult = parsePandaSuccessResponse((JSONObject) response.get(SUCCESS_KEY), responseLength);
        } else if (response.containsKey(ERROR_KEY)) {
            parsedResult = parsePandaErrorResponse((JSONObject) response.get(ERROR_KEY), responseLength);
        } else if (response.containsKey(CHALLENGE_KEY)) {
            parsedResult = parsePandaChallengeResponse((JSONObject) response.get(CHALLENGE_KEY), responseLength);
        } else {
            // No key matched, so the result stays null and callers must handle a null return.
            Log.error(TAG + " Panda Response is not correctly formatted.");
        }
        return parsedResult;
    }

    private T parsePandaErrorResponse(JSONObject error, long responseLength) {
        T parsedErrorResponse;
        // The error object must hold a String under "code", since getPandaError calls equals on
        // it.
        PandaError pandaError = getPandaError((String) error.get(ERROR_CODE_KEY));
        if (pandaError == null) {
            parsedErrorResponse = parseSpecificPandaErrorResponse(error, responseLength);
        } else {
            parsedErrorResponse = handlePandaErrorCode(pandaError, responseLength);
        }
        return parsedErrorResponse;
    }

    private PandaError getPandaError(String errorCode) {
        PandaError pandaError = null;
        // Matching is exact and case-sensitive; for example "serverError" gives null and goes to
        // the specific handler.
        if (errorCode.equals(ERROR_MISSINGVALUE_CODE)) {
            pandaError = PandaError.PandaErrorMissingValue;
        } else if (errorCode.equals(ERROR_INVALIDVALUE_CODE)) {
            pandaError = PandaError.PandaErrorInvalidValue;
        } else if (errorCode.equals(ERROR_CREDENTIALERROR_CODE)) {
            pandaError = PandaError.PandaErrorCredentialError;
        } else if (errorCode.equals(ERROR_SERVERERROR_CODE)) {
            pandaError = PandaError.PandaErrorServerError;
        } else if (errorCode.equals(ERROR_SERVICEUNAVAILABLE_CODE)) {
            pandaError = PandaError.PandaErrorServiceUnavailable;
        }
        return pandaError;
    }
}
