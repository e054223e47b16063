package com.mitenix.neearly.widgets.cswitch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.mitenix.neearly.R;
import com.mitenix.neearly.widgets.toggle.ToggleItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of toggle items, one per label in android:entries, of which exactly one is checked; a tap
 * checks the tapped item. Position 0 is checked until another is chosen.
 */
public class ToggleSwitch extends LinearLayout {

    private final List<ToggleItemView> items = new ArrayList<>();
    private int checkedPosition = 0;

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        // Labels come from android:entries in the layout XML.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] labels = a.getTextArray(0);
        a.recycle();
        // Without entries there are no items, and nothing is styled as checked.
        if (labels == null) {
            return;
        }

        for (int i = 0; i < labels.length; i++) {
            // A final copy of i, for the click listener to capture.
            final int position = i;
            ToggleItemView item = new ToggleItemView(context);
            item.getTextView().setText(labels[i]);
            // Every item but the last is followed by a separator line.
            if (i < labels.length - 1) {
                item.showSeparator();
            } else {
                item.hideSeparator();
            }
            item.getView().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCheckedTogglePosition(position);
                }
            });
            // Zero width with weight 1 gives every item an equal share of the row.
            addView(item.getView(), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            items.add(item);
        }
        // Applies the checked styling to position 0 once all items exist.
        setCheckedTogglePosition(checkedPosition);
    }

    public int getCheckedTogglePosition() {
        return checkedPosition;
    }

    /**
     * The checked item gets the dark background with white text, the others the plain text colour.
     */
    public void setCheckedTogglePosition(int position) {
        // Not range-checked: a position outside the items is stored, but no item is then styled as
        // checked.
        checkedPosition = position;
        for (int i = 0; i < items.size(); i++) {
            boolean checked = i == position;
            ToggleItemView item = items.get(i);
            item.getView().setSelected(checked);
            item.getView().setBackgroundColor(checked
                    ? ContextCompat.getColor(getContext(), R.color.colorNeearlyDark)
                    : Color.TRANSPARENT);
            item.getTextView().setTextColor(checked
                    ? Color.WHITE
                    : ContextCompat.getColor(getContext(), R.color.colorText));
        }
    }

    /**
     * Only affects items that already exist, which is every item built from entries.
     */
    public void setTypeface(Typeface typeface) {
        for (ToggleItemView item : items) {
            item.getTextView().setTypeface(typeface);
        }
    }
}
