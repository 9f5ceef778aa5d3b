/*
 * Builds, in code, a full-size loading screen on a blue background. A bold white label and a
 * progress bar are centred in a vertical LinearLayout, and a button pinned to the bottom stays
 * hidden until a caller gives it text. Callers change the label with setText and reach the button
 * through getButton to attach behaviour.
 */
package com.garrolor.cloud.android.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.util.UIUtil;

public class LoadingView extends RelativeLayout {

	private TextView label;
	private Button button;
	
	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		label = null;
		button = null;
		
		//setup blue background
		setBackgroundDrawable(UIUtil.getBlueColorDrawable());
		setGravity(Gravity.CENTER_VERTICAL);
		
		//button
		button = new Button(context);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		button.setLayoutParams(lp);

		lp = (LayoutParams)button.getLayoutParams();
		// lp is the same object just set on the button, so these rules apply to it. The margins
		// are in pixels, with 50 below to lift the button off the bottom edge.
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.setMargins(20, 0, 20, 50);

		button.setText("Sample");
		button.setTextColor(Color.BLACK);
		button.setBackgroundDrawable(
				getResources().getDrawable(R.drawable.drc4_white_button));
		
		button.setLayoutParams(lp);
		// The button is hidden and takes no space until setButtonValue supplies text.
		button.setVisibility(View.GONE);
		addView(button);
		
		//add the linearlayout holding the label and progress bar
		LinearLayout ll = new LinearLayout(context);
		ll.setGravity(Gravity.CENTER);
		lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		ll.setLayoutParams(lp);

		ll.setOrientation(LinearLayout.VERTICAL);
		// This layout fills the whole view and is added after the button, so it is drawn above the
		// button.
		addView(ll);
				
		//textview
		label = new TextView(context);
		label.setText("Loading...");
		label.setTypeface(null, Typeface.BOLD);
		label.setTextSize(24f);
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER);
		
		lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		label.setLayoutParams(lp);
		ll.addView(label);
		
		//progress bar
		ProgressBar pb = new ProgressBar(context);
		lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		pb.setLayoutParams(lp);
		ll.addView(pb);
	}
	
	public Button getButton()
	{
		return button;
	}
	
	public void setButtonValue(String txt)
	{
		button.setText(txt);
		button.setVisibility(View.VISIBLE);
	}
	
	public void setText(String txt)
	{
		label.setText(txt);
	}
	
	public String getText()
	{
		return label.getText().toString();
	}

}
