package au.com.soltedex.rainradar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.ui.MainActivity;
import au.com.soltedex.rainradar.ui.RecyclerViewViewHolderHeader;
import au.com.soltedex.rainradar.ui.RecyclerViewViewHolderItem;
import au.com.soltedex.rainradar.ui.SplashActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Test helper: starts the app as Android would and reads what its lists show.
 */
public final class App {
    /**
     * The latest MainActivity, replaced on every start.
     */
    public static ActivityController<MainActivity> controller;
    private static RequestQueue queue;

    private App() {
    }

    /**
     * Launches SplashActivity, which builds the model once it has a window and asks for
     * MainActivity; that activity is then started and shown.
     */
    public static MainActivity start() {
        stopNetwork();
        // visible() attaches a window. The splash builds the model only once it has one, so
        // setup() on its own is not enough.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup().visible();
        idle();
        // Robolectric records started intents instead of launching them, so the recorded intent is
        // handed to buildActivity by hand.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("SplashActivity started no activity");
        }
        controller = Robolectric.buildActivity(MainActivity.class, next).setup().visible();
        idle();
        return controller.get();
    }

    /**
     * Cancels what an earlier start left downloading, so no answer of it reaches the screens of a
     * later one.
     */
    private static void stopNetwork() {
        if (queue != null) {
            // A predicate that is always true cancels every request whatever its tag. stop() then
            // halts the queue's dispatch threads.
            queue.cancelAll(request -> true);
            queue.stop();
        }
        // The queue the app hands out now, kept so that the next start can cancel it.
        queue = au.com.soltedex.rainradar.Application.getVolleyRequestQueue();
    }

    public static void idle() {
        // Runs every message already due without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run for the given time, as the clock moves on. */
    public static void run(long millis) {
        // Moves the paused looper clock forward, running delayed messages in time order as they
        // come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for at most 20 s of real time. */
    public static void await(BooleanSupplier condition) {
        // Measured in real time, not looper time, because the condition may wait on network or
        // filter threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass runs queued main-thread work, then gives the worker threads 20 ms.
            idle();
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static Fragment fragment(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static RecyclerView list(MainActivity main, String tag) {
        return fragment(main, tag).getView().findViewById(R.id.scroll_view);
    }

    public static RecyclerView visibleList(MainActivity main) {
        return list(main, "list");
    }

    /** The titles of every row, each bound by the list's own adapter. */
    public static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Binds every adapter position, including rows that are off screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(title(bind(list, i)));
        }
        return texts;
    }

    /** The subtitle of a row, as its adapter binds it. */
    public static String subTitle(RecyclerView list, int position) {
        // The position must be an item row; a header holder fails the cast.
        return ((RecyclerViewViewHolderItem<?>) bind(list, position)).mSubTitleTextView.getText().toString();
    }

    public static CharSequence row(RecyclerView list, int position) {
        return title(bind(list, position));
    }

    /**
     * Taps the row at the position, as laid out on screen. The lists ignore taps within a second
     * of the last one, by the wall clock, so it waits that long first.
     */
    public static void click(RecyclerView list, int position) {
        // 1100 ms leaves 100 ms of margin over the one-second window.
        sleep(1100);
        holder(list, position).itemView.performClick();
        idle();
    }

    /** The row at the position, as laid out on screen. */
    public static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out. So the
        // list is scrolled and given a forced 1080×4000 layout first.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** From the List tab, opens a state and then one of its links; returns the radar screen. */
    public static View openRadar(MainActivity main, int state, int link) {
        // "list" is the List tab's root, "list2" the chosen state's links and "radar" the radar
        // screen.
        click(list(main, "list"), state);
        click(list(main, "list2"), link);
        return fragment(main, "radar").getView();
    }

    /** Taps the back arrow of the screen's toolbar. */
    public static void navigateUp(View screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The back arrow is the toolbar's ImageButton child, and every ImageButton child is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /** Pops the top screen, as its back arrow does. */
    public static void back(MainActivity main) {
        main.getSupportFragmentManager().popBackStack();
        idle();
    }

    /** Waits for the radar screen's download to end with its first frame shown. */
    public static void awaitFrames(MainActivity main) {
        View radar = fragment(main, "radar").getView();
        TextView time = radar.findViewById(R.id.timeTextView);
        // Cleared first, so the wait is for a frame shown from now on and not for the time text of
        // an earlier one.
        time.setText("");
        await(() -> time.getText().length() > 0);
    }

    /** Runs the clock on until the radar screen shows another frame; returns the time it took. */
    public static long nextFrame(View radar) {
        Bitmap shown = shownFrame(radar);
        long start = SystemClock.uptimeMillis();
        // Compares the Bitmap objects themselves: a new frame means a different Bitmap instance,
        // even if its pixels match.
        while (shownFrame(radar) == shown) {
            // Under Robolectric uptimeMillis is the clock that run() moves, so this caps simulated
            // time. At 10 ms a step that is about 500 steps.
            if (SystemClock.uptimeMillis() - start > 5000) {
                throw new AssertionError("the frame did not change");
            }
            run(10);
        }
        return SystemClock.uptimeMillis() - start;
    }

    public static Bitmap shownFrame(View radar) {
        return ((BitmapDrawable) ((ImageView) radar.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    /** How often the stand-in servers were asked for the address. */
    public static int count(String url) {
        // Counted on a copy, while StandInServer may go on adding requests.
        return Collections.frequency(new ArrayList<>(StandInServer.requests), url);
    }

    public static void assertColour(java.awt.Color expected, int actual) {
        // Alpha is not compared. Each colour channel may be off by up to 8.
        int[] want = {expected.getRed(), expected.getGreen(), expected.getBlue()};
        int[] got = {Color.red(actual), Color.green(actual), Color.blue(actual)};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(want[i] - got[i]) > 8) {
                throw new AssertionError("expected " + expected + " but was " + Integer.toHexString(actual));
            }
        }
    }

    public static int countColour(Bitmap bitmap, java.awt.Color colour) {
        int count = 0;
        // Samples one pixel in four, every second one each way, and scales the count back up. For
        // example, a 100×100 bitmap has 2500 pixels sampled, and 30 matches give 120.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int pixel = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(pixel) - colour.getRed()) <= 8 && Math.abs(Color.green(pixel) - colour.getGreen()) <= 8 && Math.abs(Color.blue(pixel) - colour.getBlue()) <= 8) {
                    count++;
                }
            }
        }
        return count * 4;
    }

    public static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, or when the dialog has no appcompat title view.
        TextView title = dialog == null ? null : dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder bind(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A fresh holder that is not attached to the list, so it shows adapter data whatever the
        // scroll position.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static String title(RecyclerView.ViewHolder holder) {
        // Any holder that is not an item is taken to be a header; a third kind fails the cast.
        TextView title = holder instanceof RecyclerViewViewHolderItem
                ? ((RecyclerViewViewHolderItem<?>) holder).mTitleTextView
                : ((RecyclerViewViewHolderHeader<?>) holder).mTitleTextView;
        return title.getText().toString();
    }
}
