/*
 * Keeps an image button's state (icon, description, enabled, visible, disable-after-click) apart
 * from its view, so state can be set before create builds the ImageButton, and setters work before
 * or after it. create adds the view to a parent and sizes it from the static SIZE, PADDING and
 * MARGIN. updateState applies only what differs in another State, and remove detaches the view
 * from the parent used by create.
 */
package miv.astudio.ui.btnmenu;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.Dupable;
import miv.astudio.common.Utils;
import miv.astudio.common.calls.Call;
import miv.astudio.ui.utils.UITools;

public class IconButton {
    private static final String TAG = "IconButton";

    /**
     * Shared by every button and read by create and setSize, so they must be set before buttons
     * are created.
     */
    public static int SIZE, PADDING, MARGIN;
    /**
     * Null until create runs; the setters record state and touch the view only when it exists.
     */
    private ImageButton imageButton;
    private ViewGroup viewGroup;
    /**
     * The State given to the first constructor is stored as is, so the caller and this button
     * share one object.
     */
    private final State state;
    private final Call onClick;

    public static class State implements Dupable {
        public int iconId;
        public boolean enabled = true;
        public boolean visibility = true;
        public boolean disableAfterClick = false;
        public String desc = null;

        public State() {}

        public State(int iconId, String desc) {
            this.iconId = iconId;
            this.desc = desc;
        }

        public State(int iconId, int descId) {
            this(iconId, A.s(descId));
        }

        @Override
        public State dup() {
            // Copies every field into a new State.
            State dupState = new State(iconId, desc);
            dupState.visibility = visibility;
            dupState.disableAfterClick = disableAfterClick;
            dupState.enabled = enabled;
            return dupState;
        }
    }

    public IconButton(State state, Call call) {
       this.state = state;
       this.onClick = call;
    }

    public IconButton(final int et, final String desc, final boolean visibility, Call call) {
        this.state = new State(et, desc);
        this.state.visibility = visibility;
        this.onClick = call;
    }

    public IconButton(final int et, final String desc, Call call) {
        this(et, desc, true, call);
    }

    public IconButton(final int et, final int desc, final boolean visibility, Call call) {
        this(et, A.s(desc), visibility, call);
    }

    public IconButton(final int et, final int desc, Call call) {
        this(et, desc, true, call);
    }

    public void create(ViewGroup viewGroup) {
        create(viewGroup, -1); // append at the end
    }

    /**
     * An index of -1 appends the button at the end.
     */
    public void create(ViewGroup viewGroup, int index) {
        this.viewGroup = viewGroup;
        imageButton = new ImageButton(viewGroup.getContext());
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageButton.setBackground(ContextCompat.getDrawable(viewGroup.getContext(), R.drawable.round_button));
        imageButton.setImageResource(state.iconId);
        if (state.desc != null) {
            imageButton.setContentDescription(state.desc);
        }
        UITools.setClickListener(TAG + "_" + state.desc + "_" + state.iconId, imageButton, view -> {
            // The click first disables the button when disableAfterClick is set, then runs the
            // callback, so repeat clicks are ignored until something enables it again.
            if (state.disableAfterClick) {
                setEnabled(false);
            }
            if (onClick != null) {
                onClick.back();
            }
        });

        imageButton.setPadding(PADDING, PADDING, PADDING, PADDING);

        // Apply state
        if (!state.enabled) {
            // The listener and padding are set, and the state applied, before the view is added,
            // so a disabled or hidden state takes effect before it is first shown.
            setEnabled(false);
        }

        if (!state.visibility) {
            setVisibility(false);
        }

        if (index == -1) {
            viewGroup.addView(imageButton);
        } else {
            viewGroup.addView(imageButton, index);
        }
        // Layout params depend on the parent type, so they are set against the same parent the
        // view was just added to.
        setSize(viewGroup);
    }

    public void remove() {
        if (viewGroup != null) {
            viewGroup.removeView(imageButton);
        }
    }

    public ImageButton getImageButton() {
        return imageButton;
    }

    /**
     * Only fields that differ from newState are changed, so unchanged ones do not reset the view;
     * the setters also store the new values in this button's own state. A null description in
     * newState keeps the current one.
     */
    public void updateState(State newState) {
        state.disableAfterClick = newState.disableAfterClick; // apply at first

        if (state.visibility != newState.visibility) {
            setVisibility(newState.visibility);
        }

        if (state.enabled != newState.enabled) {
            setEnabled(newState.enabled);
        }

        if (state.iconId != newState.iconId) {
            setImage(newState.iconId);
        }

        if (newState.desc != null && !Utils.equals(state.desc, newState.desc)) {
            state.desc = newState.desc;
            if (imageButton != null) {
                imageButton.setContentDescription(newState.desc);
            }
        }

        if (imageButton != null) {
            imageButton.invalidate();
        }

        if (viewGroup != null) {
            viewGroup.invalidate();
        }
    }

    public void setVisibility(boolean visibility) {
        state.visibility = visibility;
        if(imageButton != null) {
            // Hiding uses GONE, so the button frees its slot in the row.
            imageButton.setVisibility(visibility ? ImageButton.VISIBLE : ImageButton.GONE);
        }
    }

    public void setImage(int iconId) {
        state.iconId = iconId;
        if(imageButton != null) {
            imageButton.setImageResource(iconId);
        }
    }

    public void setEnabled(boolean enabled) {
        state.enabled = enabled;
        if(imageButton != null) {
            imageButton.setEnabled(enabled);
        }
    }

    /**
     * Uses LinearLayout or FrameLayout params of SIZE by SIZE with MARGIN on every side, matching
     * the parent type.
     */
    public void setSize(ViewGroup viewGroup) {
        ViewGroup.MarginLayoutParams params = null;
        if (viewGroup instanceof LinearLayout) {
            params = new LinearLayout.LayoutParams(SIZE, SIZE);
            ((LinearLayout.LayoutParams) params).setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
        } else if (viewGroup instanceof FrameLayout) {
            params = new FrameLayout.LayoutParams(SIZE, SIZE);
            ((FrameLayout.LayoutParams) params).setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
        }
        imageButton.setLayoutParams(params);
    }
}
