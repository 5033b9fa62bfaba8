/*
 * Ties a transaction id, a cart, shipping, a tax percentage and a result together. The total and
 * the currency are derived from the cart each time they are asked for, so cart changes made after
 * construction show up in them.
 */
package com.dorvilor.n;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

/**
 * One checkout of a cart. The tax is a percentage of the products' total (the public API calls it
 * taxPercentage); the total is the products' total plus that tax plus shipping.
 */
public class Checkout {

	private final String transactionId;
	private final Cart cart;
	private final Number shipping;
	private final Number tax;
	private final CheckoutResult result;

	public Checkout(String transactionId, Cart cart, Number shipping, Number tax, CheckoutResult result) {
		this.transactionId = transactionId;
		this.cart = cart;
		this.shipping = shipping;
		this.tax = tax;
		this.result = result;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public Cart getCart() {
		return cart;
	}

	public Number getShipping() {
		return shipping;
	}

	public Number getTax() {
		return tax;
	}

	public Number getTotal() {
		BigDecimal products = BigDecimal.ZERO;
		for (Product product : cart.getProducts()) {
			products = products.add(decimal(product.getUnitPrice()).multiply(BigDecimal.valueOf(product.getQuantity())));
		}
		// Example: products 2×2.50 + 1×1.00 = 6.00, a tax of 10 adds 0.60, and shipping of 4 gives
		// 10.60. Dividing by 100 always terminates, so this exact divide never throws.
		BigDecimal taxAmount = products.multiply(decimal(tax)).divide(BigDecimal.valueOf(100));
		return products.add(taxAmount).add(decimal(shipping)).doubleValue();
	}

	/**
	 * The currency of the first product that has one, else the default locale's.
	 */
	public Currency getCurrency() {
		for (Product product : cart.getProducts()) {
			if (product.getCurrency() != null) {
				return product.getCurrency();
			}
		}
		return Currency.getInstance(Locale.getDefault());
	}

	public CheckoutResult getResult() {
		return result;
	}

	public Iterable<Product> getProducts() {
		return cart.getProducts();
	}

	private static BigDecimal decimal(Number number) {
		// Going through toString keeps a double such as 0.1 as 0.1 instead of its binary
		// expansion; a null shipping, tax or price counts as zero.
		return number == null ? BigDecimal.ZERO : new BigDecimal(number.toString());
	}
}
