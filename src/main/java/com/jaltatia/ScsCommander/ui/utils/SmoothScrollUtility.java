/*
 * Scrolls a ListView just enough to bring the bottom of a row into view when that row is the last
 * visible one and extends past the list's bottom edge. The scroll distance and its duration are
 * both worked out from the screen coordinates of the list and the row.
 */
package com.jaltatia.ScsCommander.ui.utils;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jaltatia.ScsCommander.logging.ScsLog;

public class SmoothScrollUtility {
    private static ScsLog Log = new ScsLog(SmoothScrollUtility.class);

    // This is a generic method that checks if the view is not completely in view, then scrolls to reveal the complete row.
    public static void smoothScrollIfRowInVisible(View expandedRowView, ListView listView) {
        Log.d("ScsCommander", "smoothScrollIfRowInVisible " + expandedRowView);
        int position = 0;
        try {
            // A NullPointerException from getPositionForView ends the method without scrolling.
            position = listView.getPositionForView(expandedRowView);
        } catch (NullPointerException e) {
            Log.e("ScsCommander", "NPE getPositionForView ParentView is null", e);
            return;
        }
        if (position != AdapterView.INVALID_POSITION){
            Log.d("ScsCommander", "smoothScrollToPosition: " + position);
            try {
                // the smooth scrolling will only happen if the current position is the last visible row
                if (position == listView.getLastVisiblePosition()) {
                    int list[] = new int[2];
                    listView.getLocationOnScreen(list);
                    // Screen y of the list's bottom edge.
                    int listViewBottom = list[1] + listView.getHeight();

                    expandedRowView.getLocationOnScreen(list);
                    int rowY = list[1];
                    int rowBottom = rowY + expandedRowView.getHeight();

                    if (rowBottom > listViewBottom) {
                        // The hidden part of the row: with row height 400, rowY 800 and list
                        // bottom 1000 it is 400 − 200 = 200 px. The duration scales to 500 ms for
                        // a full row height, here 200 × 500 / 400 = 250 ms.
                        int initialScroll = expandedRowView.getHeight() - (listViewBottom - rowY);
                        listView.smoothScrollBy(
                                initialScroll,
                                ((initialScroll) * 500) / expandedRowView.getHeight());
                    }
                }
            } catch (NoSuchMethodError e) {
                // Reached on API levels without smoothScrollBy; the list is left unscrolled.
                Log.d("ScsCommander", "smoothScrollToPosition does not exist. API Level 7");
            }
        }
    }
}
