/*
 * Wraps one panel that holds a list of icon buttons, a text label, a service status indicator and
 * a show/hide toggle. The panel stays GONE until a visible button is added and is hidden again by
 * clear. The toggle switches between an open state, where the list and label show, and a closed
 * one, taking its two drawables from MenuParams. Label text can be pulled on demand from an
 * optional provider.
 */
package miv.astudio.ui.btnmenu;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import miv.astudio.R;
import miv.astudio.common.calls.Call;
import miv.astudio.common.calls.CallBool;
import miv.astudio.ui.custom.ServiceStatusView;
import miv.astudio.ui.utils.UITools;

/**
 * Button panel with title and service status indicator
 */
public class ButtonsMenu {
    private static final String TAG = "ButtonsMenu";

    public interface UpdateLabelI {
        String getLabel();
    }

    private final ViewGroup viewGroup;
    private final LinearLayout linearLayout;
    private final TextView textLabel;
    private final ServiceStatusView serviceStatusView;
    private final View.OnClickListener clickListener;
    /**
     * Starts open, so the first toggle closes the list.
     */
    private boolean stateOpenFlag = true;
    private String lastLabel = "";
    private UpdateLabelI updateLabelI;

    /**
     * Views are looked up by id inside viewGroup; textLabel may be absent and is null-checked
     * wherever it is used.
     */
    public ButtonsMenu(ViewGroup viewGroup, MenuParams menuParams, CallBool onClick) {
        this.viewGroup = viewGroup;

        linearLayout = viewGroup.findViewById(R.id.buttonsList);
        textLabel = viewGroup.findViewById(R.id.buttonsTextLabel);
        serviceStatusView = viewGroup.findViewById(R.id.buttonsServiceStatus);
        Button button = viewGroup.findViewById(R.id.buttonsShowHideButton);
        FrameLayout buttonsListLayout = viewGroup.findViewById(R.id.buttonsListLayout);
        clickListener = view -> {
            // true XOR the flag is its negation, so each call flips between open and closed.
            boolean newState = true ^ stateOpenFlag;
            stateOpenFlag = newState;
            // only user clicks are reported, not programmatic toggles
            if (view != null && onClick != null) {
                onClick.back(newState);
            }

            if (textLabel != null) {
                textLabel.setVisibility(stateOpenFlag ? View.VISIBLE : View.INVISIBLE);
            }
            // Closing hides the label with INVISIBLE, so it keeps its space, but the list with
            // GONE, so the list collapses.
            buttonsListLayout.setVisibility((stateOpenFlag ? View.VISIBLE : View.GONE));
            button.setBackground(ContextCompat.getDrawable(viewGroup.getContext(), stateOpenFlag ? menuParams.hideButtonId : menuParams.showButtonId));
        };

        UITools.setClickListener(TAG, button, clickListener);

        hide();
    }

    /**
     * Toggles as if the button were pressed but with a null view, so the onClick callback given to
     * the constructor is not called.
     */
    public void onClick() {
        clickListener.onClick(null);
    }

    public void setServiceState(int stateId) {
        serviceStatusView.setState(stateId);
    }

    public ViewGroup getView() {
        return viewGroup;
    }

    public void messageToLeft() {
        if (textLabel != null) {
            ((LinearLayout) textLabel.getParent()).setGravity(Gravity.END);
        }
    }

    public void messageToTop() {
        // Moves the panel's second child to index 0; with fewer than two children nothing changes.
        if (viewGroup.getChildCount() >= 2) {
            View messageTextLabelView = viewGroup.getChildAt(1);
            viewGroup.removeViewAt(1);
            viewGroup.addView(messageTextLabelView, 0);
        }
    }

    public void setUpdateLabelListener(UpdateLabelI updateLabelI) {
        this.updateLabelI = updateLabelI;
        setUpdateLabelListener();
    }

    public void setLebel(final String label) {
        // Null labels and labels equal to the last one set are skipped, so repeated polls with
        // unchanged text leave the view untouched.
        if(label != null && !lastLabel.equals(label)) {
            lastLabel = label;
            if(textLabel != null) {
                textLabel.setText(lastLabel);
            }
        }
    }

    /**
     * Pulls the current text from the provider set by the other overload; does nothing until one
     * is set.
     */
    public void setUpdateLabelListener() {
        if (updateLabelI != null) {
            setLebel(updateLabelI.getLabel());
        }
    }

    private void hide() {
        viewGroup.setVisibility(View.GONE);
    }

    private void show() {
        viewGroup.setVisibility(View.VISIBLE);
    }

    public IconButton addButton(final int et, final int desc, Call onClick) {
        return addButton(et, desc, true, onClick);
    }

    public IconButton addButton(final int et, final int desc, final boolean visibility, Call onClick) {
        // A button added as invisible does not show the panel, so a menu holding only hidden
        // buttons stays GONE.
        if (visibility) {
            show();
        }
        IconButton iconButton = new IconButton(et, desc, visibility, onClick);
        iconButton.create(linearLayout);
        return iconButton;
    }

    public void addButton(IconButton iconButton) {
        show();
        iconButton.create(linearLayout);
    }

    public void addButton(IconButton iconButton, int index) {
        show();
        iconButton.create(linearLayout, index);
    }

    public void clear() {
        // Removes every button and hides the panel; the open flag keeps its value.
        linearLayout.removeAllViews();
        hide();
    }
}
