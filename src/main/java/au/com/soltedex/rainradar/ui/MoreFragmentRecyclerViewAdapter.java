/*
 * Builds a fixed eight-row "more" list whose rows are chosen purely by position. getItemViewType
 * returns the position itself, so view type n always belongs to row n. onCreateViewHolder builds
 * and styles a header or item holder for each type, and onBindViewHolder sets each row's title
 * and, for action rows, a click listener that calls the matching MoreFragment callback. Rows are
 * the GENERAL header, the version row, the SUPPORT / FEEDBACK header, Email Us, Rate, Privacy
 * Policy, the SETTINGS header and Settings. A single 500 ms debounce is shared by every clickable
 * row.
 */
package au.com.soltedex.rainradar.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.R;

public class MoreFragmentRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Clicks closer together than this, measured from the last accepted click on any row, are
     * ignored.
     */
    private static final long CLICK_TIME_INTERVAL = 500;
    /**
     * Receives the help, email, rate, privacy-policy and settings callbacks.
     */
    private final MoreFragment mListener;
    private final boolean mHideHelp = true;
    /**
     * One timestamp is shared by all row listeners, so a tap on one row also blocks taps on the
     * other rows for 500 ms.
     */
    private long mLastClickTime = 0;

    public MoreFragmentRecyclerViewAdapter(int columnCount, MoreFragment listener) {
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType equals the row position; types 0, 2 and 6 are headers built from the header
        // layout.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_recycler_view_header, parent, false);
            return new RecyclerViewViewHolderHeader<String>(view);
        }
        else if (viewType == 1) {
            ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_recycler_view_item, parent, false);
            RecyclerViewViewHolderItem rvvhi = new RecyclerViewViewHolderItem<String>(layout);
            // Version row: glyph and subtitle are removed, the background is set to white, and the
            // accessory becomes a grey text showing the version name followed by the version code
            // in parentheses.
            rvvhi.removeGlyph();
            rvvhi.removeSubTitleTextView();

            rvvhi.mView.setBackgroundColor(Color.WHITE);
            TextView versionTextView = new TextView(rvvhi.mView.getContext());
            versionTextView.setText(Application.mVersionName+" ("+Application.mVersionCode+")");
            // Colour literals here are ARGB, so the leading FF makes the grey fully opaque.
            versionTextView.setTextColor(0xFF666666);
            rvvhi.setAccessoryView(versionTextView);

            return rvvhi;
        }
        else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_recycler_view_header, parent, false);
            return new RecyclerViewViewHolderHeader<String>(view);
        }
        else if (viewType == 999) {
            ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_recycler_view_item, parent, false);
            RecyclerViewViewHolderItem rvvhi = new RecyclerViewViewHolderItem<String>(layout);
            rvvhi.removeGlyph();
            rvvhi.removeSubTitleTextView();
            return rvvhi;
        }
        else if (viewType == 3) {
            ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_recycler_view_item, parent, false);
            RecyclerViewViewHolderItem rvvhi = new RecyclerViewViewHolderItem<String>(layout);
            rvvhi.removeGlyph();
            rvvhi.removeSubTitleTextView();

            // For rows 3 to 5 the default accessory is cast to ImageView and given alpha 0, which
            // hides the chevron but keeps its space in the layout. The title takes the fixed
            // accent colour.
            ImageView chevron = (ImageView) rvvhi.mAccessoryView;
            chevron.setImageAlpha(0);
            rvvhi.mTitleTextView.setTextColor(0xFF039BE5);
            return rvvhi;
        }
        else if (viewType == 4) {
            ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_recycler_view_item, parent, false);
            RecyclerViewViewHolderItem rvvhi = new RecyclerViewViewHolderItem<String>(layout);
            rvvhi.removeGlyph();
            rvvhi.removeSubTitleTextView();

            ImageView chevron = (ImageView) rvvhi.mAccessoryView;
            chevron.setImageAlpha(0);
            rvvhi.mTitleTextView.setTextColor(0xFF039BE5);
            return rvvhi;
        }
        else if (viewType == 5) {
            ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_recycler_view_item, parent, false);
            RecyclerViewViewHolderItem rvvhi = new RecyclerViewViewHolderItem<String>(layout);
            rvvhi.removeGlyph();
            rvvhi.removeSubTitleTextView();

            ImageView chevron = (ImageView) rvvhi.mAccessoryView;
            chevron.setImageAlpha(0);
            rvvhi.mTitleTextView.setTextColor(0xFF039BE5);
            return rvvhi;
        }
        else if (viewType == 6) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_recycler_view_header, parent, false);
            return new RecyclerViewViewHolderHeader<String>(view);
        }
        else if (viewType == 7) {
            ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_recycler_view_item, parent, false);
            RecyclerViewViewHolderItem rvvhi = new RecyclerViewViewHolderItem<String>(layout);
            rvvhi.removeGlyph();
            rvvhi.removeSubTitleTextView();
            // The Settings row keeps its default accessory and title colour.
            return rvvhi;
        }
        else {
            // Any other type is a programming error, since only positions 0 to 7 are produced.
            throw new AssertionError("Invalid viewType");
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Binding dispatches on position and returns early. Headers only get a title, and item
        // rows clear mItem, set the title and attach a click listener.
        if (position == 0) {
            RecyclerViewViewHolderHeader<String> rvvh = (RecyclerViewViewHolderHeader<String>) holder;
            rvvh.mTitleTextView.setText("GENERAL");
            return;
        }

        if (position == 1) {
            // The version row gets only its title, because its version text was set when the
            // holder was created, and it has no click listener.
            RecyclerViewViewHolderItem<String> rvvhi = (RecyclerViewViewHolderItem<String>) holder;
            rvvhi.mTitleTextView.setText("Version");
            return;
        }

        if (position == 2) {
            RecyclerViewViewHolderHeader<String> rvvh = (RecyclerViewViewHolderHeader<String>) holder;
            rvvh.mTitleTextView.setText("SUPPORT / FEEDBACK");
            return;
        }

        if (position == 999) {
            final RecyclerViewViewHolderItem<String> rvvhi = (RecyclerViewViewHolderItem<String>) holder;

            // These rows carry no data item, so mItem is cleared.
            rvvhi.mItem = null;
            rvvhi.mTitleTextView.setText("Help");

            // setOnClickListener replaces any earlier listener, so binding the same holder again
            // does not stack handlers.
            rvvhi.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = System.currentTimeMillis();
                    // For example, with the last accepted click at 2000 ms, a click at 2400 ms is
                    // dropped (400 < 500), and one at 2500 ms is accepted.
                    if (now - mLastClickTime < CLICK_TIME_INTERVAL) {
                      return;
                    }
                    mLastClickTime = now;

                    if (null != mListener) {
                    mListener.onListFragmentInteractionHelp();
                    }
                }
            });
            return;
        }

        // Rows 3 to 7 follow the same pattern as row 999: clear the item, set the title, and
        // debounce the click before calling a MoreFragment callback.
        if (position == 3) {
            ((RecyclerViewViewHolderItem<String>) holder).mItem = null;
            ((RecyclerViewViewHolderItem<String>) holder).mTitleTextView.setText("Email Us");

            ((RecyclerViewViewHolderItem<String>) holder).mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = System.currentTimeMillis();
                    if (now - mLastClickTime < CLICK_TIME_INTERVAL) {
                        return;
                    }
                    mLastClickTime = now;

                    if (null != mListener) {
                        mListener.onListFragmentInteractionEmail();
                    }
                }
            });
            return;
        }

        if (position == 4) {
            ((RecyclerViewViewHolderItem<String>) holder).mItem = null;
            ((RecyclerViewViewHolderItem<String>) holder).mTitleTextView.setText("Rate");

            ((RecyclerViewViewHolderItem<String>) holder).mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = System.currentTimeMillis();
                    if (now - mLastClickTime < CLICK_TIME_INTERVAL) {
                        return;
                    }
                    mLastClickTime = now;

                    if (null != mListener) {
                        mListener.onListFragmentInteractionRate();
                    }
                }
            });
            return;
        }

        if (position == 5) {
            ((RecyclerViewViewHolderItem<String>) holder).mItem = null;
            ((RecyclerViewViewHolderItem<String>) holder).mTitleTextView.setText("Privacy Policy");

            ((RecyclerViewViewHolderItem<String>) holder).mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = System.currentTimeMillis();
                    if (now - mLastClickTime < CLICK_TIME_INTERVAL) {
                        return;
                    }
                    mLastClickTime = now;

                    if (null != mListener) {
                        mListener.onListFragmentInteractionPrivacyPolicy();
                    }
                }
            });
            return;
        }

        if (position == 6) {
            RecyclerViewViewHolderHeader<String> rvvh = (RecyclerViewViewHolderHeader<String>) holder;
            rvvh.mTitleTextView.setText("SETTINGS");
            return;
        }

        if (position == 7) {
            ((RecyclerViewViewHolderItem<String>) holder).mItem = null;
            ((RecyclerViewViewHolderItem<String>) holder).mTitleTextView.setText("Settings");

            ((RecyclerViewViewHolderItem<String>) holder).mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = System.currentTimeMillis();
                    if (now - mLastClickTime < CLICK_TIME_INTERVAL) {
                        return;
                    }
                    mLastClickTime = now;

                    if (null != mListener) {
                        mListener.onListFragmentInteractionSettings();
                    }
                }
            });
            return;
        }

        // A position not handled above is treated as a programming error.
        throw new AssertionError("Invalid viewType");
    }

    @Override
    public int getItemCount() {
        // The row count is fixed at eight, so positions run from 0 to 7.
        return 8;
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the type gives each row its own recycled holder pool, so the casts
        // in onBindViewHolder always match the holder built for that type.
        return position;
    }
}
