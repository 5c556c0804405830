/*
 * Holds the views of a list row and lets callers reshape the row after inflation: drop the leading
 * glyph, collapse title and subtitle into one title view, or swap in a different accessory view.
 * Each change edits the ConstraintLayout in place. Afterwards the public fields point at the views
 * now in use.
 */
package au.com.soltedex.rainradar.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.R;

public class RecyclerViewViewHolderItem<T> extends RecyclerView.ViewHolder {

    public ConstraintLayout mView;
    public ImageView mGlyph;
    public TextView mTitleTextView;
    private TextView mTitleTextView2;
    public TextView mSubTitleTextView;
    public View mAccessoryView;
    public T mItem;

    public RecyclerViewViewHolderItem(View view) {
        super(view);
        mView = (ConstraintLayout) view;
        mGlyph = view.findViewById(R.id.glyph);
        mTitleTextView = view.findViewById(R.id.item_title);
        mTitleTextView2 = view.findViewById(R.id.item_title2);
        mSubTitleTextView = view.findViewById(R.id.item_sub_title);
        mAccessoryView = view.findViewById(R.id.accessory_view);
        // The alternate title view starts hidden and is shown only by removeSubTitleTextView.
        mTitleTextView2.setVisibility(View.GONE);
        mView.setBackground(Drawables.getSelectableDrawableFor(Color.WHITE));
    }

    public void removeGlyph() {
        mView.removeView(mGlyph);
        mGlyph = null;
        ConstraintSet newConstraints = new ConstraintSet();
        newConstraints.clone(mView);
        // With the glyph gone, the three text views are pinned to the parent's start with an 8 dp
        // margin.
        newConstraints.connect(R.id.item_title, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, Utils.dpToPx(8));
        newConstraints.connect(R.id.item_title2, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, Utils.dpToPx(8));
        newConstraints.connect(R.id.item_sub_title, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, Utils.dpToPx(8));
        newConstraints.applyTo(mView);
    }

    public void removeSubTitleTextView() {
        mTitleTextView2.setText(mTitleTextView.getText());
        mTitleTextView.setText("");
        mSubTitleTextView.setText("");
        mTitleTextView.setVisibility(View.INVISIBLE);
        mSubTitleTextView.setVisibility(View.INVISIBLE);
        mTitleTextView2.setVisibility(View.VISIBLE);
        // From here on, mTitleTextView refers to the second title view, so later setText calls
        // land on the visible one. mSubTitleTextView becomes null, so callers must not touch it
        // after this call.
        mTitleTextView = mTitleTextView2;
        mSubTitleTextView = null;
    }

    public void setAccessoryView(View accessoryView) {
        ConstraintSet newConstraints = new ConstraintSet();
        // Constraints are copied before the old view is removed, while they still include the
        // accessory's id. The new view takes that id, so applyTo gives it the same placement.
        newConstraints.clone(mView);
        mView.removeView(mAccessoryView);
        accessoryView.setId(mAccessoryView.getId());
        mAccessoryView = accessoryView;
        mView.addView(accessoryView, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        newConstraints.applyTo(mView);
    }
}
