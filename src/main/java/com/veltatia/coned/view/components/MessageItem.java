/*
 * Shows one message as a title and a body, hiding whichever has no text and styling them from the
 * message's flags. title and content are looked up in onFinishInflate, so setMessage works only
 * after the view is inflated from its layout.
 */
package com.veltatia.coned.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltatia.coned.R;
import com.veltatia.coned.model.Message;

public class MessageItem extends LinearLayout {

	private TextView title;
	private TextView content;

	public void setMessage(Message item, boolean isHeader) {
		title.setText(item.getLabel());
		if(item.getLabel() == null || item.getLabel().length() == 0){
			title.setVisibility(GONE);
		}
		// The value wins over the content when both exist; the chosen text also decides whether
		// the body is hidden.
		String value = item.getValue() != null ? item.getValue() : item.getContent();
		content.setText(value);
		if(isHeader){
			title.setTextAppearance(getContext(), R.style.HeaderText);
		}
		if(item.getValueFont() != null){
			setContentFont(item.getValueFont());
		}
		
		if(value == null || value.length() == 0){
			content.setVisibility(GONE);
		}
	}

	public MessageItem(Context context) {
		super(context);
	}

	public MessageItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		title = findViewById(R.id.title);
		content = findViewById(R.id.content);
	}
	
	/**
	 * Any font name other than the bold or normal constant leaves the body's appearance unchanged.
	 */
	private void setContentFont(String valueFont) {
		if (Message.VALUE_FONT_BOLD.equals(valueFont)) {
			content.setTextAppearance(getContext(), R.style.CommonTextBold);
		}
		else if (Message.VALUE_FONT_NORMAL.equals(valueFont)) {
			content.setTextAppearance(getContext(), R.style.CommonText);
		}
	}
}
