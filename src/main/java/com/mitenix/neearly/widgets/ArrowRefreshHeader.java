package com.mitenix.neearly.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.scwang.smartrefresh.layout.a.f;
import com.scwang.smartrefresh.layout.a.i;
import com.scwang.smartrefresh.layout.b.b_2;
import com.scwang.smartrefresh.layout.f.a_2;
import com.scwang.smartrefresh.layout.f.c;
import com.scwang.smartrefresh.layout.f.e;

public class ArrowRefreshHeader extends c<ArrowRefreshHeader> implements f {

    public ArrowRefreshHeader(Context context) {
        // An instance built in code passes no attributes and no default style.
        this(context, null, 0);
    }

    public ArrowRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        a_2 bezierCircleHeader = new a_2();
        bezierCircleHeader.a(0xffe56c54);
        b(bezierCircleHeader);

        e materialHeader = new e();
        materialHeader.a(0xffe56c54);
        a(materialHeader);
    }

    @Override
    public void a(i refreshLayout, b_2 oldState, b_2 newState) {
        View arrayView = b;
        // PullDownToRefresh falls through, so the view is shown and its rotation reset to 0.
        // States not listed leave the view as it is.
        switch (newState) {
            case PullDownToRefresh:
                arrayView.setVisibility(View.VISIBLE);
            case ReleaseToTwoLevel:
                arrayView.animate().rotation(0);
                break;
            case ReleaseToRefresh:
                // Rotation is in degrees; animate() replaces any rotation still running on this
                // view.
                arrayView.animate().rotation(180);
                break;
            case Refreshing:
            case RefreshReleased:
            case Loading:
                arrayView.setVisibility(View.GONE);
                break;
        }
    }
}
