/*
 * Builds an alert dialog whose title, message, button labels and cancellable flag travel in the
 * fragment's arguments Bundle, so they are rebuilt from the same Bundle whenever the dialog is
 * recreated. newInstance fills the Bundle and onCreateDialog reads it back. onAttach picks the
 * object that receives every button click, cancel and dismiss event. Each click callback also gets
 * that Bundle, so values the caller put into it come back with the event.
 */
package com.veltatia.coned.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

public class AlertDialogFragment extends BaseDialogFragment {

	/**
	 * Keys in the arguments Bundle. The title and button keys are written only for non-empty text,
	 * and a missing key leaves that part out of the dialog.
	 */
	protected static final String TITLE_KEY = "title";
	protected static final String MESSAGE_KEY = "message";
	protected static final String POSITIVE_BTN_KEY = "positive_btn";
	protected static final String NEGATIVE_BTN_KEY = "negative_btn";
	protected static final String NEUTRAL_BTN_KEY = "neutral_btn";
	protected static final String CANCELLABLE_KEY = "cancellable";

	/**
	 * Set only in onAttach and called without a null check, so events can only be delivered once
	 * the fragment is attached.
	 */
	protected AlertDialogListener listener;

	public interface AlertDialogListener {
		void onPositiveBtnClicked(BaseDialogFragment dialogFragment, Bundle dialogBundleArgs);

		void onNegativeBtnClicked(BaseDialogFragment dialogFragment, Bundle dialogBundleArgs);

		void onNeutralBtnClicked(BaseDialogFragment dialogFragment, Bundle dialogBundleArgs);

		void onDialogCanceled(BaseDialogFragment baseDialogFragment);

		void onDialogDismissed(BaseDialogFragment baseDialogFragment);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The target fragment takes priority: if both it and the activity implement the interface,
		// only the target receives events.
		Fragment target = this.getTargetFragment();
		if (target instanceof AlertDialogListener) {
			listener = (AlertDialogListener) target;
		}
		else if (activity instanceof AlertDialogListener) {
			listener = (AlertDialogListener) activity;
		}
		else {
			// Showing this dialog therefore requires the target fragment or the host activity to
			// implement the listener.
			throw new ClassCastException(activity.toString() + " or target fragment must implement " + AlertDialogListener.class.getSimpleName());
		}
	}

	/**
	 * A caller-supplied Bundle is written into directly. An empty label skips its put, so a key
	 * such as "title" the caller already stored stays and is shown as the title.
	 */
	public static AlertDialogFragment newInstance(int id, String title, String message, String positiveBtn, String negativeBtn, String neutralBtn, boolean isCancellable, Bundle args) {
		if (args == null) {
			args = new Bundle();
		}
		AlertDialogFragment dialog = new AlertDialogFragment();
		addIdToArgs(id, args);
		// The message is stored even when null or empty, unlike the title and the buttons.
		args.putString(MESSAGE_KEY, message);

		if (!TextUtils.isEmpty(title)) {
			args.putString(TITLE_KEY, title);
		}

		if (!TextUtils.isEmpty(positiveBtn)) {
			args.putString(POSITIVE_BTN_KEY, positiveBtn);
		}

		if (!TextUtils.isEmpty(negativeBtn)) {
			args.putString(NEGATIVE_BTN_KEY, negativeBtn);
		}

		if (!TextUtils.isEmpty(neutralBtn)) {
			args.putString(NEUTRAL_BTN_KEY, neutralBtn);
		}

		args.putBoolean(CANCELLABLE_KEY, isCancellable);

		dialog.setArguments(args);
		return dialog;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Captured as final so every click listener passes this same Bundle, with the id and
		// caller extras, to the listener.
		final Bundle args = getArguments();
		String title = null;
		String message = null;
		String positiveBtn = null;
		String negativeBtn = null;
		String neutralBtn = null;
		// With no arguments the dialog is not cancellable, its message is null and it has no
		// buttons.
		boolean isCancellable = false;

		if (args != null) {
			title = args.getString(TITLE_KEY);
			message = args.getString(MESSAGE_KEY);
			positiveBtn = args.getString(POSITIVE_BTN_KEY);
			negativeBtn = args.getString(NEGATIVE_BTN_KEY);
			neutralBtn = args.getString(NEUTRAL_BTN_KEY);
			isCancellable = args.getBoolean(CANCELLABLE_KEY);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}

		builder.setMessage(message);
		// Set on the fragment rather than the builder, because DialogFragment applies its own
		// cancelable flag to the dialog it shows.
		setCancelable(isCancellable);

		if (!TextUtils.isEmpty(positiveBtn)) {
			builder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					listener.onPositiveBtnClicked(AlertDialogFragment.this, args);
				}
			});
		}

		if (!TextUtils.isEmpty(negativeBtn)) {
			builder.setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					listener.onNegativeBtnClicked(AlertDialogFragment.this, args);
					// Of the three buttons, only the negative one calls dismiss() on the fragment
					// explicitly.
					dismiss();
				}
			});
		}

		if (!TextUtils.isEmpty(neutralBtn)) {
			builder.setNeutralButton(neutralBtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					listener.onNeutralBtnClicked(AlertDialogFragment.this, args);
				}

			});
		}

		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The listener is told before the superclass handles the cancel.
		listener.onDialogCanceled(this);

		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Android's Dialog.cancel() ends in a dismiss, so a cancel is normally followed by this
		// callback as well.
		listener.onDialogDismissed(this);

		super.onDismiss(dialog);
	}
}
