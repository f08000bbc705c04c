/*
 * Shows an electric service problem form built from a server response handed over by the launching
 * screen: server messages, one selector row per shown option group, and a separate name and phone
 * container for the contact group. init draws the current response into the problem_type container
 * and stores it in the response field. Each server round trip ends by calling init again with the
 * newly parsed response. Radio and spinner changes, and reset when the response has a reset URL,
 * fetch an updated form through ReportOutageUpdateTask. Submit checks the phone, writes name and
 * phone into the contact inputs and sends the form through SelectElectricServiceProblemTypeTask,
 * which then opens the thank-you screen, redraws the form or shows an error dialog.
 */
package com.veltatia.coned.view.outage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.veltatia.coned.R;
import com.veltatia.coned.core.async.AsyncTaskResult;
import com.veltatia.coned.core.async.DialogSafeAsyncTask;
import com.veltatia.coned.core.client.HttpDataClient;
import com.veltatia.coned.core.client.IDataClient;
import com.veltatia.coned.core.exceptions.DataException;
import com.veltatia.coned.core.parser.IParser;
import com.veltatia.coned.core.parser.JsonParser;
import com.veltatia.coned.core.utils.ElectricServiceProblemUrlConstructor;
import com.veltatia.coned.core.utils.PhoneNumberValidator;
import com.veltatia.coned.model.ElectricServiceProblemAdditionalInfoResponse;
import com.veltatia.coned.model.ElectricServiceProblemAddressConfiramationResponse;
import com.veltatia.coned.model.ElectricServiceProblemParam;
import com.veltatia.coned.model.InputElement;
import com.veltatia.coned.model.InputGroup;
import com.veltatia.coned.model.Message;
import com.veltatia.coned.view.base.BaseDataReceivingActivity;
import com.veltatia.coned.view.components.GroupItem;
import com.veltatia.coned.view.components.MessageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles the reset and submit clicks itself; onRadioButtonClicked and onSpinnerItemSelected are
 * public entry points that start a form update from outside this class.
 */
public class ElectricServiceProblemSelectTypeActivity extends ElectricServiceProblemBaseActivity implements View.OnClickListener {

    private static final String EMPTY = "";
    /**
     * Phone text is read as 12 characters with separators at positions 3 and 7. The ranges below
     * are end-exclusive, so "212-555-0123" splits into "212", "555" and "0123".
     */
    private static final int PHONE_1_START_INDEX = 0;
    private static final int PHONE_1_END_INDEX = 3;
    private static final int PHONE_2_START_INDEX = 4;
    private static final int PHONE_2_END_INDEX = 7;
    private static final int PHONE_3_START_INDEX = 8;
    private static final int PHONE_3_END_INDEX = 12;
    /**
     * Any non-empty phone text shorter than this is rejected on submit, while empty text means no
     * phone was given.
     */
    private static final int PHONE_LENGTH = 12;

    private Button btnSubmit;
    private Button btnReset;
    private EditText name;
    private EditText phone;

    /**
     * Holds all dynamic rows: server messages first, then one GroupItem per shown option group.
     * Its children are dropped and rebuilt on every redraw.
     */
    private LinearLayout radioGroup;
    /**
     * Form state last passed to init. Reset clears values in place on this object, and submit
     * reads its post data and contact info.
     */
    private ElectricServiceProblemAddressConfiramationResponse response;
    /**
     * Set by init when an option group's first input is the contact name. No init call clears it,
     * so once true the contact container stays visible.
     */
    private boolean isContactNameInputPresent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.electric_service_problem_type_screen);

        // Expects the launching intent to carry the parsed response under the key "response";
        // getExtras returns null when no extras were put, and this line would then fail.
        response = (ElectricServiceProblemAddressConfiramationResponse) getIntent().getExtras().get("response");

        name = findViewById(R.id.name);
        phone = findViewById(R.id.phone);
        radioGroup = findViewById(R.id.problem_type);

        phone.addTextChangedListener(new PhoneNumberValidator());

        btnReset = findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(this);

        btnSubmit = findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);

        // The first draw passes false because the freshly inflated container is still empty.
        init(response, false);
    }

    /**
     * Redraws the form from a response. Callers pass true unless they have already emptied the
     * container, since otherwise the new rows would be appended after the old ones.
     */
    private void init(ElectricServiceProblemAddressConfiramationResponse response, boolean isCleanRadioGroup) {
        this.response = response;

        if (isCleanRadioGroup) {
            radioGroup.removeAllViews();
        }

        if (response.getMessagesList() != null) {
            for (Message message : response.getMessagesList()) {
                MessageItem group = (MessageItem) getLayoutInflater().inflate(R.layout.message, radioGroup, false);

                group.setMessage(message, false);

                radioGroup.addView(group);
            }
        }

        // Must run before the loop below, so that the contact group is among the options being
        // walked and can set the contact flag.
        addContactSection();

        //if groups are not null and not empty -> add radio groups 
        if (response.getOptions() != null) {
            for (InputGroup inputGroup : response.getOptions()) {
                // Skipping empty groups here also guards the get(0) lookup further down.
                if (inputGroup.getInputSet() == null || inputGroup.getInputSet().isEmpty()) {
                    continue;
                }

                if (!inputGroup.isVisible()) {
                    continue;
                }

                // The contact name group is shown in the separate contact info container
                if (ElectricServiceProblemParam.CONTACTNAME.getName().equals(inputGroup.getInputSet().get(0).getName())) {
                    isContactNameInputPresent = true;
                    continue;
                }

                // The row is inflated without attaching it and then added, so it takes its layout
                // params from radioGroup.
                GroupItem group = (GroupItem) getLayoutInflater().inflate(R.layout.electric_service_problem_group, radioGroup,
                        false);
                group.setIsSelectorOpensFirstTime(true);
                group.setContextActivity(this);
                group.setInputGroup(inputGroup);

                radioGroup.addView(group);

            }
        }

        // A response without options shows only its messages. init never makes these buttons
        // visible again.
        if (response.getOptions() == null) {
            btnReset.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.GONE);
        }

        findViewById(R.id.contact_info_container).setVisibility(isContactNameInputPresent ? View.VISIBLE : View.GONE);
    }

    /**
     * Appends the first contact info group, marked visible, to the options so that init meets it
     * and shows the contact container. Returns early when there are no options, and expects
     * getContactInfo to be non-empty.
     */
    private void addContactSection() {
        List<InputGroup> options = response.getOptions();
        if (options == null) {
            return;
        }

        InputGroup contact = response.getContactInfo().get(0);
        contact.setIsVisible(true);

        // A reset without a reset URL runs init again on the same options, which hold it already.
        if (!options.contains(contact)) {
            options.add(contact);
        }

        response.setOptions(options);
    }

    /**
     * Managed dialog factory behind showDialog; the framework builds each id once and reuses it.
     * Ids other than the phone warning, including the error dialog shown after a failed submit, go
     * to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case R.id.incorrect_phone_number_dialog:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.enter_a_correct_phone_number_dialog);
            builder.setTitle(R.string.warning_label);
            builder.setCancelable(true);

            builder.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog = builder.create();
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_reset:
            name.setText(EMPTY);
            phone.setText(EMPTY);

            // The views are removed here, so the init call at the end of this case can pass false.
            radioGroup.removeAllViews();
            for (InputGroup inputGroup : response.getOptions()) {
                // A group without an input set has nothing to clear, as init skips it.
                if (inputGroup.getInputSet() == null) {
                    continue;
                }
                for (InputElement inputElement : inputGroup.getInputSet()) {
                    // Radio elements keep their value and only lose their checked state, while
                    // every other input also has its entered value cleared.
                    if (inputElement.getInputType() != InputElement.InputType.RADIO_BUTTON) {
                        inputElement.setValue(null);
                    }
                    inputElement.setChecked(false);
                }
            }

            String resetUrl = response.getResetBtn();
            // With a reset URL the server is asked for a fresh form as well. That task later
            // redraws with isCleanRadioGroup true, which replaces what the init call below draws
            // from the locally cleared response.
            if (!TextUtils.isEmpty(resetUrl)) {
                ReportOutageUpdateTask asyncTask = new ReportOutageUpdateTask(R.id.progress_dialog, this);
                asyncTask.execute(response.getResetBtn());
            }

            init(response, false);

            break;

        case R.id.btn_submit:
            // Validate contact phone

            String phoneNumber = phone.getText().toString();

            int phoneLength = phoneNumber.length();

            // Lengths 1 to 11 show the warning and stop. Length 0 means no phone and passes, and
            // 12 or more passes with only the first 12 characters read below.
            if (phoneLength < PHONE_LENGTH && phoneLength > 0) {
                showDialog(R.id.incorrect_phone_number_dialog);
                break;
            }
            // Indexes the contact inputs by name so the entered values can be written into them; a
            // later element with a duplicate name replaces an earlier one. The lookups below
            // expect elements for the contact name and all three phone parts.
            HashMap<String, InputElement> options = new HashMap<String, InputElement>();

            for (InputGroup group : response.getContactInfo()) {
                for (InputElement element : group.getInputSet()) {

                    options.put(element.getName(), element);
                }
            }

            //update contacts element
            String contactName = name.getText().toString();
            // An empty name leaves any existing contact name value as it is; an empty phone does
            // the same for the three phone parts.
            if (contactName.length() > 0) {
                options.get(ElectricServiceProblemParam.CONTACTNAME.getName()).setValue(contactName);
            }

            if (phoneLength > 0) {
                options.get(ElectricServiceProblemParam.PHONE1.getName()).setValue(
                        phoneNumber.substring(PHONE_1_START_INDEX, PHONE_1_END_INDEX));
                options.get(ElectricServiceProblemParam.PHONE2.getName()).setValue(
                        phoneNumber.substring(PHONE_2_START_INDEX, PHONE_2_END_INDEX));
                options.get(ElectricServiceProblemParam.PHONE3.getName()).setValue(
                        phoneNumber.substring(PHONE_3_START_INDEX, PHONE_3_END_INDEX));
            }

            // The submit URL is built from the post data and the contact inputs just updated.
            String url = ElectricServiceProblemUrlConstructor.createUrl(response.getPostData(), response.getContactInfo());

            asyncTask = new SelectElectricServiceProblemTypeTask(R.id.progress_dialog, this);
            asyncTask.execute(url);

            break;
        }
    }

    /**
     * Submits the form and chooses the next screen from the reply. Being static, it holds no
     * implicit activity reference and reaches the activity through the base task's activity field,
     * which may be null.
     */
    private static class SelectElectricServiceProblemTypeTask extends
            DialogSafeAsyncTask<String, Void, ElectricServiceProblemAddressConfiramationResponse> {

        private String url;
        /**
         * Set on the worker thread only when the reply has no options, then read in onPostExecute.
         */
        private ElectricServiceProblemAdditionalInfoResponse additionalInfoResponse;

        public SelectElectricServiceProblemTypeTask(int dialogId, ElectricServiceProblemSelectTypeActivity reportOutageActivity) {
            super(dialogId, reportOutageActivity);

        }

        @Override
        protected AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse> doInBackground(String... params) {
            // Exactly one URL is required; any other argument count throws instead of producing an
            // error result.
            if (params != null && params.length == 1) {
                url = params[0];
            } else {
                throw new IllegalArgumentException("Incorrect usage of task: URL must be provided.");
            }

            AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse> result;

            try {
                IDataClient dataClient = new HttpDataClient();
                IParser parser = new JsonParser();

                // The fetch and the parse run on the worker thread, and a DataException from
                // either is wrapped as an error result for onPostExecute.
                String response = dataClient.getData(url);
                ElectricServiceProblemAddressConfiramationResponse initializationResponse = parser.getResponseEntity(response,
                        ElectricServiceProblemAddressConfiramationResponse.class);

                // A reply without options is parsed a second time from the same body as an
                // additional-info response, which is what can lead to the thank-you screen.
                if (initializationResponse.getOptions() == null) {
                    additionalInfoResponse = parser.getResponseEntity(response, ElectricServiceProblemAdditionalInfoResponse.class);

                }

                result = new AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse>(initializationResponse);
            } catch (DataException e) {
                result = new AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse>(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse> result) {
            ElectricServiceProblemSelectTypeActivity activity = (ElectricServiceProblemSelectTypeActivity) this.activity;
            if (activity != null) {
                DataException error = (DataException) result.getError();
                if (error == null) {
                    ElectricServiceProblemAddressConfiramationResponse response = result.getResult();

                    // A valid additional-info reply opens the thank-you screen. Otherwise a form
                    // reply is redrawn only when it has no error and there is no additional-info
                    // reply. An errored form reply or an errored additional-info reply reaches the
                    // error dialog.
                    if (additionalInfoResponse != null && !additionalInfoResponse.hasError()) {
                        Intent intent = new Intent(activity, ElectricServiceProblemThankYouActivity.class);
                        intent.putExtra("response", additionalInfoResponse);
                        activity.startActivity(intent);
                    } else if (!response.hasError()
                            && (additionalInfoResponse == null || !additionalInfoResponse.hasError())) {

                        // The container is emptied here, so init is called with false.
                        activity.radioGroup.removeAllViews();
                        activity.init(response, false);
                    }

                    else {
                        activity.baseReportOutageResponse = response;

                        activity.showDialog(R.id.report_outage_error_dialog);
                    }
                } else {
                    // Fetch and parse failures are handed to the base activity's shared handler.
                    activity.handleDataException(error);
                }
            }

            // Runs whether or not the activity was still attached.
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches an updated form and redraws it in place. The constructor accepts any
     * BaseDataReceivingActivity, but onPostExecute casts to this activity, so the task must be
     * started from here.
     */
    public static class ReportOutageUpdateTask extends
            DialogSafeAsyncTask<String, Void, ElectricServiceProblemAddressConfiramationResponse> {

        private String url;
        private String response;

        public ReportOutageUpdateTask(int dialogId, BaseDataReceivingActivity activity) {
            super(dialogId, activity);
        }

        @Override
        protected AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse> doInBackground(String... params) {
            // As in the submit task, a missing URL or more than one URL throws.
            if (params != null && params.length == 1) {
                url = params[0];
            } else {
                throw new IllegalArgumentException("Incorrect usage of task: URL must be provided.");
            }

            AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse> result;

            try {
                IDataClient dataClient = new HttpDataClient();
                IParser parser = new JsonParser();

                response = dataClient.getData(url);
                ElectricServiceProblemAddressConfiramationResponse initializationResponse = parser.getResponseEntity(response,
                        ElectricServiceProblemAddressConfiramationResponse.class);

                result = new AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse>(initializationResponse);

            } catch (DataException e) {
                result = new AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse>(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse> result) {
            BaseDataReceivingActivity activity = (BaseDataReceivingActivity) this.activity;
            if (activity != null) {
                DataException error = (DataException) result.getError();
                if (error == null) {
                    ElectricServiceProblemAddressConfiramationResponse response = result.getResult();

                    ((ElectricServiceProblemSelectTypeActivity) activity).init(response, true);
                } else {
                    activity.handleDataException(error);
                }
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Builds the update URL by appending "&key=value" to the group's onclick URL, with key and
     * value as given; onclick "a?x=1", key "type" and value "2" give "a?x=1&type=2". Nothing is
     * sent when the group is null or has no onclick URL.
     */
    public void onRadioButtonClicked(InputGroup group, String key, String value) {
        ReportOutageUpdateTask asyncTask = new ReportOutageUpdateTask(R.id.progress_dialog, this);

        if (group != null && !TextUtils.isEmpty(group.getOnclick())) {

            StringBuilder url = new StringBuilder(group.getOnclick());
            url.append("&").append(key).append("=").append(value);

            asyncTask.execute(url.toString());
        }
    }

    /**
     * Sends a spinner change through the same URL builder that submit uses, given the group's
     * onclick URL and a one-item list holding only that group.
     */
    public void onSpinnerItemSelected(InputGroup group) {
        ReportOutageUpdateTask asyncTask = new ReportOutageUpdateTask(R.id.progress_dialog, this);

        List<InputGroup> groups = new ArrayList<InputGroup>();
        groups.add(group);
        String url = ElectricServiceProblemUrlConstructor.createUrl(group.getOnclick(), groups);

        asyncTask.execute(url);
    }
}
