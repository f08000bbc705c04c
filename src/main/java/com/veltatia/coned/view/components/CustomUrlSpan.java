/*
 * Link span that draws with a chosen color, an optional underline and an optional bold typeface,
 * and survives parceling by writing those three values after the URL that the base class writes.
 */
package com.veltatia.coned.view.components;

import android.graphics.Typeface;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.URLSpan;

public class CustomUrlSpan extends URLSpan {
	private int color;
	private boolean isUnderlined;
	private boolean isBold;
	
	/**
	 * Reads in the same order writeToParcel writes: base URL first, then color, then the underline
	 * byte, then the bold byte. Changing one side alone would misread the parcel.
	 */
	public CustomUrlSpan(Parcel src) {
		super(src);
		
		color = src.readInt();
		isUnderlined = src.readByte() == 1;
		isBold = src.readByte() == 1;
	}
	
	public CustomUrlSpan(URLSpan span, int color, boolean isUnderlined, boolean isBold) {
		this(span.getURL(), color, isUnderlined, isBold);
	}
	
	public CustomUrlSpan(String url, int color, boolean isUnderlined, boolean isBold) {
		super(url);
		
		this.color = color;
		this.isUnderlined = isUnderlined;
		this.isBold = isBold;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeInt(color);
		dest.writeByte((byte) (isUnderlined ? 1 : 0));
		dest.writeByte((byte) (isBold ? 1 : 0));
	}
	
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(isUnderlined);
		ds.setColor(color);
		
		// When bold is off, the typeface is left as the paint already has it.
		if (isBold) {
			ds.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}
}
