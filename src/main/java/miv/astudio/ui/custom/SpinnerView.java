package miv.astudio.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

@SuppressWarnings("unused")
public class SpinnerView extends AppCompatSpinner {
    private boolean enableSelectSelectedFlag = false;

    public SpinnerView(Context context) {
        super(context);
    }

    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // This has to be compared before super.setSelection changes the selected position.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        // When the position changed, the normal selection notification runs. The extra call
        // happens only for a repeat of the current position.
        if (sameSelected && enableSelectSelectedFlag) {
            // Spinner does not support reselecting the same value, so workaround when
            // selection did not change
            AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
            if (listener != null)
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        // This has to be compared before super.setSelection changes the selected position.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && enableSelectSelectedFlag) {
            // Spinner does not support reselecting the same value, so workaround when
            // selection did not change
            AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
            if (listener != null)
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    /**
     * Enable select selected.
     * Enable selection for spinner selected item
     * @return view
     */
    public SpinnerView enableSelectSelected() {
        // Off by default. Once enabled it stays on for this view.
        enableSelectSelectedFlag = true;
        return this;
    }
}
