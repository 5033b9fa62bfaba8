/*
 * Lists the four ways a checkout can end; each constant's name is sent as text.
 */
package com.dorvilor.n;

/**
 * How a checkout of the purchase workflow ended. The constant's name is the action of the
 * transaction event and of each product's checkout event.
 */
public enum CheckoutResult {
	Abandonded,
	Cancelled,
	Failed,
	Purchased
}
