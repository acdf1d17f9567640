/*
 * Callback contract for dragging a ListView item: start and stop hooks, plus onDrag on each move
 * returning an int.
 */
package com.galsaren.DragNDrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	int onDrag(int x, int y, ListView listView, int itemToBeDragged, View currItemView);
	void onStartDrag(View itemView);
	void onStopDrag(View itemView);
}
