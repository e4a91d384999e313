/*
 * Toggle drawables for a vertical menu: down arrow shows, up arrow hides.
 */
package miv.astudio.ui.btnmenu;

import miv.astudio.R;

public class MenuVParams extends MenuParams {
    public MenuVParams() {
        showButtonId = R.drawable.triangle_button_down;
        hideButtonId = R.drawable.triangle_button_up;
    }
}
