package miv.astudio.ui.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.LinkedList;
import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.calls.Call;
import miv.astudio.common.calls.CallInt;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.utils.UITools;

/**
 * The ChoiceListView
 */
@SuppressWarnings("unused")
public class ChoiceListView extends LinearLayout {

    /**
     * default constructor
     * @param context context
     */
    public ChoiceListView(Context context) {
        super(context);
    }

    /**
     * default constructor
     * @param context context
     * @param attrs attr
     */
    public ChoiceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private List<Object> dataList = null;
    private String dialogName;
    private boolean setMoveFlag = false;

    /**
     * Set params
     * @param dialogName dialog name
     * @param stringList list name
     * @param callIdInt listener
     */
    public void setParams(final String dialogName, List<?> stringList, CallInt callIdInt) {
        this.dialogName = dialogName;

        setOrientation(LinearLayout.VERTICAL);

        // The first element decides the type. Strings get their list index as id. Integers are
        // string ids used both as label and id. Other types add nothing.
        if (stringList != null && !stringList.isEmpty()) {
            if (stringList.get(0) instanceof String) {
                for (int i = 0; i < stringList.size(); i++) {
                    String name = (String) stringList.get(i);
                    add(name, false, i, null);
                }
            } else if (stringList.get(0) instanceof Integer) {
                for (int id : (List<Integer>) stringList)
                    add(A.s(id), false, id, null);
            }
        }
        this.callIdInt = callIdInt;
    }

    /**
     * enable moving
     * @param callMoveDownInt listener
     * @param dataList list
     */
    public void enableMove(final CallInt callMoveDownInt, List<?> dataList) {
        this.callMoveDownInt = callMoveDownInt;
        this.dataList = (List<Object>) dataList;
        setMoveFlag = true;
    }

    /**
     * enable moving
     * @param dataList list
     */
    public void enableMove(List<?> dataList) {
        enableMove(null, dataList);
    }

    /**
     * clear all bold style
     */
    public void clearBold() {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is taken to be a row inflated from list_item.
            LinearLayout layout = (LinearLayout) getChildAt(i);
            TextView textView = layout.findViewById(R.id.listItemNameTextView);
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * set bold for selected item by index
     * @param index - item index
     */
    public void setBoldByIndex(int index) {
        // index must refer to an existing row.
        LinearLayout layout = (LinearLayout) getChildAt(index);
        TextView textView = layout.findViewById(R.id.listItemNameTextView);
        textView.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Add item
     * @param nameId - string id
     * @return pmenu
     */
    public PMenu add(int nameId) {
        return add(A.s(nameId), false, nameId, null);
    }

    /**
     * Add item with show new activity
     * @param nameId - string id
     * @param clazz activity
     * @return pmenu
     */
    public PMenu add(int nameId, Class<? extends DialogFragmentEx> clazz) {
        return add(A.s(nameId), false, nameId, () -> A.show(clazz));
    }

    /**
     * Add item
     * @param name string name
     * @return pmenu
     */
    public PMenu add(String name) {
        return add(name, false, 0, null);
    }

    /**
     * Add item
     * @param name name
     * @param call listener
     * @return pmenu
     */
    public PMenu add(String name, Call call) {
        return add(name, false, call);
    }

    /**
     * Add item
     * @param nameId - string id
     * @param call listener
     * @return pmenu
     */
    public PMenu add(int nameId, Call call) {
        return add(A.s(nameId), false, call);
    }

    /**
     * Add item
     * @param name name
     * @param boldFlag enable bold style
     * @param call listener
     * @return pmenu
     */
    public PMenu add(String name, boolean boldFlag, Call call) {
        return add(name, boldFlag, 0, call);
    }

    /**
     * set id listener
     * @param callIdInt listener
     * @return view
     */
    public ChoiceListView setIdListener(CallInt callIdInt) {
        this.callIdInt = callIdInt;
        return this;
    }

    /**
     * set indx listener
     * @param callIndexInt listener
     * @return view
     */
    public ChoiceListView setIndexListener(CallInt callIndexInt) {
        this.callIndexInt = callIndexInt;
        return this;
    }

    private CallInt callIdInt;
    private CallInt callIndexInt;

    /**
     * Add item
     * @param name name
     * @param boldFlag enable bold style
     * @param id id
     * @param call listener
     * @return pmenu
     */
    public PMenu add(final String name, boolean boldFlag, final int id, final Call call) {
        final LinearLayout layout = (LinearLayout) View.inflate(getContext(), R.layout.list_item, null);

        final TextView textView = layout.findViewById(R.id.listItemNameTextView);
        textView.setText(name);
        if (boldFlag)
            textView.setTypeface(null, Typeface.BOLD);

        // Callback fields are read at click time, so listeners set after add still apply. The
        // index is looked up on click, so it follows moves and removals.
        UITools.setClickListener(dialogName + " sel " + name, (View) textView.getParent(), view -> {
            if (call != null)
                call.back();

            if (callIdInt != null)
                callIdInt.back(id);

            if (callIndexInt != null)
                callIndexInt.back(indexOfChild(layout));
        });

        addView(layout);

        // A row only gets a popup menu if moving was enabled before it was added, or if PMenu.add
        // is called.
        return new PMenu(layout);
    }

    /**
     * Remove view by position
     * @param pos view index
     */
    public void remove(int pos) {
        removeViewAt(pos);
    }

    /**
     * The PMenu
     */
    public class PMenu {
        private static final String TAG = "PMenu";
        private final LinearLayout linearLayout;

        /**
         * default constructor
         * @param linearLayout layout
         */
        public PMenu(LinearLayout linearLayout) {
            this.linearLayout = linearLayout;

            // enableMove has to come before the rows are added, or their move menus do not appear.
            if (setMoveFlag && dataList != null && dataList.size() > 1)
                initPopupMenu();
        }

        // disable sub menu sign
        public PMenu disableSubSign() {
            // INVISIBLE keeps the sign's space, so row layout does not shift.
            View view = linearLayout.findViewById(R.id.listItemSubView);
            view.setVisibility(INVISIBLE);
            return this;
        }

        private class Item {
            private final int textId;
            private final Call call;

            public Item(int textId, Call call) {
                this.textId = textId;
                this.call = call;
            }
        }

        private LinkedList<Item> list = null;

        private void initPopupMenu() {
            // Guard so the popup frame, its click listener and the item list are set up once per
            // row.
            if (list != null)
                return;
            list = new LinkedList<Item>();

            final FrameLayout menuFrame = linearLayout.findViewById(R.id.listItemPopUpMenu);
            menuFrame.setVisibility(View.VISIBLE);

            UITools.setClickListener(dialogName + " pop", menuFrame, view -> {
                final PopupMenu popupMenu = new PopupMenu(getContext(), menuFrame);
                for (Item item : list)
                    popupMenu.getMenu().add(1, item.textId, 1, A.s(item.textId));

                if (setMoveFlag) {
                    int index = indexOfChild(linearLayout);

                    // Move up is offered only when the row is not first. Move down is offered only
                    // when it is not last.
                    if (index > 0)
                        popupMenu.getMenu().add(1, R.string.move_up, 1, A.s(R.string.move_up));
                    if (index < getChildCount() - 1)
                        popupMenu.getMenu().add(1, R.string.move_down, 1, A.s(R.string.move_down));
                }

                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    int itemId = menuItem.getItemId();
                    if ((R.string.move_up == itemId) || (R.string.move_down == itemId))
                        try {
                            int idx = indexOfChild(linearLayout);
                            // Moving up is done as moving the previous row down. For a row at 3,
                            // row 2 is removed and reinserted at 3.
                            idx = R.string.move_up == itemId ? idx - 1 : idx;
                            View v = getChildAt(idx);
                            removeViewAt(idx);
                            addView(v, idx + 1);

                            // dataList is swapped the same way so its order stays aligned with the
                            // row order. This relies on both starting in the same order.
                            if (dataList != null)
                                synchronized (Config.apply()) {
                                    Object object = dataList.remove(idx);
                                    dataList.add(idx + 1, object);
                                }

                            // For both directions the callback gets the upper index of the swapped
                            // pair.
                            if (callMoveDownInt != null)
                                callMoveDownInt.back(idx);
                            // A failed move is logged and falls through to the custom items.
                            return true;
                        } catch (Exception e) {
                            L.e(TAG, dialogName + " pop " + A.s(itemId), e);
                        }

                    // Every custom item with a matching id runs. Each failure is logged without
                    // stopping the rest.
                    for (Item item : list)
                        if (item.textId == itemId && item.call != null)
                            try {
                                item.call.back();
                            } catch (Exception e) {
                                L.e(TAG, dialogName + " pop " + A.s(itemId), e);
                            }
                    return true;
                });

                popupMenu.show();
            });
        }

        /**
         * add item in pmenu
         * @param nameId string id
         * @param call listener
         * @return pmenu
         */
        public PMenu add(int nameId, Call call) {
            initPopupMenu();
            list.add(new Item(nameId, call));
            return this;
        }
    }

    private CallInt callMoveDownInt;
}
