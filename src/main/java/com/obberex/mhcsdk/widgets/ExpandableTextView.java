/*
 * Shows text cut to at most three lines with a trailing "See more" link, and after a tap shows the
 * whole text followed by a "less" link that collapses it again. Every public setText stores the
 * caller's text in originalText and posts applyTruncation, which runs after the view has laid out
 * the text and then replaces what is displayed through super.setText, so the stored original is
 * never overwritten. The two ClickableSpans flip isExpanded and call setText with originalText,
 * which re-enters the same path. Touch handling passes presses to the view only when they land on
 * a link span.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.obberex.mhcsdk.utils.ThemeManager;

public class ExpandableTextView extends AppCompatTextView {
    private static final String ELLIPSIS = "... ";
    private static final String COLLAPSE_TEXT = "less";
    private static final String EXPAND_TEXT = "See more";
    private static final int MAX_COLLAPSED_LINES = 3;
    private static final String TAG = "ExpandableTextView";

    /**
     * The text exactly as last given to setText, without ellipsis or link; both link handlers
     * restore from it, so it must never hold the decorated form.
     */
    private CharSequence originalText;
    /**
     * Chooses the branch in applyTruncation and is changed only by the link taps, so text set
     * while expanded is shown in full with "less" appended.
     */
    private boolean isExpanded = false;

    private String themeElement;
    private String themeSubElement;

    public ExpandableTextView(Context context) {
        super(context);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Make links clickable and disable default ellipsizing
        setMovementMethod(LinkMovementMethod.getInstance());
        setEllipsize(null);
    }

    /**
     * These keys are read only when applyTruncation styles a link, so they take effect for text
     * set after this call.
     */
    public void setTheme(String themeElement, String themeSubElement) {
        this.themeElement = themeElement;
        this.themeSubElement = themeSubElement;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        originalText = text;
        super.setText(text, type);
        // Line count and layout exist only after a layout pass, so truncation is deferred with
        // post; if layout is still missing, the exception is caught and logged and the text stays
        // as set.
        post(this::applyTruncation);
    }

    private void applyTruncation() {
        try {
            // A collapsed view with three lines or fewer is left as is, and an expanded one always
            // gets the "less" link.
            if (!isExpanded && getLineCount() > MAX_COLLAPSED_LINES) {
                // Find the end of the last visible line
                int end = getLayout().getLineEnd(MAX_COLLAPSED_LINES - 1);
                // Trim the text to make space for "See more"
                String trimmedText = originalText.toString();
                if (originalText.length() > end) {
                    // Example: if the third line ends at offset 150 in a 400-character text, end
                    // becomes 138, the first 138 characters are kept and trimmed, and " ... See
                    // more" is appended. With end below 12 the method returns and nothing is
                    // truncated.
                    end = end - (ELLIPSIS.length() + EXPAND_TEXT.length()); // remove 12 chars for ELLIPSIS + EXPAND_TEXT
                    if (end < 0)
                        return;
                    trimmedText = originalText.subSequence(0, end).toString();
                }
                trimmedText = trimmedText.trim() + " " + ELLIPSIS + EXPAND_TEXT;

                SpannableString spannable = new SpannableString(trimmedText);
                // The span covers only the final EXPAND_TEXT characters, so taps elsewhere in the
                // text do nothing.
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        setMaxLines(Integer.MAX_VALUE);
                        isExpanded = true;
                        setText(originalText);
                    }
                }, trimmedText.length() - EXPAND_TEXT.length(), trimmedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                Spannable styleSpannable = ThemeManager.styleSpannableString(getContext(), spannable,
                        trimmedText.length() - EXPAND_TEXT.length(), trimmedText.length(), themeElement, themeSubElement);
                // super.setText skips the override, so originalText is kept and no further
                // truncation is posted, which would otherwise repeat on every run.
                super.setText(styleSpannable, BufferType.SPANNABLE);
            } else if (isExpanded) {
                String fullText = originalText.toString() + " " + COLLAPSE_TEXT;
                SpannableString spannable = new SpannableString(fullText);
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        isExpanded = false;
                        // The collapse link re-limits the line count before setText so the
                        // collapsed branch runs again on the restored text.
                        setMaxLines(MAX_COLLAPSED_LINES + 1);
                        setText(originalText);
                    }
                }, fullText.length() - COLLAPSE_TEXT.length(), fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                Spannable styleSpannable = ThemeManager.styleSpannableString(getContext(), spannable,
                        fullText.length() - COLLAPSE_TEXT.length(), fullText.length(), themeElement, themeSubElement);
                super.setText(styleSpannable, BufferType.SPANNABLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while applying truncation: " + e);
        }
    }

    // Handle link clicks only, not the entire TextView clicks
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence text = getText();
        if (text instanceof Spannable) {
            Spannable buffer = (Spannable) text;
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch point from view coordinates to layout coordinates by removing
                // padding and adding scroll, so the offset lookup matches the drawn text.
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                x += getScrollX();
                y += getScrollY();

                Layout layout = getLayout();
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(offset, offset, ClickableSpan.class);

                // Only DOWN or UP over a ClickableSpan reaches the superclass, which hands it to
                // LinkMovementMethod; every other event returns false, so the view does not
                // consume it.
                if (link.length > 0) {
                    return super.onTouchEvent(event);
                }
            }
        }
        return false;
    }
}
