/*
 * Holds a header row's root layout and its title view, found once at creation; mItem is an untyped
 * slot that callers may fill with the row's data.
 */
package au.com.soltedex.rainradar.ui;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.R;

public class RecyclerViewViewHolderHeader<T> extends RecyclerView.ViewHolder {

    public final ConstraintLayout mView;
    public final TextView mTitleTextView;
    public T mItem;

    public RecyclerViewViewHolderHeader(View view) {
        super(view);
        mView = (ConstraintLayout) view;
        mTitleTextView = view.findViewById(R.id.item_title);
    }
}
