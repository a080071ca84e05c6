package com.ixranix.android.atraf;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

/**
 * TextView keyed by dataMapId from the cellTextView styleable; the id may list several keys
 * separated by commas. Only the two-argument constructor reads it, so the others leave it null.
 */
public class cellTextView extends TextView implements AtrafCellView.itemDataMapListener {

    public cellTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public cellTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.cellTextView, 0, 0);
        if (typedArray.length() > 0)
            dataMapId = typedArray.getString(R.styleable.cellTextView_dataMapId);
        typedArray.recycle();
    }

    public cellTextView(Context context) {
        super(context);
    }

    private String dataMapId;
    private HashMap<String, Object> data = new HashMap<String, Object>();

    @Override
    public String getDataMapId() {
        return dataMapId;
    }

    @Override
    public Object getData(String key) {
        return data.get(key);
    }

    @Override
    public void setData(String key, Object data) {
        // Values are stored as String. Any other type throws ClassCastException here.
        this.data.put(key, (String)data);
    }
}
