/*
 * Stand-in for the device maker's sign-in SDK (com.amazon.identity.auth.device.api), which these
 * machines lack.
 */
package com.amazon.identity.auth.device.api;

/**
 * Ways of authenticating a request.
 */
public enum AuthenticationType {
    OAuth
}
