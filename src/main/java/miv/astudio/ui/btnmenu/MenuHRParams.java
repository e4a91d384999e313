/*
 * Toggle drawables for a horizontal menu with arrows reversed: left shows, right hides.
 */
package miv.astudio.ui.btnmenu;

import miv.astudio.R;

public class MenuHRParams extends MenuParams {
    public MenuHRParams() {
        showButtonId = R.drawable.triangle_button_left;
        hideButtonId = R.drawable.triangle_button_right;
    }
}
