/*
 * Shows an upgrade prompt built from a VersionControlItem kept in the fragment arguments and
 * reports the user's button choice to a listener. newInstance puts the item in the argument
 * bundle, onCreate reads it back, and onCreateDialog builds an AlertDialog from its message. The
 * listener is picked in onAttach, from the target fragment first and the hosting activity second,
 * and cleared in onDetach, so button clicks reach it only while the fragment is attached.
 */
package com.veltatia.coned.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.veltatia.app_upgrade_lib.VersionControlItem;
import com.veltatia.coned.R;

public class VersionControlDialogFragment extends DialogFragment {
	private static final String VERSION_CONTROL_ITEM_KEY = "version_control_item";
	private OnVersionControlDialogListener listener;

	VersionControlItem versionControlItem;

	public interface OnVersionControlDialogListener {
		public void onVersionControlPositiveButton(VersionControlDialogFragment dialog);

		public void onVersionControlNegativeButton(VersionControlDialogFragment dialog);
	}

	/**
	 * The item goes into the arguments rather than a field, so it is still there when the
	 * framework re-creates the fragment from its arguments.
	 */
	public static VersionControlDialogFragment newInstance(VersionControlItem versionControlItem) {
		VersionControlDialogFragment dialog = new VersionControlDialogFragment();

		Bundle args = new Bundle();
		args.putParcelable(VERSION_CONTROL_ITEM_KEY, versionControlItem);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A target fragment that implements the listener wins over the activity; if neither
		// implements it, attaching fails with ClassCastException.
		Fragment target = getTargetFragment();
		if (target instanceof OnVersionControlDialogListener) {
			this.listener = (OnVersionControlDialogListener) target;
		}
		else if (activity instanceof OnVersionControlDialogListener) {
			this.listener = (OnVersionControlDialogListener) activity;
		}
		else {
			throw new ClassCastException(activity.toString() + " or target fragment must implement "
					+ OnVersionControlDialogListener.class.getSimpleName());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		versionControlItem = getVersionControlItem();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(versionControlItem.getMessage());

		builder.setPositiveButton(getString(R.string.btn_upgrade), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				callOnVersionControlPositiveButton();
			}
		});

		// Only optional upgrades get a cancel button; when the upgrade is forced the dialog offers
		// the upgrade button alone.
		if (!versionControlItem.isForceToUpgrade()) {
			builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					callOnVersionControlNegativeButton();
				}
			});
		}

		return builder.create();
	}

	private void callOnVersionControlPositiveButton() {
		if (this.listener != null) {
			this.listener.onVersionControlPositiveButton(this);
		}
	}

	private void callOnVersionControlNegativeButton() {
		if (this.listener != null) {
			this.listener.onVersionControlNegativeButton(this);
		}
	}

	public VersionControlItem getVersionControlItem() {
		return (VersionControlItem) getArguments().getParcelable(VERSION_CONTROL_ITEM_KEY);
	}
}
