/*
 * Full-screen overlay with a text field and an update button. It adds itself to the activity's
 * content as soon as its layout is inflated, then focuses the field, which brings up the soft
 * keyboard. Focus governs how long it lives: losing focus hides the keyboard and removes the view
 * from its parent. closeAtrafDataEditor clears focus to start that removal, and onLayout calls it
 * when the view's bottom edge moves down. For the "EN" language, the button and the field swap
 * sides.
 */
package com.ixranix.android.atraf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AtrafEditDataView extends RelativeLayout {

	EditText editText;
	/**
	 * Bottom edge from the previous layout change; 0 until the first layout, so that first layout
	 * is never compared.
	 */
	int lastBottom=0;

	public AtrafEditDataView(Context context) {
		super(context);

		this.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewRemoved(View parent, View child) {

			}

			@Override
			public void onChildViewAdded(View parent, View child) {
				Activity activityContext=(Activity) getContext();
				activityContext.addContentView(AtrafEditDataView.this,AtrafEditDataView.this.getLayoutParams());
				editText.requestFocus();
				onShow();
			}
		});

		// Must be set before inflating, because inflating adds children, which fires
		// onChildViewAdded, and that passes getLayoutParams() to addContentView.
		this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

		LayoutInflater.from(context).inflate(R.layout.atrafeditdataview, this, true);

		this.setTag("atrafeditdataview");
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (changed) {
			// Closes when the bottom grows. Example: a layout ending at 900 followed by one ending
			// at 1600 closes the editor; 1600 followed by 900 does not.
			if (lastBottom > 0 && b > lastBottom) {
				closeAtrafDataEditor();
			}

			lastBottom = b;
		}

		// Slot 3 is the bottom drawable, so the underline is built only while none is set.
		// Example: a field 300 wide with padding of 20 on each side gives a bitmap 270 wide, with
		// a line at y=3 and two-pixel ticks at each end.
		if (editText.getCompoundDrawables()[3] == null) {
			int width = editText.getWidth() - editText.getPaddingLeft() - editText.getPaddingRight() + 10;
			BitmapDrawable editBoxUnderline = new BitmapDrawable(this.getContext().getResources(), Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888));
			Canvas canvas = new Canvas(editBoxUnderline.getBitmap());

			float[] pts = new float[]{
					// underline
					0, 3,
					width, 3,

					// border
					0, 0,
					0, 3,
					1, 0,
					1, 3,
					width - 1, 0,
					width - 1, 3,
					width - 2, 0,
					width - 2, 3,
			};

			Paint p = new Paint();
			p.setColor(Color.parseColor("#ff9e9e9e"));

			canvas.drawLines(pts, p);
			// The bounds are 8 tall while the bitmap is 4, so the drawable is stretched to twice
			// its height.
			editBoxUnderline.setBounds(0, 0, width, 8);
			editText.setCompoundDrawables(null, null, null, editBoxUnderline);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The field is found here rather than in the constructor, and onLayout and the listeners
		// below all rely on it being set.
		editText = (EditText) findViewById(R.id.inputText);

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (hasFocus) {
					imm.showSoftInput(AtrafEditDataView.this.editText, InputMethodManager.SHOW_FORCED);
				}
				else {
					imm.hideSoftInputFromWindow(AtrafEditDataView.this.editText.getWindowToken(), 0);
					((ViewGroup) getParent()).removeView(AtrafEditDataView.this);
				}
			}
		});

		((TextView) findViewById(R.id.updateButton)).setText(((AtrafMain) this.getContext()).atst.get("general:update"));

		// A rule value of 0 removes that rule, so these calls move the button to the right and
		// anchor the field on the left, to the left of the button; requestLayout applies the
		// changed rules.
		if (((AtrafMain)getContext()).currentLanguage.equals("EN")) {
			TextView ub=((TextView) findViewById(R.id.updateButton));
			((LayoutParams) ub.getLayoutParams()).addRule(ALIGN_PARENT_LEFT, 0);
			((LayoutParams) ub.getLayoutParams()).addRule(ALIGN_PARENT_RIGHT);
			ub.setPadding(ub.getPaddingRight(),ub.getPaddingTop(),ub.getPaddingLeft(),ub.getPaddingBottom());

			((LayoutParams) editText.getLayoutParams()).addRule(RIGHT_OF,0);
			((LayoutParams) editText.getLayoutParams()).addRule(ALIGN_PARENT_RIGHT,0);
			((LayoutParams) editText.getLayoutParams()).addRule(ALIGN_PARENT_LEFT);
			((LayoutParams) editText.getLayoutParams()).addRule(LEFT_OF,R.id.updateButton);
			editText.setGravity(Gravity.LEFT);
			editText.setCompoundDrawables(null,null,null,null);
			this.requestLayout();
		}

		((TextView) findViewById(R.id.updateButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSubmit();
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	}

	/**
	 * Clearing focus runs the focus listener's else branch, which hides the keyboard and removes
	 * this view.
	 */
	public void closeAtrafDataEditor() {
		this.editText.clearFocus();
	}

	public void onShow() {

	}

	public void onSubmit() {

	}
}
