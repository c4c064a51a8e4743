// Stand-in for the AppLovin MAX ad SDK, whose ad service can't be reached here: see README.md.
package com.applovin.mediation;

/** A loaded ad, as the code sees it. */
public interface MaxAd {

    String getNetworkName();

}
