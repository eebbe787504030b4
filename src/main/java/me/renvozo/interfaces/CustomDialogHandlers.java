/*
 * Callback pair for a custom dialog's right and left actions.
 */
package me.renvozo.interfaces;

public interface CustomDialogHandlers {
	public void onCustomDiaRight(boolean result);
	public void onCustomDiaLeft(boolean result);
}
