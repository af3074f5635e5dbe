/*
 * Callback a caller implements to be told how many points were earned.
 */
package com.valvalix.mean;

public interface QuMiEarnPointsNotify
{
	public void earnedQuMiPoints(int points);
}
