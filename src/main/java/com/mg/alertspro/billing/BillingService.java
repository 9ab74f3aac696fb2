package com.mg.alertspro.billing;

/**
 * Connection to the store's old (version 2) billing service, whose answers Consts names. The app
 * buys through de.evveza.billing.v3.IabHelper; nothing opens this connection, so billing through
 * it is not supported and there is nothing to unbind.
 */
public class BillingService {

	public boolean checkBillingSupported() {
		return false;
	}

	public void unbind() {
	}
}
