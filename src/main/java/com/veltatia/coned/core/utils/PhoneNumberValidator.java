package com.veltatia.coned.core.utils;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.regex.Pattern;

/**
 * Implement validator for phone.
 */
public class PhoneNumberValidator implements TextWatcher {
    // position in string where dash '-' might be placed
    private static final int FIRST_DELIMITER_POSITION = 3;
    /**
     * Index in the text that already holds the first dash. "123-456" has 7 chars, so the second
     * dash goes at index 7.
     */
    private static final int SECOND_DELIMITER_POSITION = 7;
    /**
     * A dash is added only once a digit follows it. "1234" becomes "123-4", while "123" stays as
     * is.
     */
    private static final int APPEND_FIRST_DELIMITER_MIN_LENGTH = 4;
    private static final int APPEND_SECOND_DELIMITER_MIN_LENGTH = 8;

    /** Regular expression for acceptable variants of telephone numbers */
    enum CorrectNumberRegExp {
        NUMBER_REG_EXP_1("\\d{0,3}"), // up to 3 digits, no dash yet. sample: xxx
        NUMBER_REG_EXP_2("\\d{3}-\\d{1,3}"), // one dash will be inserted (it will be in position 3). sample: xxx-xxx
        NUMBER_REG_EXP_3("\\d{3}-\\d{3}-\\d{1,4}"); // 2 dashes will be inserted, last number (after second dash) max
        // length is 4. sample: xxx-xxx-xxxx

        // input filter regular expression for telephone numbers
        private String regExp;

        CorrectNumberRegExp(String regExp) {
            this.regExp = regExp;
        }
    }

    private static final String DELIMITER = "-";
    protected static final String NUMBER_REG_EXP = "\\d{0,10}"; // up to 10 digits

    // telephone maximum number length. Not counting dashes: xxxxxxxxxx.
    private static final int MAX_LENGTH = 10;

    /**
     * Updated only when the cleaned digits fit in 10.
     */
    protected String currentText = "";

    /**
     * Auto append dash after 3 symbols. Otherwise clear all old symbols. It will let user to enter digits only. sample:
     * xxx-xxx-xxxx
     */
    @Override
    public void afterTextChanged(Editable s) {
        boolean needRebuild = true; // need check text len
        // Text already in an accepted shape, including empty text, is left alone. This also ends
        // the re-entry caused by editing s below, because the rebuilt text matches a pattern.
        for (CorrectNumberRegExp regExp : CorrectNumberRegExp.values()) {
            if (Pattern.matches(regExp.regExp, s.toString())) {
                needRebuild = false;
                break;
            }
        }

        if (!needRebuild) {
            return;
        }
        String dirtyPhoneNumber = s.toString();
        String cleanedPhone = removeNonDigits(dirtyPhoneNumber);
        if (Pattern.matches(NUMBER_REG_EXP, cleanedPhone)) {
            currentText = cleanedPhone;
        } else {
            // More than 10 digits: everything after the tenth is dropped. For example,
            // "12345678901" keeps "1234567890".
            cleanedPhone = cleanedPhone.substring(0, MAX_LENGTH);
        }
        String finalText;
        if (cleanedPhone.length() >= APPEND_FIRST_DELIMITER_MIN_LENGTH) {
            // Example: "1234567" gives "123-4567" (8 chars), which then becomes "123-456-7".
            finalText = cleanedPhone.substring(0, FIRST_DELIMITER_POSITION) + DELIMITER + cleanedPhone.substring(FIRST_DELIMITER_POSITION, cleanedPhone.length());
            if (finalText.length() >= APPEND_SECOND_DELIMITER_MIN_LENGTH) {
                finalText = finalText.substring(0, SECOND_DELIMITER_POSITION) + DELIMITER + finalText.substring(SECOND_DELIMITER_POSITION, finalText.length());
            }
        } else {
            finalText = cleanedPhone;
        }

        // Editing s here calls this watcher again with the formatted text.
        s.clear();
        s.append(finalText);
    }

    /**
     * Do nothing.
     *
     * @param s
     *            the s
     * @param start
     *            the start
     * @param count
     *            the count
     * @param after
     *            the after
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Do nothing.
     *
     * @param s
     *            the s
     * @param start
     *            the start
     * @param before
     *            the before
     * @param count
     *            the count
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    /**
     * Removes all symbols except digits.
     *
     * @param orign
     *            the orign
     * @return the string
     */
    private String removeNonDigits(String orign) {
        int len = orign.length();
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char ch = orign.charAt(i);
            if (Character.isDigit(ch)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
