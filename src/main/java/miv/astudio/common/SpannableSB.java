/*
 * Chainable SpannableStringBuilder whose appends and helpers return this subclass, so
 * head("Size").append(5).rn() builds "Size: 5" and a newline with the label in bold.
 */
package miv.astudio.common;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import miv.astudio.base.A;

public class SpannableSB extends SpannableStringBuilder {
    public SpannableSB head(int resId) {
        return head(A.s(resId));
    }

    /**
     * Bolds only the text just appended; an exclusive-exclusive span does not grow over later
     * appends, so the ": " separator stays plain. Empty text is logged but still gets the
     * separator.
     */
    public SpannableSB head(String text) {
        int start = length();
        append(text);

        if (start == length()) {
            L.e("SpannableSB", "text " + text);
        }

        setSpan(new StyleSpan(Typeface.BOLD), start, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(": ");
        return this;
    }

    /**
     * Numbers are appended as their decimal text.
     */
    public SpannableSB append(int num) {
        super.append(Integer.toString(num));
        return this;
    }

    public SpannableSB append(long num) {
        super.append(Long.toString(num));
        return this;
    }

    public SpannableSB append(String str) {
        super.append(str);
        return this;
    }

    public SpannableSB rn() {
        super.append("\n");
        return this;
    }

    public SpannableSB tab() {
        super.append("   ");
        return this;
    }

    public SpannableSB s() {
        super.append(" ");
        return this;
    }

    public SpannableSB m() {
        super.append(" - ");
        return this;
    }
}
