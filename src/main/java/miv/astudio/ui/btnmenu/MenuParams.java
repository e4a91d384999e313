/*
 * Drawable ids used by ButtonsMenu for its toggle in the closed and open states.
 */
package miv.astudio.ui.btnmenu;

public class MenuParams {
    public int hideButtonId;
    public int showButtonId;
}
