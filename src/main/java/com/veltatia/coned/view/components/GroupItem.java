/*
 * Builds the input widgets for one form group and keeps the group's model elements in step with
 * what the user types or selects. The view must be inflated from a layout so that onFinishInflate
 * can fetch the inflater and the title and input_set children. Only then can setInputGroup be
 * called; it walks the group's elements and adds an EditText, a Spinner or rows of radio buttons
 * to input_set. Each widget's listener writes back into its InputElement, and spinner and radio
 * selections are forwarded to the hosting activity when it is the service-problem type screen. The
 * radio row container and the button list are fields, so they persist across calls.
 */
package com.veltatia.coned.view.components;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltatia.coned.R;
import com.veltatia.coned.core.utils.PhoneNumberValidator;
import com.veltatia.coned.model.ElectricServiceProblemParam;
import com.veltatia.coned.model.InputElement;
import com.veltatia.coned.model.InputGroup;
import com.veltatia.coned.model.Option;
import com.veltatia.coned.view.outage.ElectricServiceProblemSelectTypeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class GroupItem extends LinearLayout {

	/**
	 * Row currently being filled with radio buttons; it is null between rows and is not reset
	 * between setInputGroup calls.
	 */
	private LinearLayout currentContainer;
	/**
	 * Buttons per row for the current radio element: 2 when the element is LIGHTCHK, otherwise 1.
	 */
	private int radioButtonsCountInLine;
	
	private static final int CAPTCHA_LENGTH = 6;

	public static final int MAX_LENGTH_ACCOUNT = 15;
	public static final int MAX_LENGTH_ADDRESS_NUMBER = 10;
	public static final int MAX_LENGTH_ADDRESS_STREET = 40;
	/**
	 * Character ranges within the PHONE1 text; indexes 3 and 7 fall between the ranges and are not
	 * copied into any part.
	 */
	private static final int PHONE_1_START_INDEX = 0;
	private static final int PHONE_1_END_INDEX = 3;
	private static final int PHONE_2_START_INDEX = 4;
	private static final int PHONE_2_END_INDEX = 7;
	private static final int PHONE_3_START_INDEX = 8;
	private static final int PHONE_3_END_INDEX = 12;
	private static final String LOCATION_TITLE = "Please enter the location:";
	/**
	 * True while the next spinner selection event is the one caused by the initial setSelection;
	 * that event is not forwarded to the activity.
	 */
	private boolean isSelectorOpensFirstTime;
	
	/**
	 * Shows each Option's content text, using spinner_style for the closed spinner and
	 * spinner_item for the open list; each reuses convertView when one is given.
	 */
	public class StatesAdapter extends ArrayAdapter<Option> {
        private final LayoutInflater layoutInflater;
        
        public StatesAdapter(Context context, List<Option> spinnerItems) {
            super(context, R.layout.spinner_style, spinnerItems);
            layoutInflater = LayoutInflater.from(getContext());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) (convertView == null ? layoutInflater.inflate(R.layout.spinner_style, null) : convertView);
            v.setText(getItem(position).getContent());
            return v;
        }
        
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) (convertView == null ? layoutInflater.inflate(R.layout.spinner_item, null) : convertView);
            v.setText(getItem(position).getContent());
            return v;
        }
    }

	/**
	 * Every radio button this view has built, across all groups; used to uncheck all but the one
	 * just checked.
	 */
	private List<RadioButton> radioButtons = new ArrayList<RadioButton>();
	private int checkedBtnId;
	private static final int RADIOBUTTONS_COUNT_IN_LINE_LIGHTCHK1 = 1;
	private static final int RADIOBUTTONS_COUNT_IN_LINE = 2;

	private LayoutInflater inflater;

	private TextView title;
	private LinearLayout inputSet;
	private Activity activity;

	public void setIsSelectorOpensFirstTime(boolean isSelectorOpensFirstTime) {
		this.isSelectorOpensFirstTime = isSelectorOpensFirstTime;
	}

	public void setContextActivity(Activity activity){
		this.activity = activity;
	}

	public GroupItem(Context context) {
		super(context);
	}

	public GroupItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInputGroup(final InputGroup item) {
		final String label = item.getLabel();
		final String title = item.getTitle();
		// An HTML label takes priority over the plain title; with neither, the header is hidden.
		if (label != null && label.length() > 0) {
			this.title.setText(Html.fromHtml(label));
			this.title.setVisibility(VISIBLE);
		} else if (title != null && title.length() > 0) {
			this.title.setText(title);
			this.title.setVisibility(VISIBLE);
		} else {
			this.title.setVisibility(GONE);
		}

		final List<InputElement> inputSetElements = item.getInputSet();
		for (ListIterator<InputElement> iterator = inputSetElements.listIterator(); iterator.hasNext();) {
			final InputElement element = iterator.next();
			View view;
			switch (element.getInputType()) {
				case EDIT_TEXT: {
					inputSet.setOrientation(HORIZONTAL);
					view = inflater.inflate(R.layout.electric_service_edit_text, inputSet, false);
					EditText editText = (EditText) view;
					
					// setFilters replaces the whole filter list, so the last matching call wins:
					// house number keeps 10 characters, street name ends with 40, account number
					// has 15, and captcha has 6 plus upper-casing.
					if(element.getName().equals(ElectricServiceProblemParam.HOUSE_NUMBER.getName()) || element.getName().equals(ElectricServiceProblemParam.STREET_NAME.getName())){
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						view.setLayoutParams(lp);
						editText.setHint(element.getLabel());
						editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LENGTH_ADDRESS_NUMBER) });
					}
					
					if(element.getName().equals(ElectricServiceProblemParam.STREET_NAME.getName())){
						editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LENGTH_ADDRESS_STREET) });
					}
					
					editText.setSingleLine();

					if (!TextUtils.isEmpty(element.getValue())) {
						// The stored value is set before any watcher is attached, so filling it in
						// does not feed back into the model or the phone splitter.
						editText.setText(element.getValue());
					}

					if(element.getName().equals(ElectricServiceProblemParam.ACCTNUM.getName())){
						editText.setInputType(InputType.TYPE_CLASS_NUMBER);
						editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LENGTH_ACCOUNT) });
					}

					if(element.getName().equals(ElectricServiceProblemParam.PHONE1.getName())){
						editText.setInputType(InputType.TYPE_CLASS_PHONE);
					}
					
					if (element.getName().equals(ElectricServiceProblemParam.PHONE1.getName())) {
						editText.addTextChangedListener(new PhoneNumberValidator());
					} else if (element.getName().equals(ElectricServiceProblemParam.PHONE2.getName())
							|| element.getName().equals(ElectricServiceProblemParam.PHONE3.getName())) {
						// The parts of the phone number are filled from the PHONE1 field and get no view of their own
						continue;
					} else if (ElectricServiceProblemParam.CAPTCHA.getName().equals(element.getName())) {
						InputFilter[] filterArray = new InputFilter[2];
						filterArray[0] = new InputFilter.LengthFilter(CAPTCHA_LENGTH);
						filterArray[1] = new InputFilter.AllCaps();
						editText.setFilters(filterArray);
					}

					// Every shown field writes its text back to its element. PHONE1 instead splits
					// its text across PHONE1, PHONE2 and PHONE3, which must all be in this same
					// group because the lookups are used without a null check.
					editText.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							if(!ElectricServiceProblemParam.PHONE1.getName().equals(element.getName())){
								element.setValue(s.toString());
							}else{
								// Rebuilt on each keystroke from the group's elements, keyed by
								// name.
								final HashMap<String, InputElement> options = new HashMap<String, InputElement>();
								for(InputElement element : inputSetElements){
									options.put(element.getName(), element);
								}
								final String phoneNumber = s.toString();
								final int phoneLength = phoneNumber.length();

								// Worked example: "212-555-1234" (12 characters) gives 212, 555
								// and 1234; "212-55" (6 characters) gives 212 and 55 with PHONE3
								// cleared; "21" gives 21 and clears both other parts.
								if(phoneLength > 0){
									if(phoneLength >= 3){
										options.get(ElectricServiceProblemParam.PHONE1.getName())
											.setValue(phoneNumber.substring(PHONE_1_START_INDEX, PHONE_1_END_INDEX));
										
										if(phoneLength >= 7){
											options.get(ElectricServiceProblemParam.PHONE2.getName())
												.setValue(phoneNumber.substring(PHONE_2_START_INDEX, PHONE_2_END_INDEX));
											
											if(phoneLength >= 12){
												options.get(ElectricServiceProblemParam.PHONE3.getName())
													.setValue(phoneNumber.substring(PHONE_3_START_INDEX, PHONE_3_END_INDEX));
											}else if(phoneLength > 7){
												// With 8 to 11 characters, PHONE3 takes the text
												// from index 8 on, which is empty at exactly 8.
												options.get(ElectricServiceProblemParam.PHONE3.getName())
													.setValue(phoneNumber.substring(PHONE_3_START_INDEX, phoneLength));
											}else{
												options.get(ElectricServiceProblemParam.PHONE3.getName()).setValue(null);
											}
										}else{
											if(phoneLength > 3){
												options.get(ElectricServiceProblemParam.PHONE2.getName())
													.setValue(phoneNumber.substring(PHONE_2_START_INDEX, phoneLength));
											}else {
												options.get(ElectricServiceProblemParam.PHONE2.getName()).setValue(null);
											}
											options.get(ElectricServiceProblemParam.PHONE3.getName()).setValue(null);
										}
									}else{
										options.get(ElectricServiceProblemParam.PHONE1.getName())
											.setValue(phoneNumber.substring(PHONE_1_START_INDEX, phoneLength));
										options.get(ElectricServiceProblemParam.PHONE2.getName()).setValue(null);
										options.get(ElectricServiceProblemParam.PHONE3.getName()).setValue(null);
									}
								}else{
									// Emptied: no part keeps its earlier digits.
									options.get(ElectricServiceProblemParam.PHONE1.getName()).setValue(phoneNumber);
									options.get(ElectricServiceProblemParam.PHONE2.getName()).setValue(null);
									options.get(ElectricServiceProblemParam.PHONE3.getName()).setValue(null);
								}
							}
						}
					});

						inputSet.addView(view);
					break;
				}
				case SPINNER: {
					
					// Here title is the group's title string, not the header TextView; groups
					// whose title begins with LOCATION_TITLE stack their spinners vertically.
					if(!TextUtils.isEmpty(title) && title.startsWith(LOCATION_TITLE)){
						inputSet.setOrientation(LinearLayout.VERTICAL);
					}else{
						inputSet.setOrientation(HORIZONTAL);
					}
					
					view = inflater.inflate(R.layout.electric_service_spinner, inputSet, false);
					final Spinner spinner = (Spinner) view;

					// Touching the spinner hides the soft keyboard of whichever view has focus;
					// returning false lets the spinner still handle the touch and open.
					if (activity != null) {
						spinner.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								View view = activity.getCurrentFocus();
								if (view != null) {
									InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
								}
								return false;
							}
						});
					}

					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// Stores the chosen option's value, not its displayed content.
							element.setValue(element.getOptions().get(position).getValue());
							
							if (activity instanceof ElectricServiceProblemSelectTypeActivity) {
								// The first event after the initial preselection only clears the
								// flag, so the activity is notified only of later selections.
								if (isSelectorOpensFirstTime) {
									isSelectorOpensFirstTime = false;
								}
								else {
									((ElectricServiceProblemSelectTypeActivity) activity).onSpinnerItemSelected(item);
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

					spinner.setAdapter(new StatesAdapter(getContext(), element.getOptions()));

					// Preselects the first option marked as selected; when none is marked, the
					// flag is left as it was.
					List<Option> options = element.getOptions();
					for (int i = 0; i < options.size(); i++) {
						if (options.get(i).isSelected()) {
							isSelectorOpensFirstTime = true;
							spinner.setSelection(i);
							break;
						}
					}

					inputSet.addView(view);
					break;
				}
				case RADIO_BUTTON:
					
					radioButtonsCountInLine = ElectricServiceProblemParam.LIGHTCHK.getName().equals(element.getName()) ? RADIOBUTTONS_COUNT_IN_LINE : RADIOBUTTONS_COUNT_IN_LINE_LIGHTCHK1;
					inputSet.setOrientation(LinearLayout.VERTICAL);

					// A new full-width horizontal row starts whenever the previous one has been
					// flushed to input_set.
					if (currentContainer == null) {
						currentContainer = new LinearLayout(inputSet.getContext());
						currentContainer.setOrientation(LinearLayout.HORIZONTAL);
						currentContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					}
					view = inflater.inflate(R.layout.radio_button, currentContainer, false);
					RadioButton radioButton = view.findViewById(R.id.radio_button);
					TextView titleTV = view.findViewById(R.id.title);
					titleTV.setText(element.getLabel());
					radioButton.setChecked(element.isChecked());
					// Gives the button a random non-negative id, which uncheckOtherButtons
					// compares to tell the checked button from the rest.
					radioButton.setId((int) (Math.random() * Integer.MAX_VALUE));

					radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Only a check, not an uncheck, does work. The activity is told only
							// when the group has an onclick value. The model then marks this
							// element checked and the rest of the group unchecked, and every other
							// built button is unchecked, which fires their listeners with
							// isChecked false.
							if (isChecked) {
								if (activity instanceof ElectricServiceProblemSelectTypeActivity) {
									if(!TextUtils.isEmpty(item.getOnclick())){
										((ElectricServiceProblemSelectTypeActivity) activity).onRadioButtonClicked(item, element.getName(), element.getValue());
									}
								}
								checkedBtnId = buttonView.getId();
								element.setChecked(isChecked);
								for (InputElement inputElement : inputSetElements) {
									if (!inputElement.equals(element)) {
										inputElement.setChecked(false);
									}
								}
								uncheckOtherButtons(checkedBtnId);
							}
						}
					});

					radioButtons.add(radioButton);
					currentContainer.addView(view);

					// A row is added when full or when no radio button follows in the group, so a
					// partial last row is still shown.
					if (currentContainer.getChildCount() == radioButtonsCountInLine || !iterator.hasNext()
							|| inputSetElements.get(iterator.nextIndex()).getInputType() != InputElement.InputType.RADIO_BUTTON) {
						// Clearing the field makes the next radio element begin a fresh row.
						inputSet.addView(currentContainer);
						currentContainer = null;
					}

					break;
				default:
					break;
			}
		}
	}

	/**
	 * Applies to every button in radioButtons, including buttons from earlier groups built by this
	 * view.
	 */
	private void uncheckOtherButtons(int checkedButtonId) {
		for (RadioButton btn : radioButtons) {
			if (checkedButtonId != btn.getId()) {
				btn.setChecked(false);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Runs once the layout's children exist. setInputGroup depends on the inflater, title and
	 * input_set fetched here, so it cannot be used on a view built with the constructors alone.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		inflater = (LayoutInflater) this.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		title = findViewById(R.id.title);
		inputSet = findViewById(R.id.input_set);
	}

}
