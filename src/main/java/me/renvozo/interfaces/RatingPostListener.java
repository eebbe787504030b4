package me.renvozo.interfaces;

public interface RatingPostListener {
	public void onRatingPostExecute(String result, String error, int rating, String reviewMessage);
}
