/*
 * Static layout helpers shared by the dialog builders. They provide LayoutParams factories that
 * convert dp sizes and margins to pixels, padding presets, list helpers for spinner values, and a
 * visibility toggle. A negative width or height is passed through unchanged, because -1 and -2 are
 * the platform's MATCH_PARENT and WRAP_CONTENT values.
 */
package miv.astudio.ui.dialogs.impl;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import static miv.astudio.ui.utils.Dp.dpToPx;

public class DialogTools {

	public static final int BASE_FONT_SIZE = 18;

	public static final int SMALL_FONT_SIZE = 12;

	/**
	 * W stands for wrap (-2) and M for match (-1), width first. Each constant is a single shared
	 * instance reused by every view it is passed to.
	 */
	public static final ViewGroup.LayoutParams PARAMS_WM = getParams(0, 0, -2, -1);
	public static final ViewGroup.LayoutParams PARAMS_WW = getParams(0, 0, -2, -2);
	public static final ViewGroup.LayoutParams PARAMS_MW = getParams(0, 0, -1, -2);
	public static final ViewGroup.LayoutParams PARAMS_MM = getParams(0, 0, -1, -1);

	/**
	 * Sizes of 0 or more are converted from dp. Margins are symmetric on each axis. For example,
	 * getParams(0, 10, -1, -2) gives match-parent width, wrap-content height, and 10dp margins
	 * above and below.
	 */
	public static LinearLayout.LayoutParams getParams(int marginX, int marginY, int width, int height) {

		int w = width;
		int h = height;
		if (width >= 0) {
			w = dpToPx(width);
		}
		if (height >= 0) {
			h = dpToPx(height);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
		if (marginX != 0 || marginY != 0) {
			int x = dpToPx(marginX);
			int y = dpToPx(marginY);
			params.setMargins(x,y,x,y);
		}

		return params;
	}

	public static LinearLayout.LayoutParams getParamsMW(int marginX, int marginY) {
		// Always match-parent width and wrap-content height. Only the margins are converted from
		// dp.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		if (marginX != 0 || marginY != 0) {
			int x = dpToPx(marginX);
			int y = dpToPx(marginY);
			params.setMargins(x,y,x,y);
		}

		return params;
	}

	public static void setBigPadding(View view) {
		view.setPadding(0, dpToPx(7), 0, dpToPx(7));
	}

	public static void setSmallPadding(View view) {
		view.setPadding(0, dpToPx(2), 0, dpToPx(2));
	}

	public static void setBottom0Padding(View view) {
		view.setPadding(0,view.getPaddingTop(),0, 0);
	}

	public static void setTop0Padding(View view) {
		view.setPadding(0,0,0, view.getPaddingBottom());
	}

	public static void setBigPadding(View view, int dp) {
		// The horizontal padding is the given dp value; the vertical padding is fixed at 7dp.
		view.setPadding(dpToPx(dp), dpToPx(7), dpToPx(dp), dpToPx(7));
	}

	public static int findValueInList(String value, List<String> values) {
		// Returns the index of the first equal entry. A missing value or null input also gives 0,
		// which cannot be told apart from a match at the first position.
		if (values == null || value == null) {
			return 0;
		}
		int k = 0;
		for (String s : values) {
			if (value.equals(s)) {
				return k;
			}
			k++;
		}
		return 0;
	}

	/**
	 * Make first letter UpperCase and replace dashes
	 * @param values for print
	 * @return
	 */
	public static LinkedList<String> prettyPrintList(List<String> values) {
		// For example, "dark-mode" becomes "Dark mode". Empty strings are kept as they are.
		LinkedList<String> strings = new LinkedList<>();
		if (values != null) {
			for (String n : values) {
				int len = n.length();
				if (len > 0) {
					n = n.substring(0, 1).toUpperCase() + n.substring(1);
				}
				strings.add(n.replace("-", " "));
			}
		}
		return strings;
	}

	public static View disableTopPadding(View view) {
		view.setPadding(view.getPaddingStart(), 0, view.getPaddingRight(), view.getPaddingBottom());
		return view;
	}

	public static View disableBottomPadding(View view) {
		view.setPadding(view.getPaddingStart(), view.getPaddingTop(), view.getPaddingRight(), 0);
		return view;
	}

	public static View setLayoutParamsMW(View view) {
		// The view must already have LinearLayout.LayoutParams; the width is changed in place.
		LinearLayout.LayoutParams lp =((LinearLayout.LayoutParams)view.getLayoutParams());
		lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
		return view;
	}

	public static TextView setTextColor(TextView textView) {
		textView.setTextColor(Color.BLACK);
		return textView;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T setShow(View view, boolean show) {
		// GONE removes the view from the layout rather than leaving empty space. The same view is
		// returned, cast to the caller's type.
		view.setVisibility(show ? View.VISIBLE : View.GONE);
		return (T) view.getClass().cast(view);
	}

}
