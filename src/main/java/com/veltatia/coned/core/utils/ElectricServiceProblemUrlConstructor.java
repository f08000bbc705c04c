package com.veltatia.coned.core.utils;

import com.veltatia.coned.model.InputElement;
import com.veltatia.coned.model.InputGroup;

import java.net.URLEncoder;
import java.util.List;

/**
 * A service problem url constructor class intended for created url for report outage request.
 */
public class ElectricServiceProblemUrlConstructor {
    private static final String AMPERSAND = "&";
    private static final String EQUAL = "=";
    private static final String SPINNER_NOT_SELECTED_VALUE = "0";

    /**
     * Creates url for report outage request.
     *
     * @param url    The base url.
     * @param fields The fields for given url.
     * @return The full url for report outage request.
     */
    public static String createUrl(String url, List<InputGroup> fields) {
        // Every pair is prefixed with '&', never '?', so the base url is used as given.
        StringBuilder urlSB = new StringBuilder();
        urlSB.append(url);
        for (InputGroup inputGroup : fields) {
            for (InputElement inputElement : inputGroup.getInputSet()) {
                // Skips null values, spinners left at "0" and unchecked radio buttons. Example: a
                // checked radio with name r and value a adds "&r=a".
                if (inputElement.getValue() == null ||
                        (inputElement.getInputType() == InputElement.InputType.SPINNER &&
                                SPINNER_NOT_SELECTED_VALUE.equals(inputElement.getValue())) ||
                        (inputElement.getInputType() == InputElement.InputType.RADIO_BUTTON &&
                                !inputElement.isChecked())) {
                } else {
                    // Only the value is URL-encoded, so a space becomes '+'. The name is appended
                    // unchanged.
                    urlSB.append(AMPERSAND).append(inputElement.getName()).append(EQUAL).append(URLEncoder.encode(inputElement.getValue()));
                }
            }
        }
        return urlSB.toString();
    }

}
