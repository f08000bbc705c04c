/*
 * Shows a dialog that lists the accounts from a serialized Login whose next-step web-service URL
 * is non-empty, and reports the tapped account to a listener. newInstance stores the Login in the
 * fragment arguments. onAttach resolves the listener from the target fragment, or else from the
 * host activity. onCreateDialog filters the accounts and binds them to a ListView through the
 * inner AccountsAdapter, which renders each account as one styled block of three labelled fields.
 * The click handler passes on the same filtered list the adapter was built from, so the reported
 * position indexes into it directly.
 */
package com.veltatia.coned.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veltatia.coned.R;
import com.veltatia.coned.core.dialog.BaseDialogFragment;
import com.veltatia.coned.model.Account;
import com.veltatia.coned.model.Login;

import java.util.ArrayList;
import java.util.List;

public class AccountsDialog extends BaseDialogFragment {

    /**
     * Bundle key under which newInstance stores the Login and onCreateDialog reads it back.
     */
    private static final String ACCOUNTS = "accounts";

    /**
     * Receives the chosen account; it is assigned in onAttach, which runs before onCreateDialog
     * builds the list, so it is set before any row can be tapped.
     */
    protected AccountsDialogListener listener;

    /**
     * The Login is stored with putSerializable, so its class must implement Serializable; the
     * arguments survive the fragment being recreated by the framework.
     */
    public static AccountsDialog newInstance(int id, Login accounts) {
        AccountsDialog fragment = new AccountsDialog();

        Bundle args = new Bundle();
        args.putSerializable(ACCOUNTS, accounts);
        addIdToArgs(id, args);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment is checked first, so a fragment that launched the dialog with
        // setTargetFragment gets the callback even when its activity also implements the
        // interface; if neither implements it, attaching fails with ClassCastException.
        Fragment target = getTargetFragment();
        if (target instanceof AccountsDialogListener) {
            listener = (AccountsDialogListener) target;
        } else if (activity instanceof AccountsDialogListener) {
            listener = (AccountsDialogListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " or target fragment must implement " + AccountsDialogListener.class.getSimpleName());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing Login gives null here, which the filter below turns into an empty list and an
        // empty dialog.
        final Login loginResponse = (Login) getArguments().getSerializable(ACCOUNTS);

        final Dialog dialog = new Dialog(getContext(), R.style.ActionsDialogTheme);
        dialog.setContentView(R.layout.accounts_dialog);
        ListView itemsList = dialog.findViewById(R.id.items_list);

        // Add only active accounts.
        // Active means having WS_URL.
        final List<Account> accounts = new ArrayList<>();
        if (loginResponse != null) {
            for (Account account : loginResponse.getAccounts()) {
                // Both a null and an empty URL exclude the account; e.g. of three accounts whose
                // URLs are null, empty and set, only the third is listed, and it appears at
                // position 0.
                if (account.getNextStepWsUrl() != null && account.getNextStepWsUrl().length() != 0) {
                    accounts.add(account);
                }
            }
        }

        // The array is built from the filtered list in the same order, so an adapter position is
        // also an index into accounts.
        itemsList.setAdapter(new AccountsAdapter(getActivity(), accounts.toArray(new Account[0])));
        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the listener is called; position indexes the
                // filtered list, not the Login's full account list.
                dismiss();
                listener.onItemAccountChoosen(AccountsDialog.this, accounts, position);
            }
        });

        return dialog;
    }

    public interface AccountsDialogListener {
        void onItemAccountChoosen(BaseDialogFragment dialog, List<Account> accountsList, int position);
    }

    /**
     * Non-static inner class so it can call the enclosing fragment's getString and getActivity;
     * each row is the layout's root view cast to TextView and filled with one SpannableString.
     */
    public class AccountsAdapter extends ArrayAdapter<Account> {
        private static final String NEW_LINE = "\n";

        protected LayoutInflater layoutInflater;

        /**
         * The inflater comes from the passed context and is used only for rows that have no
         * recycled view.
         */
        public AccountsAdapter(Context context, Account[] params) {
            super(context, R.layout.accounts_spinner_drop_down, params);
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only its text is replaced below.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.accounts_spinner_drop_down, null);
            }

            final Account account = getItem(position);

            // Number and name already end in a newline and the template adds another after each,
            // which leaves a blank line between sections; the address has no trailing newline, so
            // the text ends with it.
            final String accountNumber = account.getNumber() + NEW_LINE;
            final String accountNumberLabel = getString(R.string.account_number_label);

            final String accountCustomerName = account.getName() + NEW_LINE;
            final String accountCustomerNameLabel = getString(R.string.customer_name_label);

            final String accountCustomerAddress = account.getAddress();
            final String accountCustomerAddressLabel = getString(R.string.service_address_label);

            SpannableString text = new SpannableString(
                    accountNumberLabel + NEW_LINE +
                            accountNumber + NEW_LINE +
                            accountCustomerNameLabel + NEW_LINE +
                            accountCustomerName + NEW_LINE +
                            accountCustomerAddressLabel + NEW_LINE +
                            accountCustomerAddress);

            // Span offsets are these lengths plus the separator newlines passed so far, which is
            // what the +1 to +5 constants add. Example: a label of length 14 and number "123"
            // (length 4 with its newline) give bold [0,14), plain [15,19) covering "123\n", then
            // bold starting at 19 on the blank line before the name label.
            int accountNumberLabelLength = accountNumberLabel.length();
            int accountNumberLength = accountNumber.length();
            int accountCustomerNameLabelLength = accountCustomerNameLabel.length();
            int accountCustomerNameLength = accountCustomerName.length();
            int accountCustomerAddressLabelLength = accountCustomerAddressLabel.length();

            // Labels get the bold style and values the plain one.
            text.setSpan(
                    new TextAppearanceSpan(AccountsDialog.this.getActivity().getApplicationContext(), R.style.CommonTextBold),
                    0,
                    accountNumberLabelLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            text.setSpan(
                    new TextAppearanceSpan(AccountsDialog.this.getActivity().getApplicationContext(), R.style.CommonText),
                    accountNumberLabelLength + 1,
                    accountNumberLabelLength + accountNumberLength + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            text.setSpan(
                    new TextAppearanceSpan(AccountsDialog.this.getActivity().getApplicationContext(), R.style.CommonTextBold),
                    accountNumberLabelLength + accountNumberLength + 1,
                    accountNumberLabelLength + accountNumberLength + accountCustomerNameLabelLength + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            text.setSpan(
                    new TextAppearanceSpan(AccountsDialog.this.getActivity().getApplicationContext(), R.style.CommonText),
                    accountNumberLabelLength + accountNumberLength + accountCustomerNameLabelLength + 2,
                    accountNumberLabelLength + accountNumberLength + accountCustomerNameLabelLength + accountCustomerNameLength + 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            text.setSpan(
                    new TextAppearanceSpan(AccountsDialog.this.getActivity().getApplicationContext(), R.style.CommonTextBold),
                    accountNumberLabelLength + accountNumberLength + accountCustomerNameLabelLength + accountCustomerNameLength + 3,
                    accountNumberLabelLength + accountNumberLength + accountCustomerNameLabelLength + accountCustomerNameLength + accountCustomerAddressLabelLength + 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // This last span ends exactly at the full text length, because the address is the
            // final piece and has no newline after it.
            text.setSpan(
                    new TextAppearanceSpan(AccountsDialog.this.getActivity().getApplicationContext(), R.style.CommonText),
                    accountNumberLabelLength + accountNumberLength + accountCustomerNameLabelLength + accountCustomerNameLength + accountCustomerAddressLabelLength + 4,
                    accountNumberLabelLength + accountNumberLength + accountCustomerNameLabelLength + accountCustomerNameLength + accountCustomerAddressLabelLength + accountCustomerAddress.length() + 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            ((TextView) convertView).setText(text, TextView.BufferType.SPANNABLE);
            return convertView;
        }
    }
}
