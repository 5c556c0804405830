/*
 * Builds clickable backgrounds from a base colour. Before Lollipop it returns a state list of flat
 * colours for pressed, focused and default. From Lollipop on it returns a ripple tinted with a
 * shifted colour over the base colour, masked by a rounded rectangle. Shifted colours come from
 * lightenOrDarken, which scales each RGB channel up by a fraction when canLighten allows,
 * otherwise down, and keeps alpha.
 */
package au.com.soltedex.rainradar.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;

import java.util.Arrays;

public class Drawables {

	public static Drawable getSelectableDrawableFor(int color) {
		// Pressed uses a 0.2 shift and focused a stronger 0.4 shift.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			final ColorDrawable pressedDrawable = new ColorDrawable(lightenOrDarken(color, 0.2));

			final ColorDrawable focusedDrawable = new ColorDrawable(lightenOrDarken(color, 0.4));

			final ColorDrawable defaultDrawable = new ColorDrawable(color);

			StateListDrawable listDrawable = new StateListDrawable();
			// The state list returns the first matching entry, so the empty state set, which
			// matches anything, must stay last.
			listDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
			listDrawable.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
			listDrawable.addState(new int[]{}, defaultDrawable);

			return listDrawable;
		} else {
			return new RippleDrawable(
					ColorStateList.valueOf(lightenOrDarken(color, 0.2)),
					new ColorDrawable(color),
					getRippleColor(color));
		}
	}

	private static Drawable getRippleColor(int color) {
		float[] outerRadii = new float[8];
		// The eight radii are x and y for the four corners, so every corner gets a 3-pixel
		// rounding.
		Arrays.fill(outerRadii, 3);
		RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);
		ShapeDrawable drawable = new ShapeDrawable(roundRectShape);
		drawable.getPaint().setColor(color);
		return drawable;
	}

	private static int lightenOrDarken(int color, double fraction) {
		if (canLighten(color, fraction)) {
			return lighten(color, fraction);
		} else {
			return darken(color, fraction);
		}
	}

	private static int lighten(int color, double fraction) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		red = lightenColor(red, fraction);
		green = lightenColor(green, fraction);
		blue = lightenColor(blue, fraction);

		int alpha = Color.alpha(color);
		return Color.argb(alpha, red, green, blue);
	}

	private static int darken(int color, double fraction) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		red = darkenColor(red, fraction);
		green = darkenColor(green, fraction);
		blue = darkenColor(blue, fraction);

		int alpha = Color.alpha(color);

		return Color.argb(alpha, red, green, blue);
	}

	private static boolean canLighten(int color, double fraction) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		// All three channels must pass for lightening; if one fails, the whole colour is darkened.
		return canLightenComponent(red, fraction) && canLightenComponent(green, fraction) && canLightenComponent(blue, fraction);
	}

	private static boolean canLightenComponent(int colorComponent, double fraction) {
		int red = Color.red(colorComponent);
		int green = Color.green(colorComponent);
		int blue = Color.blue(colorComponent);

		return !(red + red * fraction >= 255 ||
				green + green * fraction >= 255 ||
				blue + fraction * blue >= 255);
	}

	private static int darkenColor(int color, double fraction) {
		// Subtracts the fraction of the channel, floored at 0 and truncated: 100 with 0.2 gives
		// 80.
		return (int) Math.max(color - (color * fraction), 0);
	}

	private static int lightenColor(int color, double fraction) {
		// Adds the fraction of the channel, capped at 255 and truncated: 100 with 0.2 gives 120,
		// and 250 gives 255.
		return (int) Math.min(color + color * fraction, 255);
	}
}
