/*
 * Social networks of the social connect and post metrics; each is sent under its network name.
 */
package com.eltenix.core.data.consts;

public enum SocialNetwork {
    Facebook("facebook"),
    Twitter("twitter"),
    Vkontakte("vkontakte"),
    Instagram("instagram");

    private final String networkName;

    SocialNetwork(String networkName) {
        this.networkName = networkName;
    }

    public String getNetworkName() {
        return networkName;
    }
}
