package com.peltavik.songs.amardig;

import android.content.Context;

/* Screen facts that the column grid reads. */
final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean useDynamicColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_dynamic_columns);
    }

    /* The screen width in dp. */
    static int getScreenWidth(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
