/*
 * Shows an animated sequence of radar images for the radar link selected in the shared app model,
 * and lets the user pick a range, refresh, toggle the toolbars and ask the host to flag a
 * favourite. onCreateView wires the buttons and range segments, then refresh checks connectivity
 * and starts a download behind a progress HUD. On completion it shows the first frame and sets
 * zoom limits from the bitmap and view sizes. It then starts a Handler loop that steps through the
 * frames and updates the age label. Range choices are written back to the model and saved. The
 * current retriever is kept so onDestroyView can cancel it.
 */
package au.com.soltedex.rainradar.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.R;
import au.com.soltedex.rainradar.data.IRadarDataRetriever;
import au.com.soltedex.rainradar.data.NZRadarDataRetriever;
import au.com.soltedex.rainradar.data.RadarAnimation;
import au.com.soltedex.rainradar.data.RadarAnimationFrame;
import au.com.soltedex.rainradar.data.RadarLink;
import au.com.soltedex.rainradar.data.Range;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kaopiz.kprogresshud.KProgressHUD;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RadarFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RadarFragment extends Fragment {
	/**
	 * Frames of the last successful download; null until the first successful complete callback.
	 */
	private ArrayList<RadarAnimationFrame> mRadarAnimationFrames;
	/**
	 * Index of the frame on screen; the animation runnable advances it and wraps it back to 0.
	 */
	private int mRadarAnimationFrameIndex = 0;
	private OnFragmentInteractionListener mListener = null;
	private ImageButton mRefreshButton;
	private ImageButton mFavouriteButton;
	private ImageView rainRateImageViewL;
	private ImageView rainRateImageViewR;
	private ImageView rainRateImageViewC;
	private ImageView windSpeedImageViewL;
	private ImageView windSpeedImageViewR;
	private ImageView observationsImageViewL;
	private ImageView observationsImageViewR;
	private TextView timeTextView;
	private SegmentedGroup segmentedGroup;
	/**
	 * Handler and runnable of the running animation loop, kept so a later download can remove the
	 * pending step before starting a new loop.
	 */
	private Handler mHandler = null;
	private Runnable mRunnable = null;
	/**
	 * Makes the ten-second automatic toolbar hide get scheduled once per fragment instance, after
	 * the first successful download.
	 */
	private boolean automaticToolbarHiderHasNeverBeenRun = true;
	/**
	 * Cleared on the first hide of any kind; the delayed auto-hide toggles only while it is still
	 * true, so it never reverses a hide or show the user has already made.
	 */
	private boolean toolbarsHaveNeverBeenHidden = true;
	/**
	 * Range index on screen; -1 until createSegments finds the selected range, and compared on
	 * each segment click so tapping the current range does not download again.
	 */
	private int mPreviousSelectedRangeIndex = -1;
	/**
	 * Minimum zoom from the last successful download; 0 means no image has been shown yet.
	 */
	private float originalMinimumZoom = 0f;
	/**
	 * Frame delay in milliseconds, replaced in onCreateView from the frame-rate setting in
	 * seconds.
	 */
	private int mDelayMillis = 400;
	/**
	 * The last download started, cancelled when the view goes so that no answer reaches a screen
	 * that is gone.
	 */
	private IRadarDataRetriever mRadarDataRetriever = null;

	public RadarFragment() {

	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment RadarFragment.
	 */
	public static RadarFragment newInstance() {
		RadarFragment fragment = new RadarFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_radar, container, false);

		Toolbar materialToolbar = view.findViewById(R.id.toolbar);
		materialToolbar.setNavigationIcon(R.drawable.ic_white_baseline_arrow_back_24px);
		materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		// Requires the model to hold a selected radar link before this view is created.
		materialToolbar.setTitle(Application.getModel().mSelectedRadarLink.name);
		RadarTouchImageView imageView = view.findViewById(R.id.imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHideToolbars();
			}
		});
		rainRateImageViewL = view.findViewById(R.id.rainRateImageViewL);
		rainRateImageViewR = view.findViewById(R.id.rainRateImageViewR);
		rainRateImageViewC = view.findViewById(R.id.rainRateImageViewC);
		windSpeedImageViewL = view.findViewById(R.id.windSpeedImageViewL);
		windSpeedImageViewR = view.findViewById(R.id.windSpeedImageViewR);
		observationsImageViewL = view.findViewById(R.id.observationsImageViewL);
		observationsImageViewR = view.findViewById(R.id.observationsImageViewR);
		timeTextView = view.findViewById(R.id.timeTextView);
		timeTextView.setText("");

		mRefreshButton = view.findViewById(R.id.refreshButton);
		mFavouriteButton = view.findViewById(R.id.favouriteButton);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefreshButtonClick();
			}
		});
		mFavouriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFavouriteButtonClick();
			}
		});
		int color = ContextCompat.getColor(Application.getContext(), R.color.colorPrimary);
		mRefreshButton.setBackground(Drawables.getSelectableDrawableFor(color));
		mFavouriteButton.setBackground(Drawables.getSelectableDrawableFor(color));
		// The star icon starts out matching whether the selected link is already in the
		// favourites.
		if (Application.getModel().favourites.contains(Application.getModel().mSelectedRadarLink)) {
			favouriteAdded();
		}
		else {
			favouriteRemoved();
		}

		segmentedGroup = view.findViewById(R.id.segmentedGroup);
		createSegments();
		setupLegends();

		// Seconds to whole milliseconds, truncated: a setting of 0.25 gives 250.
		mDelayMillis = (int) (1000 * Settings.getFrameRate());

		// A download starts every time the view is created, including when the fragment is shown
		// again.
		refresh();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each refresh overwrites the field, so only the most recent download is cancelled here.
		if (mRadarDataRetriever != null) {
			mRadarDataRetriever.cancel();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener; otherwise attaching fails at once with a
		// RuntimeException.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		}
		else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface OnFragmentInteractionListener {
		void onFavouriteClicked();
	}

	private void onRefreshButtonClick() {
		refresh();
	}

	private void onFavouriteButtonClick() {
		mListener.onFavouriteClicked();
	}

	/**
	 * Recomputes the fit zoom after the view's size changes, such as when an ad takes space. If
	 * the user is still at the old minimum zoom, the image snaps to the new minimum. Otherwise
	 * only the limits move and the user's zoom is kept. The maximum stays three times the minimum.
	 */
	public void adjustZoomWhenAdIsDisplayed() {
		RadarTouchImageView imageView = getView().findViewById(R.id.imageView);
		// originalMinimumZoom becomes nonzero only after a successful download has set
		// mRadarAnimationFrames, so the first test stops the size call from reaching a null list.
		if (originalMinimumZoom != 0f && mRadarAnimationFrames.size() != 0) {
			float minimumZoom = getMinimumZoom(imageView, mRadarAnimationFrames.get(0).bitmap);
			if (imageView.getMinZoom() != minimumZoom) {
				if (imageView.getCurrentZoom() == originalMinimumZoom) {
					originalMinimumZoom = minimumZoom;
					imageView.setMinZoom(minimumZoom);
					imageView.setMaxZoom(minimumZoom * 3);
					imageView.setZoom(minimumZoom);
				}
				else {
					originalMinimumZoom = minimumZoom;
					imageView.setMinZoom(minimumZoom);
					imageView.setMaxZoom(minimumZoom * 3);
				}
			}
		}
	}

	/**
	 * Trims the segmented control to one radio button per range by removing at index 1. It then
	 * labels each button, tags it with its index and checks the selected range. The layout must
	 * hold at least as many buttons as ranges: with 4 buttons and 2 ranges, index 1 is removed
	 * twice, leaving the first and last buttons.
	 */
	private void createSegments() {
		RadarLink radarLink = Application.getModel().mSelectedRadarLink;
		while (segmentedGroup.getChildCount() > radarLink.radar.ranges.size()) {
			segmentedGroup.removeViewAt(1);
		}
		int index = 0;
		for (Range range: radarLink.radar.ranges) {
			final AppCompatRadioButton radioButton = (AppCompatRadioButton) segmentedGroup.getChildAt(index);
			radioButton.setText(range.name);
			// onRangeButtonClicked reads this tag back to learn which range was chosen.
			radioButton.setTag(index);

			if (index == radarLink.selectedRangeIndex) {
				mPreviousSelectedRangeIndex = index;
				radioButton.setChecked(true);
			}
			// The click listener uses the captured button, not index, so incrementing here is
			// harmless.
			++index;
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RadarFragment.this.onRangeButtonClicked(radioButton);
				}
			});
		}
	}

	/**
	 * Toggles all three toolbars together, based on whether the first toolbar is visible;
	 * INVISIBLE rather than GONE keeps their space in the layout.
	 */
	private void showHideToolbars() {
		View view = getView();
		// Needed because the delayed auto-hide can run after the view is gone.
		if (view == null) {
			return;
		}

		Toolbar toolbar1 = view.findViewById(R.id.toolbar);
		Toolbar toolbar2 = view.findViewById(R.id.toolbar2);
		Toolbar toolbar3 = view.findViewById(R.id.toolbar3);
		if (toolbar1.getVisibility() == View.VISIBLE) {
			toolbar1.setVisibility(View.INVISIBLE);
			toolbar2.setVisibility(View.INVISIBLE);
			toolbar3.setVisibility(View.INVISIBLE);
			toolbarsHaveNeverBeenHidden = false;
		}
		else {
			toolbar1.setVisibility(View.VISIBLE);
			toolbar2.setVisibility(View.VISIBLE);
			toolbar3.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every side legend is hidden, and only the centre rain legend is shown, when the selected
	 * range asks for "rain_legend". This runs at creation and after each successful download, so
	 * the legends follow the chosen range.
	 */
	private void setupLegends() {
		RadarLink radarLink = Application.getModel().mSelectedRadarLink;
		Range range = radarLink.radar.ranges.get(radarLink.selectedRangeIndex);
		rainRateImageViewL.setVisibility(View.GONE);
		rainRateImageViewR.setVisibility(View.GONE);
		windSpeedImageViewL.setVisibility(View.GONE);
		windSpeedImageViewR.setVisibility(View.GONE);
		observationsImageViewL.setVisibility(View.GONE);
		observationsImageViewR.setVisibility(View.GONE);
		if (range.shouldDisplayLegend("rain_legend")) {
			rainRateImageViewC.setVisibility(View.VISIBLE);
		}
		else {
			rainRateImageViewC.setVisibility(View.GONE);
		}
	}

	/**
	 * Clicks on the range already shown are ignored; otherwise the index is stored in the model
	 * and saved, and a fresh download starts.
	 */
	private void onRangeButtonClicked(AppCompatRadioButton radioButton) {
		int rangeIndex = (int) radioButton.getTag();
		if (rangeIndex != mPreviousSelectedRangeIndex) {
			mPreviousSelectedRangeIndex = rangeIndex;
			Application.getModel().mSelectedRadarLink.selectedRangeIndex = rangeIndex;
			Application.saveRadarLinkSelectedRangeIndexes();
			refresh();
		}
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)Application.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null network info means no active network; connecting also counts as online.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Divides the bitmap's size by the view's size on each axis and returns the larger ratio over
	 * the smaller, so the result is at least 1. For example, a 1000×1000 bitmap in a 1080×1920
	 * view gives 0.926 and 0.521, so about 1.78. The view must already be laid out for its sizes
	 * to mean anything.
	 */
	private float getMinimumZoom(RadarTouchImageView imageView, Bitmap bitmap) {
		float width = bitmap.getWidth() / (float) imageView.getWidth();
		float height = bitmap.getHeight() / (float) imageView.getHeight();
		return (width > height) ? (width / height) : (height / width);
	}

	private void refresh() {
		// When offline, only a dialog is shown, and any animation already running is left as it
		// is.
		if (!isOnline()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			AlertDialog alertDialog = builder.create();
			alertDialog.setTitle("No Internet Connection");
			alertDialog.setMessage("An internet connection is required to retrieve the radar images.");
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();
			return;
		}

		// Stored in the field for onDestroyView and in a final local for the HUD's cancel
		// callback, which therefore always cancels this download rather than a later one.
		final IRadarDataRetriever radarDataRetriever = mRadarDataRetriever = new NZRadarDataRetriever();
		final KProgressHUD hud = KProgressHUD.create(getActivity())
				.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setLabel("Downloading images")
				.setCancellable(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						radarDataRetriever.cancel();
					}
				})
				.setAnimationSpeed(1)
				.setDimAmount(0.0f)
				.setStyle(KProgressHUD.Style.PIE_DETERMINATE)
				.setLabel("Downloading images")
				.setMaxProgress(100)
				.show();

		radarDataRetriever.get(
				Application.getModel().mSelectedRadarLink.radar.ranges.get(Application.getModel().mSelectedRadarLink.selectedRangeIndex),
				new IRadarDataRetriever.IListener() {
					@Override
					public void progress(IRadarDataRetriever.IListener.ProgressEvent event, double percentage) {
						// When the image list reaches 100%, the pie resets to 0 for the image
						// phase; image events then set it to the rounded percentage, so 37.6 shows
						// as 38.
						if (event == IRadarDataRetriever.IListener.ProgressEvent.ImageList && percentage == 100) {
							hud.setStyle(KProgressHUD.Style.PIE_DETERMINATE);
							hud.setLabel("Downloading images");
							hud.setMaxProgress(100);
							hud.setProgress(0);
						}
						else if (event == IRadarDataRetriever.IListener.ProgressEvent.Image) {
							hud.setProgress((int) Math.round(percentage));
						}
					}

					@Override
					public void listError(String message) {
						FirebaseCrashlytics.getInstance().log(message);
						hud.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						AlertDialog alertDialog = builder.create();
						alertDialog.setTitle("A Unexpected Error Occurred");
						alertDialog.setMessage(message);
						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						alertDialog.show();
					}

					@Override
					public void listError(Exception e) {
						FirebaseCrashlytics.getInstance().log(e.toString());
						hud.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						AlertDialog alertDialog = builder.create();
						alertDialog.setTitle("A Unexpected Error Occurred");
						alertDialog.setMessage(e.getMessage());
						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						alertDialog.show();
					}

					@Override
					public void imageError(String message) {
						FirebaseCrashlytics.getInstance().log(message);
						hud.dismiss();
					}

					@Override
					public void imageError(Exception e) {
						FirebaseCrashlytics.getInstance().log(e.toString());
						hud.dismiss();
					}

					@Override
					public void cancelled() {

					}

					@Override
					public void complete(RadarAnimation radarAnimation) {
						hud.dismiss();
						// On any response other than Success, a dialog is shown and the previous
						// frames and loop are left untouched.
						if (radarAnimation.responseCode != RadarAnimation.ResponseCode.Success) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							AlertDialog alertDialog = builder.create();
							alertDialog.setTitle("No Images Available");
							alertDialog.setMessage("No images could be retrieved. This generally indicates that there is a temporary fault with the radar.");
							alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							alertDialog.show();
							return;
						}

						// Stops the previous loop before the frames are replaced, so two loops
						// never step the same index.
						if (mHandler != null) {
							mHandler.removeCallbacks(mRunnable);
						}
						mRadarAnimationFrames = radarAnimation.radarAnimationFrames;
						mRadarAnimationFrameIndex = 0;
						Bitmap bitmap = mRadarAnimationFrames.get(mRadarAnimationFrameIndex).bitmap;
						RadarTouchImageView imageView = getView().findViewById(R.id.imageView);
						imageView.setImageBitmap(bitmap);
						imageView.setRange(Application.getModel().mSelectedRadarLink.radar.ranges.get(Application.getModel().mSelectedRadarLink.selectedRangeIndex));
						Instant then = mRadarAnimationFrames.get(mRadarAnimationFrameIndex).instant;
						Instant now = Instant.now();
						Duration duration = Duration.between(then, now);
						// Whole minutes, then hours and leftover minutes: 5430 seconds gives 90
						// minutes, shown as "01:30 ago".
						int minutes = (int)(duration.getSeconds() / 60);
						int hours = minutes / 60;
						minutes %= 60;
						timeTextView.setText(String.format("%02d:%02d ago", hours, minutes));

						// The new download resets the zoom to fit, whatever the user had zoomed to
						// before.
						float minimumZoom = getMinimumZoom(imageView, bitmap);
						originalMinimumZoom = minimumZoom;
						imageView.setMinZoom(minimumZoom);
						imageView.setMaxZoom(minimumZoom * 3);
						imageView.setZoom(minimumZoom);

						setupLegends();

						// Unless the toolbars have been hidden by then, they hide themselves ten
						// seconds after the first successful download.
						if (automaticToolbarHiderHasNeverBeenRun) {
							automaticToolbarHiderHasNeverBeenRun = false;
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									if (toolbarsHaveNeverBeenHidden) {
										showHideToolbars();
									}
								}
							};
							new Handler().postDelayed(runnable, 10000);
						}

						mRunnable = new Runnable() {
							@Override
							public void run() {
								final View view = RadarFragment.this.getView();
								if (view == null) {
									return;
								}
								// Wraps from the last frame back to the first.
								if (mRadarAnimationFrameIndex == mRadarAnimationFrames.size() - 1) {
									mRadarAnimationFrameIndex = 0;
								}
								else {
									++mRadarAnimationFrameIndex;
								}
								RadarTouchImageView imageView = view.findViewById(R.id.imageView);
								imageView.setImageBitmap(mRadarAnimationFrames.get(mRadarAnimationFrameIndex).bitmap);
								// A frame may have no time, in which case the age label is cleared
								// rather than left stale.
								if (mRadarAnimationFrames.get(mRadarAnimationFrameIndex).instant != null) {
									Instant then = mRadarAnimationFrames.get(mRadarAnimationFrameIndex).instant;
									Instant now = Instant.now();
									Duration duration = Duration.between(then, now);
									int minutes = (int) (duration.getSeconds() / 60);
									int hours = minutes / 60;
									minutes %= 60;
									timeTextView.setText(String.format("%02d:%02d ago", hours, minutes));
								}
								else {
									timeTextView.setText("");
								}
								// Hold the last frame three times as long before looping
								int delayMillis = mRadarAnimationFrameIndex == mRadarAnimationFrames.size() - 1 ? mDelayMillis * 3 : mDelayMillis;
								mHandler.postDelayed(this, delayMillis);
							}
						};
						// A new Handler is made for each download; the old loop's pending step was
						// removed above.
						mHandler = new Handler();
						// The first step comes after one delay, so frame 0 shows for mDelayMillis
						// before the loop advances.
						mHandler.postDelayed(mRunnable, mDelayMillis);
					}

				});
	}

	/**
	 * Filled star; used at creation and public so the host can update the icon after a favourite
	 * change.
	 */
	public void favouriteAdded() {
		mFavouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_white_star_24px));
	}

	/**
	 * Outlined star, the counterpart of favouriteAdded.
	 */
	public void favouriteRemoved() {
		mFavouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_white_star_border_24px));
	}
}
