/*
 * Base dialog fragment that reads an integer id from its arguments, with static helpers that show
 * or dismiss dialogs under a FragmentManager tag. showDialogWithTag first dismisses whatever
 * dialog holds the tag, so these helpers keep at most one dialog per tag.
 */
package com.veltatia.coned.core.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class BaseDialogFragment extends DialogFragment implements IDialogFragment {
	public static final String DEFAULT_DIALOG_TAG = "dialog";

	protected static final String DIALOG_ID_KEY = "dialog_id";
	private int dialogId;

	public static void showDialog(FragmentManager fm, BaseDialogFragment dialog) {
		showDialogWithTag(fm, dialog, DEFAULT_DIALOG_TAG);
	}

	public static void showDialogWithTag(FragmentManager fm, BaseDialogFragment dialog, String tag) {
		dismissDialogWithTag(fm, tag);
		dialog.show(fm, tag);
	}

	public static void dismissDialogWithTag(FragmentManager fm, String tag) {
		// The cast throws ClassCastException if the tag belongs to a fragment that is not a
		// BaseDialogFragment.
		BaseDialogFragment existingDialog = (BaseDialogFragment) fm.findFragmentByTag(tag);
		if (existingDialog != null) {
			existingDialog.dismiss();
		}
	}

	public static void dismissDialog(FragmentManager fm) {
		dismissDialogWithTag(fm, DEFAULT_DIALOG_TAG);
	}

	public static void dismissDialogByTagAndId(FragmentManager fm, String tag, int id) {
		BaseDialogFragment existingDialog = (BaseDialogFragment) fm.findFragmentByTag(tag);
		// Only a matching id is dismissed, so a newer dialog under the same tag with a different
		// id stays open.
		if (existingDialog != null && existingDialog.getDialogId() == id) {
			existingDialog.dismiss();
		}
	}

	public static void addIdToArgs(int id, Bundle args) {
		args.putInt(DIALOG_ID_KEY, id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must be set before creation. If the id key is absent, getInt yields 0.
		dialogId = getArguments().getInt(DIALOG_ID_KEY);
	}

	public int getDialogId() {
		return dialogId;
	}

}
