package com.veltatia.coned.core.dialog;

/**
 * A dialog fragment that is identified by an id.
 */
public interface IDialogFragment {
	/**
	 * Id telling apart dialogs shown under the same tag.
	 */
	int getDialogId();
}
