// Stand-in for the AppLovin MAX ad SDK, whose ad service can't be reached here: see README.md.
package com.applovin.mediation;

/** Why a load failed. */
public class MaxError {

    private final String message;

    public MaxError(final String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "MaxError: " + message;
    }

}
