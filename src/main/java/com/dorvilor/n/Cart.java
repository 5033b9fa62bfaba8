/*
 * Keeps cart entries keyed by product identifier, in insertion order. Every method is synchronized
 * on the cart, so adds, removals and copies made from several threads never interleave.
 */
package com.dorvilor.n;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shopping cart: one entry per product identifier, whose quantity adds and removals change.
 */
public class Cart {

	private final Map<String, Product> products = new LinkedHashMap<String, Product>();

	public synchronized void add(Product product) {
		// The first product added for an identifier becomes the stored entry itself. Later adds
		// then change that caller's own object's quantity.
		Product entry = products.get(product.getIdentifier());
		if (entry == null) {
			products.put(product.getIdentifier(), product);
		} else {
			entry.setQuantity(entry.getQuantity() + product.getQuantity());
		}
	}

	/**
	 * Takes the product's quantity off its entry, and drops the entry when none is left.
	 */
	public synchronized void remove(Product product) {
		Product entry = products.get(product.getIdentifier());
		if (entry != null) {
			// Example: with an entry of 3, removing 2 leaves 1, while removing 5 gives -2 and
			// drops the entry. An identifier that is not in the cart is ignored.
			entry.setQuantity(entry.getQuantity() - product.getQuantity());
			if (entry.getQuantity() <= 0) {
				products.remove(product.getIdentifier());
			}
		}
	}

	public synchronized boolean isEmpty() {
		return products.isEmpty();
	}

	/**
	 * A copy, so callers may remove products while iterating it.
	 */
	public synchronized List<Product> getProducts() {
		return new ArrayList<Product>(products.values());
	}
}
