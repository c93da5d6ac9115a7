package com.amazon.identity.auth.device;

public final class AccountManagerConstants {
    /**
     * The service stage the library talks to: as built (NO_FORCE), or forced to production,
     * development or pre-production.
     */
    public enum OVERIDE_APP_STATE {
        NO_FORCE,
        FORCE_PROD,
        FORCE_DEVO,
        FORCE_PRE_PROD
    }

    private AccountManagerConstants() {
    }
}
