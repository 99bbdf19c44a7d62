/*
 * Adds no behaviour to RadioGroup; its two constructors let it be built in code or inflated from
 * layout XML.
 */
package com.elbenor.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The fixtures screen's segment bar: a horizontal RadioGroup.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
