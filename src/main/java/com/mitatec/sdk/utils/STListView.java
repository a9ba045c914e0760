/*
 * A ListView that measures its height as if unbounded, so every row is laid out instead of
 * scrolling inside a fixed window.
 */
package com.mitatec.sdk.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class STListView extends ListView {
    private static Context mContext = null;
    public STListView(Context context) {
        super(context);
    }

    public STListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public STListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public STListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度不受限，展开全部条目
        int heightExpandSpec = View.MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightExpandSpec);
    }

}
