package com.dorvilor.incodeapi;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.n.Cart;
import com.dorvilor.n.Checkout;
import com.dorvilor.n.CheckoutResult;
import com.dorvilor.n.Product;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanEventOccured;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * This class represents the area of Artisan which manages the ecommerce
 * tracking system.
 * <p>
 * There are 3 basic things to be tracked when interacting with an ecommerce
 * platform.  They are:
 * <ol>
 * <li>Adding items to a cart
 * <li>Removing items from a cart
 * <li>Checking out
 * </ol>
 * <p>
 * Each one of these things is ultimately represented by an analytics event.  Check
 * out is represented by a {@link Checkout} class, which holds the products of the cart.
 */
public class ArtisanPurchaseWorkflowManager {

	/**
	 * Together with transactionId this is the state of one purchase. initializePurchaseWorkflow
	 * replaces both at the same time.
	 */
	private Cart shoppingCart;
	private String transactionId;
	
	/**
	 * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, with no explicit
	 * locking.
	 */
	private static class ArtisanPurchaseWorkflowManagerInstanceHolder {
		private static final ArtisanPurchaseWorkflowManager INSTANCE = new ArtisanPurchaseWorkflowManager();
	}
	
	private ArtisanPurchaseWorkflowManager(){
		initializePurchaseWorkflow();
	}
	
	/**
	 * Runs at construction and after every Purchased checkout, so each completed purchase starts
	 * with a new cart and a new random UUID.
	 */
	private void initializePurchaseWorkflow(){
		shoppingCart = new Cart();
		transactionId = UUID.randomUUID().toString();
	}
	
	/**
	 * Singleton access to the Artisan Purchase Workflow Manager
	 */
	public static ArtisanPurchaseWorkflowManager getInstance(){
		return ArtisanPurchaseWorkflowManagerInstanceHolder.INSTANCE;
	}
	
	/**
	 * This method will be used when a product is viewed.
	 * <p>
	 * @param identifier the identifier of the product
	 * @param unitPrice the price of a single product
	 * @param productDescription the description of the product
	 * @param homeCategory the "Home" category of the product
	 * @param secondaryCategory the 2nd level category
	 * @param tertiaryCategory the 3rd level category
	 * @param additionalProperties any additional properties for the product
	 */	
	public static void productViewed(final String identifier, final Number unitPrice, final String productDescription, final String homeCategory, final String secondaryCategory, final String tertiaryCategory, final Map<String, String> additionalProperties){
		// The currency comes from the default locale. Currency.getInstance throws
		// IllegalArgumentException when that locale has no supported country.
		ArtisanPurchaseWorkflowManager.productViewed(identifier, unitPrice, Currency.getInstance(Locale.getDefault()), productDescription, homeCategory, secondaryCategory, tertiaryCategory, additionalProperties);
	}
	
	/**
	 * This method will be used when a product is viewed.
	 * <p>
	 * @param identifier the identifier of the product
	 * @param unitPrice the price of a single product
	 * @param currency the currency of the price
	 * @param productDescription the description of the product
	 * @param homeCategory the "Home" category of the product
	 * @param secondaryCategory the 2nd level category
	 * @param tertiaryCategory the 3rd level category
	 * @param additionalProperties any additional properties for the product
	 */
	public static void productViewed(final String identifier, final Number unitPrice, final Currency currency, final String productDescription, final String homeCategory, final String secondaryCategory, final String tertiaryCategory, final Map<String, String> additionalProperties){
		// Quantity is 0 and the product never enters shoppingCart, so a view leaves the cart and
		// transaction id as they were.
		Product product = new Product(identifier, unitPrice, currency, 0, productDescription, homeCategory, secondaryCategory, tertiaryCategory, additionalProperties);
		product.sendEvent("PRODUCT_VIEWED");
	}
	
	/**
	 * This method will be used when we wish to add a product to the shopping cart.
	 * <p>
	 * @param productName the identifier of the product
	 * @param unitPrice the price of a single product
	 * @param productDescription the description of the product
	 * @param homeCategory the "Home" category of the product
	 * @param secondaryCategory the 2nd level category
	 * @param tertiaryCategory the 3rd level category
	 * @param quantity the quantity being added to the cart
	 * @param additionalProperties any additional properties for the product
	 */
	public static void addItemToCart(final String productName, final Number unitPrice, final String productDescription, final String homeCategory, final String secondaryCategory, final String tertiaryCategory, final int quantity, final Map<String, String> additionalProperties){
		ArtisanPurchaseWorkflowManager.addItemToCart(productName, unitPrice, Currency.getInstance(Locale.getDefault()), productDescription, homeCategory, secondaryCategory, tertiaryCategory, quantity, additionalProperties);
	}
	
	/**
	 * This method will be used when we wish to add a product to the shopping cart.
	 * <p>
	 * @param productName the identifier of the product
	 * @param unitPrice the price of a single product
	 * @param currency the currency of the price
	 * @param productDescription the description of the product
	 * @param homeCategory the "Home" category of the product
	 * @param secondaryCategory the 2nd level category
	 * @param tertiaryCategory the 3rd level category
	 * @param quantity the quantity being added to the cart
	 * @param additionalProperties any additional properties for the product
	 */
	public static void addItemToCart(final String productName, final Number unitPrice, final Currency currency, final String productDescription, final String homeCategory, final String secondaryCategory, final String tertiaryCategory, final int quantity, final Map<String, String> additionalProperties){
		Product productAdded = new Product(productName, unitPrice, currency, quantity, productDescription, homeCategory, secondaryCategory, tertiaryCategory, additionalProperties);
		ArtisanPurchaseWorkflowManager.getInstance()._addItemToCart(productAdded);
	}
	
	private void _addItemToCart(final Product product){
		shoppingCart.add(product);
		product.sendEvent("PRODUCT_ADDED_TO_CART");
	}
	
	/**
	 * This method will be used when we wish to remove a product from the shopping cart.
	 * <p>
	 * @param productName the identifier of the product
	 * @param unitPrice the price of a single product
	 * @param productDescription the description of the product
	 * @param quantity the quantity being removed from the cart
	 */
	public static void removeItemFromCart(final String productName, final Number unitPrice, final String productDescription, final int quantity){
		// No currency or categories are passed here, unlike addItemToCart.
		Product productRemoved = new Product(productName, unitPrice, quantity, productDescription);
		ArtisanPurchaseWorkflowManager.getInstance()._removeItemFromCart(productRemoved);
	}
	
	private void _removeItemFromCart(final Product product){
		shoppingCart.remove(product);
		product.sendEvent("PRODUCT_REMOVED_FROM_CART");
	}
	
	public static void emptyCart(){
		ArtisanPurchaseWorkflowManager.getInstance()._emptyCart();
		
	}
	
	private void _emptyCart(){
		// Each item goes through _removeItemFromCart, so emptying acts like one removeItemFromCart
		// call per product.
		for (Product product : shoppingCart.getProducts()) {
			this._removeItemFromCart(product);
		}
	}
	
	public static boolean cartIsEmpty(){
		return ArtisanPurchaseWorkflowManager.getInstance()._isCartEmpty();
	}
	
	private boolean _isCartEmpty(){
		return shoppingCart.isEmpty();
	}
	
	/**
	 * Abandoned, cancelled and failed checkouts send zero shipping and tax and keep the cart and
	 * transaction id. A later attempt therefore reports under the same id.
	 */
	public static void cartWasAbandoned(){
		ArtisanPurchaseWorkflowManager.getInstance().cartCheckoutWithResult(CheckoutResult.Abandonded, 0, 0);
	}
	
	public static void cartCheckoutWasCancelled(){
		ArtisanPurchaseWorkflowManager.getInstance().cartCheckoutWithResult(CheckoutResult.Cancelled, 0, 0);
	}

	public static void cartCheckoutFailed(){
		ArtisanPurchaseWorkflowManager.getInstance().cartCheckoutWithResult(CheckoutResult.Failed, 0, 0);
	}

	public static void cartCheckoutSucceededWithShippingAndTax(Number shippingCost, Number taxPercentage){
		ArtisanPurchaseWorkflowManager.getInstance().cartCheckoutWithResult(CheckoutResult.Purchased, shippingCost, taxPercentage);
	}
	
	/**
	 * Only a Purchased result resets the workflow. It does so even when the cart was empty and
	 * nothing was reported.
	 */
	private void cartCheckoutWithResult(CheckoutResult result, Number shippingCost, Number taxPercentage){
		
		// it does not make sense to checkout from an empty cart
		if (!shoppingCart.isEmpty()){
			Checkout checkout = new Checkout(this.transactionId, shoppingCart, shippingCost, taxPercentage, result);
			
			// making sure the cart had something when it was checked out
			if (!checkout.getCart().isEmpty()){
			
				Set<AnalyticsVariable> variables = new HashSet<AnalyticsVariable>();

				AnalyticsVariable trxId = new AnalyticsVariable("transaction-id", 
						checkout.getTransactionId(), VariableScope.EVENT, VariableType.STRING,
						VariableSource.CUSTOM);
				variables.add(trxId);

				// Amounts are sent as the text from string concatenation and typed FLOAT. For
				// example, a double 12.5 becomes "12.5" and an Integer 5 becomes "5".
				AnalyticsVariable costVar = new AnalyticsVariable("total",
						""+checkout.getTotal(), VariableScope.EVENT,
						VariableType.FLOAT, VariableSource.CUSTOM);
				variables.add(costVar);
				
				costVar = new AnalyticsVariable("shipping",
						""+checkout.getShipping(), VariableScope.EVENT,
						VariableType.FLOAT, VariableSource.CUSTOM);
				variables.add(costVar);
				
				costVar = new AnalyticsVariable("tax",
						""+checkout.getTax(), VariableScope.EVENT,
						VariableType.FLOAT, VariableSource.CUSTOM);
				variables.add(costVar);
				
				costVar = new AnalyticsVariable("currency-code",
						checkout.getCurrency().getCurrencyCode(), VariableScope.EVENT,
						VariableType.STRING, VariableSource.CUSTOM);
				variables.add(costVar);

				String category = "MobilePayment";

				// create the transaction event
				AnalyticsEvent transaction = new AnalyticsEvent();
				transaction.setType("TRANSACTION");
				transaction.setCategory(category);
				// The result name, such as Purchased or Failed, travels with the event, so one
				// TRANSACTION event type covers all four outcomes.
				transaction.setAction(checkout.getResult().toString());
				transaction.setLabel(null);
				transaction.setControl(null);
				transaction.setControlEvent(null);
				// The timestamp is taken at checkout, not when items were added.
				transaction.setTimeStamp(System.currentTimeMillis());
				transaction.setAnalyticsVariables(new ArrayList<AnalyticsVariable>(variables));
				
				EventBus.post(new ArtisanEventOccured(transaction, true));
			}
			
			// next all of the items contained in the cart have to be updated
			for (Product productInTransaction : checkout.getProducts()) {
				String trxResult = checkout.getResult().toString();
				AnalyticsVariable trxId = new AnalyticsVariable("transaction-id", 
						checkout.getTransactionId(), VariableScope.EVENT, VariableType.STRING,
						VariableSource.CUSTOM);
				productInTransaction.sendCheckoutResult(trxResult, trxId);
			}
		}
		
		// if the transaction was completed successfully clear the cart and start tracking a new
		// transaction
		if (CheckoutResult.Purchased.equals(result)){
			this.initializePurchaseWorkflow();
		}
	}
}
