/*
 * Describes one product and turns it into analytics events. Cart changes the quantity through the
 * package-private setter. sendEvent and sendCheckoutResult both build the same event in send,
 * differing only in the action and an optional transaction variable, and post it on the event bus.
 * Fields left null are simply left out of the event's variables.
 */
package com.dorvilor.n;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanEventOccured;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;

/**
 * A product of the purchase workflow. Its events are TRANSACTION events in the category
 * "MobilePayment", like the checkout's own, with the product identifier as label and the
 * product's fields as event variables.
 */
public class Product {

	private final String identifier;
	private final Number unitPrice;
	private final Currency currency;
	/**
	 * Not final, unlike the other fields, because Cart merges quantities into the stored entry and
	 * subtracts them from it.
	 */
	private int quantity;
	private final String description;
	private final String homeCategory;
	private final String secondaryCategory;
	private final String tertiaryCategory;
	private final Map<String, String> additionalProperties;

	public Product(String identifier, Number unitPrice, Currency currency, int quantity, String description,
			String homeCategory, String secondaryCategory, String tertiaryCategory, Map<String, String> additionalProperties) {
		this.identifier = identifier;
		this.unitPrice = unitPrice;
		this.currency = currency;
		this.quantity = quantity;
		this.description = description;
		this.homeCategory = homeCategory;
		this.secondaryCategory = secondaryCategory;
		this.tertiaryCategory = tertiaryCategory;
		this.additionalProperties = additionalProperties;
	}

	/**
	 * Leaves the currency, the three categories and the extra properties null, so events from such
	 * a product carry none of those variables.
	 */
	public Product(String identifier, Number unitPrice, int quantity, String description) {
		this(identifier, unitPrice, null, quantity, description, null, null, null, null);
	}

	public String getIdentifier() {
		return identifier;
	}

	public Number getUnitPrice() {
		return unitPrice;
	}

	public Currency getCurrency() {
		return currency;
	}

	public int getQuantity() {
		return quantity;
	}

	/**
	 * Package-private, so only classes in this package, such as Cart, can change a quantity.
	 */
	void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/**
	 * Sends the product event with the given action (viewed, added to or removed from the cart).
	 */
	public void sendEvent(String action) {
		send(action, null);
	}

	/**
	 * Sends this product's part of a checkout: the result as action, with the transaction id.
	 */
	public void sendCheckoutResult(String transactionResult, AnalyticsVariable transactionId) {
		send(transactionResult, transactionId);
	}

	private void send(String action, AnalyticsVariable transactionId) {
		List<AnalyticsVariable> variables = new ArrayList<AnalyticsVariable>();
		add(variables, "product-id", identifier, VariableType.STRING);
		// FLOAT variables carry their number as text from Number.toString, so 2.5 becomes "2.5".
		// quantity is always included, since an int is never null.
		add(variables, "unit-price", unitPrice == null ? null : "" + unitPrice, VariableType.FLOAT);
		add(variables, "currency-code", currency == null ? null : currency.getCurrencyCode(), VariableType.STRING);
		add(variables, "quantity", "" + quantity, VariableType.FLOAT);
		add(variables, "description", description, VariableType.STRING);
		add(variables, "home-category", homeCategory, VariableType.STRING);
		add(variables, "secondary-category", secondaryCategory, VariableType.STRING);
		add(variables, "tertiary-category", tertiaryCategory, VariableType.STRING);
		if (additionalProperties != null) {
			for (Map.Entry<String, String> property : additionalProperties.entrySet()) {
				// An extra property with a null value is skipped, like any other null field.
				add(variables, property.getKey(), property.getValue(), VariableType.STRING);
			}
		}
		if (transactionId != null) {
			// The transaction id goes last, after the extra properties.
			variables.add(transactionId);
		}

		AnalyticsEvent event = new AnalyticsEvent();
		event.setType("TRANSACTION");
		event.setCategory("MobilePayment");
		event.setAction(action);
		event.setLabel(identifier);
		// The event is stamped when it is sent, not when the product was created.
		event.setTimeStamp(System.currentTimeMillis());
		event.setAnalyticsVariables(variables);
		EventBus.post(new ArtisanEventOccured(event, true));
	}

	private static void add(List<AnalyticsVariable> variables, String name, String value, VariableType type) {
		if (value != null) {
			variables.add(new AnalyticsVariable(name, value, VariableScope.EVENT, type, VariableSource.CUSTOM));
		}
	}
}
