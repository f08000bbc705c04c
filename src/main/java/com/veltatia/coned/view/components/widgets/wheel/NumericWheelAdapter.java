package com.veltatia.coned.view.components.widgets.wheel;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter for the numbers from a minimum to a maximum value, each shown as a centred
 * TextView.
 */
public class NumericWheelAdapter implements WheelViewAdapter {
    /** Text size in sp until setTextSize is called. */
    private static final int DEFAULT_TEXT_SIZE = 24;

    private final Context context;
    private final int minValue;
    private final int maxValue;
    private int textSize = DEFAULT_TEXT_SIZE;

    private final DataSetObservable dataSetObservable = new DataSetObservable();

    /**
     * @param context the context the item views are made in
     * @param minValue the number of the first item
     * @param maxValue the number of the last item
     */
    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Sets the text size of the items made or reused from now on.
     * @param textSize the size in sp
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * @return the item's TextView, or null for an index outside the range
     */
    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView view = getTextView(convertView);
        view.setText(String.valueOf(minValue + index));
        return view;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        TextView view = getTextView(convertView);
        view.setText("");
        return view;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    /** Reuses convertView when it is a TextView, otherwise makes a new one. */
    private TextView getTextView(View convertView) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setTextSize(textSize);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
