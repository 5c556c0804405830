/*
 * A constraint layout that inflates its own content. Every constructor calls initView, which adds
 * the inflated views as children and keeps the title text view in mTextView for callers to set.
 */
package au.com.soltedex.rainradar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import au.com.soltedex.rainradar.R;

public class ExtendedAccessoryView extends ConstraintLayout {

	public TextView mTextView;

	public ExtendedAccessoryView(Context context) {
		super(context);
		initView();
	}

	public ExtendedAccessoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ExtendedAccessoryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		// Passing this as the root adds the inflated views to this layout.
		View view = inflate(getContext(), R.layout.fragment_extended_accessory_view, this);
		mTextView = view.findViewById(R.id.item_title3);
	}
}
