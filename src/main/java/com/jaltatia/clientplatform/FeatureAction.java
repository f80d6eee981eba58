package com.jaltatia.clientplatform;

/**
 * Feature Action Type.
 */
public enum FeatureAction {
	/** Referred action is undefined/unmodified. */
	UNDEFINED(0),
	/** Activate the feature. */
	ON(1),
	/** Deactivate the feature. */
	OFF(2);

	/**
	 * Explicit code per action, 0-2, independent of the ordinal, so reordering constants keeps the
	 * codes.
	 */
	private final int mCommonCode;

	/**
	 * Default FeatureAction constructor.
	 * @param index common code of the action
	 */
	private FeatureAction(int index) {
		mCommonCode = index;
	}

	/**
	 * @return Common code.
	 */
	public int getCommonCode() {
		return mCommonCode;
	}
}
