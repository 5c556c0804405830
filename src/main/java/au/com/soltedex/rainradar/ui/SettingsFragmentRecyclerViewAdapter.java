/*
 * Supplies the settings list with a fixed layout: position 0 is the radar header, 1 is the
 * frame-rate row, 2 is the overlays header, and each later position is one overlay switch from the
 * model's editableTransparencies. The view type equals the position, so every row gets its own
 * holder. An overlay holder is tied to its Transparency when it is created, and its switch writes
 * straight back to that object and to Settings. Taps on the frame-rate row are passed to the
 * fragment.
 */
package au.com.soltedex.rainradar.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.R;
import au.com.soltedex.rainradar.data.Transparency;

public class SettingsFragmentRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Minimum gap, in milliseconds, between two accepted taps on the frame-rate row.
     */
    private static final long CLICK_TIME_INTERVAL = 500;

    /**
     * Time of the last accepted tap; ignored taps do not update it.
     */
    private long mLastClickTime = 0;
    private final SettingsFragment mListener;

    public SettingsFragmentRecyclerViewAdapter(int columnCount, SettingsFragment listener) {
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is the row position, as returned by getItemViewType.
        if (viewType == 0) {
            // radar header
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_recycler_view_header, parent, false);
            return new RecyclerViewViewHolderHeader(view);
        } else if (viewType == 1) {
            // frame rate item
            ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_recycler_view_item, parent, false);
            RecyclerViewViewHolderItem holder = new RecyclerViewViewHolderItem(view);
            holder.removeGlyph();
            holder.removeSubTitleTextView();
            // The frame-rate row shows its current value in this accessory, and onBindViewHolder
            // fills in its text.
            ExtendedAccessoryView accessoryView = new ExtendedAccessoryView(holder.mView.getContext());
            holder.setAccessoryView(accessoryView);
            return holder;
        } else if (viewType == 2) {
            // overlays header
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_recycler_view_header, parent, false);
            return new RecyclerViewViewHolderHeader(view);
        } else {
            // overlays item
            ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_recycler_view_item, parent, false);
            RecyclerViewViewHolderItem holder = new RecyclerViewViewHolderItem(view);
            // Position 3 maps to index 0, position 4 to index 1, and so on.
            holder.mItem = Application.getModel().editableTransparencies.get(viewType - 3);
            holder.removeGlyph();
            holder.removeSubTitleTextView();
            holder.mView.setBackgroundColor(Color.WHITE);
            Switch accessoryView = new Switch(holder.mView.getContext());
            accessoryView.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    ((Transparency) holder.mItem).selected = b;
                    Settings.setTransparencySelected(((Transparency) holder.mItem).id, ((Transparency) holder.mItem).selected);
                }
            });
            holder.setAccessoryView(accessoryView);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            // radar header
            RecyclerViewViewHolderHeader headerHolder = (RecyclerViewViewHolderHeader) holder;
            headerHolder.mTitleTextView.setText("RADAR");
        } else if (position == 1) {
            // frame rate item
            RecyclerViewViewHolderItem itemHolder = (RecyclerViewViewHolderItem) holder;
            itemHolder.mTitleTextView.setText("Frame Rate (sec/frame)");
            ExtendedAccessoryView accessoryView = (ExtendedAccessoryView) itemHolder.mAccessoryView;
            // "%#.1f" always prints one decimal, so the default 0.4 shows as 0.4 and a rate of 1
            // shows as 1.0.
            accessoryView.mTextView.setText(String.format("%#.1f", Settings.getFrameRate()));
            itemHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Debounce
                    long clickTime = System.currentTimeMillis();
                    // Example: a tap at 1000 ms is accepted, one at 1300 ms is dropped, and one at
                    // 1600 ms is accepted because 600 ms have passed since 1000.
                    if (clickTime - mLastClickTime < CLICK_TIME_INTERVAL){
                        return;
                    }
                    mLastClickTime = clickTime;
                    if (mListener != null) {
                        mListener.onListFragmentInteractionFrameRate();
                    }
                }
            });
        } else if (position == 2) {
            // transparencies header
            RecyclerViewViewHolderHeader headerHolder = (RecyclerViewViewHolderHeader) holder;
            headerHolder.mTitleTextView.setText("OVERLAYS");
        } else {
            // transparencies item
            RecyclerViewViewHolderItem itemHolder = (RecyclerViewViewHolderItem) holder;
            itemHolder.mTitleTextView.setText(((Transparency) itemHolder.mItem).displayText);
            Switch accessoryView = (Switch) itemHolder.mAccessoryView;
            // setChecked calls the listener only when the state changes, and the listener then
            // stores the item's own value again.
            accessoryView.setChecked(((Transparency) itemHolder.mItem).selected);
        }
    }

    @Override
    public int getItemCount() {
        // Three fixed rows plus one per overlay; with no overlays the list still shows both
        // headers and the frame-rate row.
        return Application.getModel().editableTransparencies.size() + 3;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
