/*
 * Shows a row that inflates a fixed layout with a label, a value text and a button, then fills the
 * label and button text from the SettableRow XML attributes when the view comes from a layout
 * file. Callers later set the value text and attach a click listener. The listener is routed to
 * the inner button, not to the row.
 */
package com.garrolor.cloud.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrolor.cloud.R;

public class SettableRowView extends RelativeLayout {

    public SettableRowView(Context context) {
        this(context, null);
    }

    public SettableRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettableRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The cast requires the view to be created with an Activity context; any other context
        // throws ClassCastException here.
        Activity activity = (Activity)getContext();
        activity.getLayoutInflater().inflate(R.layout.drc_common_settable_row_layout, this, true);

        if (attrs != null)
        {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.SettableRow, 0, 0);

            String label = attributes.getString(R.styleable.SettableRow_labelText);
            setLabelText(label);

            String buttonText = attributes.getString(R.styleable.SettableRow_viewButtonText);
            setButtonText(buttonText);

            // Recycling hands the TypedArray back to the shared pool, so no attribute may be read
            // from it after this call.
            attributes.recycle();
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l)
    {
        // Only the button gets the listener, so clicks on the rest of the row do not reach it.
        Button btn = findViewById(R.id.viewButton);
        btn.setOnClickListener(l);
    }

    public void setValueText(String strValue)
    {
        TextView label = findViewById(R.id.valueLabel);
        if (strValue != null && strValue.length() > 0)
        {
            label.setText(strValue);
        }
        else
        {
            label.setText("");
        }
    }

    public void setButtonText(String buttonText)
    {
        Button edit = findViewById(R.id.viewButton);
        // Null or empty text leaves whatever text the inflated layout gave the button. The label
        // and value setters differ: they clear their text to an empty string.
        if (buttonText != null && buttonText.length() > 0)
        {
            edit.setText(buttonText);
        }
    }

    public void setLabelText(String labelText)
    {
        TextView label = findViewById(R.id.viewLabel);
        if (labelText != null && labelText.length() > 0)
        {
            label.setText(labelText);
        }
        else
        {
            label.setText("");
        }
    }
}
