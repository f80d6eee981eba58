package com.jaltatia.ScsCommander.ui.custom.dialpadview;

/**
 * Callback interface for class listening on dialpad button clicks.
 */
public interface OnDialPadButtonClickListener {

	/**
	 * A numberic button was clicked. <code>digitText</code> is typically
	 * "0".."9".
	 */
	public void onDialpadButtonClicked(String digitText);

	/**
	 * The back-space button was clicked.
	 */
	public void onDialpadBackspaceButtonClicked();

	/**
	 * The back-space button was long clicked.
	 */
	public void onDialpadBackspaceButtonLongClicked();

	/**
	 * The first function button was clicked. <code>functionButtonText</code>
	 * indicates which function.
	 */
	public boolean onDialpadFunctionButton1Clicked(String functionButtonText);

	/**
	 * The second function button was clicked. <code>functionButtonText</code>
	 * indicates which function.
	 */
	public boolean onDialpadFunctionButton2Clicked(String functionButtonText);
}
