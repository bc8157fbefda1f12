/*
 * Records a connection to a social network: the network's name is kept for getNetworkName and
 * added as the socialNetwork parameter, then putSessionId is called; the network argument must be
 * non-null.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;

public final class SocialConnectMetric extends Metric {

	private static final long serialVersionUID = 2933114927260304069L;
	
	private String networkName;
	
	public SocialConnectMetric(SocialNetwork networkName) {
		super("Social connect", "sc");
		this.networkName = networkName.getNetworkName();

        addParameter("socialNetwork", networkName.getNetworkName());

        putSessionId();
	}
	
	public String getNetworkName() {
		return networkName;
	}
}
