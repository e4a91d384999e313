/*
 * Toggle drawables for a horizontal menu: right arrow shows, left arrow hides.
 */
package miv.astudio.ui.btnmenu;

import miv.astudio.R;

public class MenuHParams extends MenuParams {
    public MenuHParams() {
        showButtonId = R.drawable.triangle_button_right;
        hideButtonId = R.drawable.triangle_button_left;
    }
}
