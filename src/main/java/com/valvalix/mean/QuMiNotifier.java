/*
 * Callback for a points query, giving the currency name and total, or an error text.
 */
package com.valvalix.mean;

public interface QuMiNotifier
{
	public void getUpdatePoints(String currencyName, int pointTotal);
	public void getUpdatePointsFailed(String error);
}
