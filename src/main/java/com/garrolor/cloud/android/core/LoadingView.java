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

/**
 * Full-size loading panel: a bold "Loading..." label and a spinner centered on a blue background,
 * with an optional button at the bottom.
 */
public class LoadingView extends RelativeLayout {

	private TextView tv1;
	private Button btn;
	
	/**
	 * Only the XML-inflation constructor exists, so this view is meant to be declared in layouts.
	 */
	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		tv1 = null;
		btn = null;
		
		//setup blue background
		setBackgroundDrawable(UIUtil.getBlueColorDrawable());
		setGravity(Gravity.CENTER_VERTICAL);
		
		//button
		btn = new Button(context);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		btn.setLayoutParams(lp);

		// Reads back the same params object set above, so the rules below apply to it.
		lp = (LayoutParams)btn.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Pixel margins: 20 left and right, 50 above the bottom edge.
		lp.setMargins(20, 0, 20, 50);

		btn.setText("Sample");
		btn.setTextColor(Color.BLACK);
		btn.setBackgroundDrawable(
				getResources().getDrawable(R.drawable.drc4_white_button));
		
		btn.setLayoutParams(lp);
		// Hidden until setButtonValue supplies text.
		btn.setVisibility(View.GONE);
		addView(btn);
		
		//add the linearlayout holding the label and progress bar
		LinearLayout ll = new LinearLayout(context);
		ll.setGravity(Gravity.CENTER);
		// Fills the parent so CENTER gravity centers the label and spinner in the whole view.
		lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		ll.setLayoutParams(lp);

		ll.setOrientation(LinearLayout.VERTICAL);
		addView(ll);
				
		//textview
		tv1 = new TextView(context);
		tv1.setText("Loading...");
		tv1.setTypeface(null, Typeface.BOLD);
		// setTextSize(float) is in sp, so the label scales with the user's font size.
		tv1.setTextSize(24f);
		tv1.setTextColor(Color.WHITE);
		tv1.setGravity(Gravity.CENTER);
		
		lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tv1.setLayoutParams(lp);
		ll.addView(tv1);
		
		//progress bar
		ProgressBar pb = new ProgressBar(context);
		lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		pb.setLayoutParams(lp);
		ll.addView(pb);
	}
	
	public Button getButton()
	{
		return btn;
	}
	
	public void setButtonValue(String txt)
	{
		btn.setText(txt);
		// Setting the text is also what makes the button appear.
		btn.setVisibility(View.VISIBLE);
	}
	
	public void setText(String txt)
	{
		tv1.setText(txt);
	}
	
	public String getText()
	{
		return tv1.getText().toString();
	}

}
