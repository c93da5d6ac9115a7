package com.DraroRa.Authentication;

/**
 * The error codes a Panda response can carry.
 */
public enum PandaError {
    PandaErrorMissingValue,
    PandaErrorInvalidValue,
    PandaErrorCredentialError,
    PandaErrorServerError,
    PandaErrorServiceUnavailable
}
