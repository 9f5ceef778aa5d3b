/*
 * Data-free marker message; its class is the whole signal.
 */
package com.garrolor.cloud.android.business.otto;

public class SubscriptionMessage
{
	public SubscriptionMessage() {}
}
