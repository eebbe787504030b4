/*
 * Callback for a rating result, with its list position and rating.
 */
package me.renvozo.interfaces;

public interface RatingPostListener {
	public void onRatingPostExecute(String result, String message, int listPosition, String rating);
}
