/*
 * Layout that shows up and down scroll arrows around a scrolling text view and hides each arrow
 * while the scroller sits at that edge, driven by the ScrollViewPlus scroll callback.
 */
package com.amazon.bueller.launcher.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.view.ScrollViewPlus;

public class ReadView extends RelativeLayout{

	public ReadView(Context context) {
		super(context);
	}

	public ReadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ReadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child views can only be found once inflation has finished, which is why the lookup
		// happens here rather than in a constructor.
		final View upArrow = findViewById(R.id.scrollUp);
		final View downArrow = findViewById(R.id.scrollDown);
		final ScrollViewPlus scrollView = (ScrollViewPlus)findViewById(R.id.txtScroll);		
		scrollView.setOnScrollListener(new ScrollViewPlus.OnScrollListener() {			
			@Override
			public void onScroll(ScrollViewPlus scroller, int dy, float percentComplete,
					boolean atOriginPixel, boolean atEndPixel) {
				// Visibility is changed only when it differs from the current state. For example,
				// at the top the up arrow is GONE, and the down arrow is VISIBLE unless the
				// content also ends there.
				if(atOriginPixel && (upArrow.getVisibility() != View.GONE)){
					upArrow.setVisibility(View.GONE);
				}else if(!atOriginPixel && (upArrow.getVisibility() != View.VISIBLE)){
					upArrow.setVisibility(View.VISIBLE);
				}
				if(atEndPixel && (downArrow.getVisibility() != View.GONE)){
					downArrow.setVisibility(View.GONE);
				}else if(!atEndPixel && (downArrow.getVisibility() != View.VISIBLE)){
					downArrow.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
}
