/*
 * Builds dialog content in code. Each add method creates an Android widget, attaches it to the
 * container held in body, and returns it so the caller can adjust it further. body is a moving
 * insertion point: addLinearLayoutV, addViewLayout, addHorizontalScroll and setViewLayout make a
 * new group the target, and setParent steps back one level, so later calls land in whichever
 * container was entered last. context and body must be assigned before any add call. Change
 * listeners on seek bars, spinners, check boxes and switches catch exceptions and log them under
 * the name from getDialogName.
 */
package miv.astudio.ui.dialogs.impl;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.calls.Call;
import miv.astudio.common.calls.CallBool;
import miv.astudio.common.calls.CallInt;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.custom.SpinnerView;
import miv.astudio.ui.utils.UITools;

import static miv.astudio.ui.dialogs.impl.DialogTools.*;
import static miv.astudio.ui.utils.Dp.dpToPx;

public class DialogFragmentItems extends DialogFragment {

	protected Context			context;
	/**
	 * Current target container for every add call. It is replaced as layouts are nested, so it is
	 * not necessarily the dialog's root view.
	 */
	protected ViewGroup 		body;

	public void clear() {
		// Empties only the current body, so after nesting it clears the innermost container rather
		// than the whole dialog.
		body.removeAllViews();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores a fixed key/value pair before the superclass saves its state, so the saved Bundle
		// always holds at least this entry.
		final String wkr = "WORKAROUND_FOR_BUG_19917_KEY";
		final String wkr2 = "WORKAROUND_FOR_BUG_19917_VALUE";
		outState.putString(wkr, wkr2);
		super.onSaveInstanceState(outState);
	}

	public Button addButton(int stringId, Call call) {
		return addButton(A.s(stringId), call);
	}


	public ProgressBar addProgressBar() {
		ProgressBar progressBar = new ProgressBar(context);
		body.addView(progressBar, PARAMS_MW);
		return progressBar;
	}

	public ChoiceListView addChoiceListView(List<?> values, CallInt call) {
		ChoiceListView listView = new ChoiceListView(context);
		listView.setParams(getDialogName(), values, call);
		body.addView(listView, PARAMS_MW);
		return listView;
	}

	public ChoiceListView addChoiceListView() {
		return addChoiceListView(null, null);
	}

	public Button addButton(String label, Call call) {

		Button btn = new Button(context);
		btn.setText(label);
		
		// call is invoked without a null check, so it must be non-null. The dialog name plus a
		// method suffix is passed as the listener's label.
		UITools.setClickListener(getDialogName() + " addButton", btn, v -> call.back());

		btn.setAllCaps(false);
		// Wrap content in both directions with no margins. The centre gravity takes effect when
		// body is a LinearLayout.
		LinearLayout.LayoutParams params2 = getParams(0, 0, -2, -2);
		params2.gravity = Gravity.CENTER;

		body.addView(btn, params2);
		return btn;
	}

	public void addHorizontalScroll() {
		HorizontalScrollView hs = new HorizontalScrollView(context);
		hs.setFillViewport(true);
		// The scroll view and the current body both get 10dp of horizontal padding.
		hs.setPadding(dpToPx(10), 0, dpToPx(10), 0);
		body.setPadding(dpToPx(10), 0, dpToPx(10), 0);
		body.addView(hs, PARAMS_MW);
		// A HorizontalScrollView takes a single direct child, so the next add call should be a
		// layout such as addLinearLayoutV, which then receives the remaining widgets.
		body = hs;
	}

	public LinearLayout addLinearLayoutV() {
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);
		body.addView(l, PARAMS_MW);
		// The new vertical layout becomes the target; call setParent to go back to the enclosing
		// group.
		body = l;
		return l;
	}

	public ViewGroup addViewLayout(ViewGroup layout) {
		// Padding is cleared on the outer group before the supplied layout is nested in it and
		// made the new target.
		body.setPadding(0, 0, 0, 0);
		body.addView(layout, PARAMS_MW);
		body = layout;
		return layout;
	}

	/**
	 * Same as {@link #addViewLayout(ViewGroup layout)} but without adding to body ViewGroup
	 * @param layout
	 */
	public ViewGroup setViewLayout(ViewGroup layout) {
		body = layout;
		return layout;
	}

	public View addView(View view, int paddingDP) {
		// The padding is applied to the top and bottom only, converted from dp, and replaces any
		// padding the view already had.
		view.setPadding(0, dpToPx(paddingDP), 0, dpToPx(paddingDP));
		body.addView(view, PARAMS_MW);
		return view;
	}

	public View addView(View view, ViewGroup.LayoutParams params) {
		body.addView(view, params);
		return view;
	}

	public void setParent() {
		// Goes up one level from the current target. For example, addLinearLayoutV followed by
		// setParent returns to the group that holds the new layout. After setViewLayout it goes to
		// that layout's actual parent.
		body = (ViewGroup) body.getParent();
	}

	public TextView addSmallTextView(int stringId) {
		return addSmallTextView(A.s(stringId));
	}

	public TextView addSmallTextView(String label) {
		TextView textView = new TextView(context);
		textView.setText(label);
		textView.setTextSize(SMALL_FONT_SIZE);
		setSmallPadding(textView);
		body.addView(textView, PARAMS_MW);
		return textView;
	}

	/**
	 * Places a label above a field instead of beside it. The label's bottom padding and the
	 * field's top padding are zeroed so the two sit tightly together.
	 */
	public EditText addEditText2L(int hintId, String value) {
		TextView label = addTextView(hintId);
		setBottom0Padding(label);
		setTextColor(label);

		EditText editText = addEditText(value);
		setTop0Padding(editText);

		return editText;
	}

	public TextView addTextView(int stringId) {
		return addTextView(A.s(stringId));
	}

	public TextView addTextView(String label)  {
		TextView textView = new TextView(context);
		textView.setText(label);
		setTextColor(textView);
		setSmallPadding(textView);
		body.addView(textView, PARAMS_MW);
		return textView;
	}

	public SeekBar addSeekBar(int currValue, int maxValue, CallInt call) {
		SeekBar cb = new SeekBar(context);
		cb.setMax(maxValue);

		// Holds the last reported value, so only real changes reach call. With currValue 5, a drag
		// that ends on 5 reports nothing, and a move to 6 calls back with 6.
		AtomicInteger lastProgress = new AtomicInteger(currValue);
		cb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user-made changes are forwarded, so the programmatic setProgress below is
				// not reported.
				if (fromUser && call != null) {
					if (lastProgress.get() != progress) {
						lastProgress.set(progress);
						try {
							call.back(progress);
						} catch (Exception e) {
							L.e(getDialogName(), "addSeekBar", e);
						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		setBigPadding(cb, 10);
		body.addView(cb, PARAMS_MW);
		// The progress is set after the view is configured and the listener attached. fromUser is
		// false here, so this does not trigger a callback.
		cb.setProgress(currValue);
		return cb;
	}

	/**
	 * The buttons go straight into body rather than a RadioGroup, so the click handler keeps the
	 * selection exclusive. An index at or beyond the list size falls back to 0. A negative index
	 * leaves nothing checked, and the guard below then skips unchecking.
	 */
	public LinkedList<RadioButton> addRadioList(LinkedList<String> texts, int num, CallInt cri) {

		LinkedList<RadioButton> radioButtons = new LinkedList<>();

		int currNum = num < texts.size() ? num : 0;
		AtomicInteger prevNum = new AtomicInteger(currNum);

		for (int i = 0; i < texts.size(); i++) {
			RadioButton rb = new RadioButton(context);
			radioButtons.add(rb);
			rb.setText(texts.get(i));

			if (i == currNum) {
				rb.setChecked(true);
			}

			UITools.setClickListener(getDialogName() + " addRadioList", rb, v -> {
				// The clicked button's position is found by identity in the list. Clicking the
				// already-selected button does nothing. With button 1 selected, clicking 2
				// unchecks 1, records 2 and reports 2.
				int activeButton = radioButtons.indexOf(v);
				if (activeButton != prevNum.get()) {
					if (prevNum.get() >= 0) {
						RadioButton eb = radioButtons.get(prevNum.get());
						eb.setChecked(false);
					}
					prevNum.set(activeButton);
					if (cri != null) {
						cri.back(prevNum.get());
					}
				}
			});

			setBigPadding(rb, 15);
			body.addView(rb, PARAMS_MW);
		}
		return radioButtons;
	}

	public Spinner addSpinner(int value, List<String> list, CallInt ri) {
		// A hintId of 0 skips the label row, so the spinner is added alone.
		return addSpinner(0, value, list, ri);
	}

	public SpinnerView addSpinner(int hintId, int value, List<String> list, CallInt call)  {

		View spinnerLayout;
		// This TextView is created even without a hint, because its default text size is the
		// reference for the spinner's item text.
		TextView textView = new TextView(context);

		if (list == null) {
			list = new LinkedList<>();
		}

		SpinnerView spinner = new SpinnerView(context);

		ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View view = super.getView(position, convertView, parent);
				if	(view instanceof  TextView) {
					TextView tv = (TextView) view;
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize());
				}
				return view;
			}
		};

		stringArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(stringArrayAdapter);

		// An out-of-range or negative value selects the first item. For an empty list, selection 0
		// is requested.
		if (value < 0 || value >= list.size()) {
			value = 0;
		}

		spinner.setSelection(value);

		// This flag is false until the first onItemSelected call has been handled.
		AtomicBoolean editTextES = new AtomicBoolean();
		spinner.setGravity(Gravity.END);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
				try {

					if (parentView != null && parentView.getChildCount() > 0) {
						// Restyles the collapsed spinner's displayed item: 34dp of right padding
						// and the reference text size.
						View child = parentView.getChildAt(0);
						if (child instanceof TextView) {
							TextView tv = (TextView) child;
							tv.setPadding(0,0, dpToPx(34),0);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize());

						}
					}

					// The first selection comes from initialization and is not reported
					if (editTextES.get() && call != null) {
						call.back(position);
					}
					// The flag is set after the check, so only selections after the first one are
					// reported.
					editTextES.set(true);
				} catch (Exception e) {
					L.e(getDialogName(), "addSpinner", e);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});
		
		setBigPadding(spinner);
		if (hintId > 0) {
			// With a hint, the row holds a label with weight 0 that keeps its natural width, and a
			// FrameLayout with weight 1 that takes the remaining space and pushes the spinner to
			// the end.
			LinearLayout rl = new LinearLayout(context);
			spinnerLayout = rl;
			rl.setOrientation(LinearLayout.HORIZONTAL);

			textView.setText(hintId);
			textView.setSingleLine(true);

			setTextColor(textView);

			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.f);
			params1.gravity = Gravity.CENTER;
			rl.addView(textView, params1);


			FrameLayout frameLayout = new FrameLayout(context);
			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params2.gravity = Gravity.END;
			// This margin is given in raw pixels, not dp.
			params2.setMarginStart(20);
			frameLayout.addView(spinner, params2);

			rl.addView(frameLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f));

		} else {
			spinnerLayout = spinner;
		}

		// The row fills the width, with 3dp margins above and below.
		body.addView(spinnerLayout, getParamsMW(0,3));
		return spinner;
	}

	public CheckBox addCheckBox(int stringId, boolean value, CallBool call) {
		CheckBox cb = new CheckBox(context);
		cb.setText(stringId);
		// The value is set before the listener is attached, so the initial state is not reported.
		// A null call is tolerated.
		cb.setChecked(value);
		cb.setOnCheckedChangeListener((compoundButton, checked) -> {
			if (call != null) {
				try {
					call.back(checked);
				} catch (Exception e) {
					L.e(getDialogName(), "addCheckBox", e);
				}
			}
		});
		body.addView(cb, PARAMS_MW);
		return cb;
	}

	public EditText addEditText(int resId, String value) {
		return addEditText(A.s(resId), value);
	}

	public EditText addEditText(String label, String value)  {
		EditText editText = new EditText(context);
		editText.setText(value);
		editText.setSingleLine();
		// Keeps the soft keyboard from opening the full-screen extract editor, for example in
		// landscape.
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		LinearLayout rl = new LinearLayout(context);
		rl.setOrientation(LinearLayout.HORIZONTAL);

		TextView textView = new TextView(context);
		textView.setSingleLine();
		textView.setText(label);
		setTextColor(textView);

		// Extra width is shared 2:1 between the label and the field's FrameLayout.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.f);
		params1.gravity = Gravity.CENTER;
		rl.addView(textView, params1);

		FrameLayout frameLayout = new FrameLayout(context);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.END;
		frameLayout.addView(editText, params2);

		// The field is at least 60dp wide, with centred text.
		editText.setMinimumWidth(dpToPx(60));
		editText.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f);
		params3.gravity = Gravity.CENTER;

		rl.addView(frameLayout, params3);

		// The field's text size is matched to the label's text size in pixels.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize());
		body.addView(rl, PARAMS_MW);
		return editText;
	}

	public EditText addEditText(String value)  {
		EditText editText = new EditText(context);
		editText.setText(value);
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// A throwaway TextView supplies the default text size. This field is not forced to a
		// single line.
		float size = (new TextView(context)).getTextSize();
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		body.addView(editText, PARAMS_MW);
		return editText;
	}

	public LinearLayout addSpace() {
		return addSpace(10);
	}

	public LinearLayout addSpace(int size) {
		LinearLayout linearLayout = new LinearLayout(context);
		// The arguments are margins, not size. The empty layout has zero height with size dp above
		// and below it, so addSpace() leaves a 20dp gap in total.
		body.addView(linearLayout, getParams(0, size, -1, -2));
		return linearLayout;
	}

	public Switch addSwitch(int stringId, boolean value, CallBool call) {
		return addSwitch(A.s(stringId), value, call);
	}

	public Switch addSwitch(String text, boolean value, CallBool call) {
		Switch sw = new Switch(context);
		sw.setText(text);
		// The value is set before the listener is attached, so the initial state is not reported.
		sw.setChecked(value);
		sw.setOnCheckedChangeListener((compoundButton, checked) -> {
					try {
						call.back(checked);
					} catch (Exception e) {
						L.e(getDialogName(), "addSwitch", e);
					}
				}
		);
		setBigPadding(sw);
		body.addView(sw, PARAMS_MW);
		return sw;
	}

	public String getDialogName() {
		// Drops everything from the last underscore onward, then keeps the text after the last
		// dot. For example, the tag "a.b.MyDialog_2" becomes "MyDialog". A null tag, or one with
		// no dot, gives "Unknown".
		String name = getTag();

		if (name != null) {
			int k = name.lastIndexOf("_");
			if (k != -1) {
				name = name.substring(0, k);
			}
			k = name.lastIndexOf(".");
			if (k != -1) {
				return name.substring(k + 1);
			}
		}
		return "Unknown";
	}
}
