/*
 * Holds a meter reading reply built on BaseMeterReadingResponse: a list of past readings, one
 * upcoming reading and a maxDigit string. The two nested static classes model those entries;
 * Jackson deserializes each from a JSON object and ignores unknown keys. Every date and value
 * arrives as an unparsed String, so callers must do any conversion to numbers or dates themselves.
 */
package com.veltatia.coned.model;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReadingResponse extends BaseMeterReadingResponse {

	private static final long      serialVersionUID = -8473633141564482142L;

	private List<PreviousReading>  previousReadings;
	/**
	 * A single object despite the plural name, so the JSON key nextReadings must hold an object,
	 * not an array.
	 */
	private NextReading            nextReadings;
	/**
	 * Kept as text; any numeric use needs parsing by the caller, which must handle null when the
	 * key is absent.
	 */
	private String                 maxDigit;

	public List<PreviousReading> getPreviousReadings() {
		return this.previousReadings;
	}

	public NextReading getNextReadings() {
		return this.nextReadings;
	}

	public void setPreviousReadings(final List<PreviousReading> previousReadings) {
		this.previousReadings = previousReadings;
	}

	public void setNextReadings(final NextReading nextReadings) {
		this.nextReadings = nextReadings;
	}

	public String getMaxDigit() {
		return this.maxDigit;
	}

	public void setMaxDigit(final String maxDigit) {
		this.maxDigit = maxDigit;
	}

	@Override
	public String toString() {
		return "ReadingResponse [previousReadings=" + this.previousReadings + ", nextReadings=" + this.nextReadings + ", maxDigit" + this.maxDigit
		        + ", toString()=" + super.toString() + "]";
	}

	/**
	 * Upcoming reading holding a date string and a label, with no parsing or validation here.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class NextReading implements Serializable {

		private static final long serialVersionUID = 1092916486395906439L;

		private String            date;
		private String            label;

		public String getLabel() {
			return this.label;
		}

		public String getDate() {
			return this.date;
		}

		public void setLabel(final String label) {
			this.label = label;
		}

		public void setDate(final String date) {
			this.date = date;
		}

		@Override
		public String toString() {
			return "NextReading [label=" + this.label + ", date=" + this.date + "]";
		}
	}

	/**
	 * Past reading entry with date, read and value strings; none is checked or converted, so empty
	 * or null values pass through as received.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class PreviousReading implements Serializable {

		private static final long serialVersionUID = -3633931093367648725L;

		private String            date;
		private String            read;
		private String            value;

		public String getDate() {
			return this.date;
		}

		public String getRead() {
			return this.read;
		}

		public String getValue() {
			return this.value;
		}

		public void setDate(final String date) {
			this.date = date;
		}

		public void setRead(final String read) {
			this.read = read;
		}

		public void setValue(final String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return "PreviousReading [date=" + this.date + ", read=" + this.read + ", value=" + this.value + "]";
		}

	}
}
