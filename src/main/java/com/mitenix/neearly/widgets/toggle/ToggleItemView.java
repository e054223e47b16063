/*
 * Wraps one inflated toggle item layout and holds its view, text view and separator for a toggle
 * switch widget.
 */
package com.mitenix.neearly.widgets.toggle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mitenix.neearly.R;

public class ToggleItemView {

    private TextView textView;
    private View separator, view;

    public ToggleItemView(Context context) {
        // With a null parent, the layout's root params are not applied until the view is added to
        // a parent.
        this(LayoutInflater.from(context).inflate(R.layout.widget_toggle_switch_item, null));
    }

    public ToggleItemView(View view) {
        this.view = view;
        this.textView = (TextView) view.findViewById(R.id.text_view);
        this.separator = view.findViewById(R.id.separator);
    }

    public View getView() {
        return view;
    }

    public TextView getTextView() {
        return textView;
    }

    public View getSeparator() {
        return separator;
    }

    public void showSeparator() {
        getSeparator().setVisibility(View.VISIBLE);
    }

    public void hideSeparator() {
        // INVISIBLE rather than GONE keeps the separator's space, so items keep the same size.
        getSeparator().setVisibility(View.INVISIBLE);
    }
}
