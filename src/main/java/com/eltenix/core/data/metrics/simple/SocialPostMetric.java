/*
 * Records a post to a social network with its reason, keeping the network name for getNetworkName.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;

public final class SocialPostMetric extends Metric {

	private static final long serialVersionUID = -2079591002431573458L;
	
	private String networkName;

	/**
	 * This form leaves networkName null and adds no parameters or session id.
	 */
	public SocialPostMetric() {
		super("Social post", "sp");
	}

	public SocialPostMetric(SocialNetwork networkName, String reason) {
		super("Social post", "sp");
		this.networkName = networkName.getNetworkName();

        addParameter("socialNetwork", networkName.getNetworkName());
        addParameter("postReason", reason);

        putSessionId();
	}
	
	public String getNetworkName() {
		return networkName;
	}
}
