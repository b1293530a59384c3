/*
 * Callback pair with no arguments, for a positive or a negative user answer.
 */
package com.torreza.smssecurity.interfaces;

public interface OnUserInput {
	void onPositiveInput();

	void onNegativeInput();
}
