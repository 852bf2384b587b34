/*
 * Keeps a pixel offset computed as half the list size minus half an item size, and runs every
 * smooth scroll through a BaseSmoothScroller that is given this manager and the stored context.
 */
package com.velvitia.face.follow.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

public class BaseLinearLayoutManager extends LinearLayoutManager {

	static final String TAG = "BaseLinearLayoutManager";
	
	private static final float SCROLL_SPEED = 70f;
	
	Context context;
	public BaseLinearLayoutManager(Context context, int centerOffset) {
        super(context);
        this.context = context;
        this.centerOffset = centerOffset;
    }

	/**
	 * Field initializers run before the constructor body, so 480 is always replaced by the
	 * constructor argument.
	 */
	int centerOffset = 480; // 반폭 또는 반 높이로 설정
	
	/**
	 * 최초 컨트롤 생성
	 * (screen.width() / 2) - (selcted_item.getWidth() / 2) 
	 */
	boolean centerOffsetSet = false;
	/**
	 * Turns true only after setCenterOffset receives two non-zero sizes; the constructor value
	 * never sets it.
	 */
	public boolean isCenterOffsetSet()
	{
		return centerOffsetSet;
	}
	
	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView,
	        RecyclerView.State state, int position) {
	    RecyclerView.SmoothScroller linearSmoothScroller = new BaseSmoothScroller(this, context);

	    linearSmoothScroller.setTargetPosition(position);
	    startSmoothScroll(linearSmoothScroller);
	}
	
	public void setCenterOffset(int recyclerSize, int viewSize)
	{
		if(recyclerSize==0 || viewSize==0)
			return;
		
		// Integer division, e.g. recycler 1080 and item 200 give 540 - 100 = 440.
		this.centerOffset = (recyclerSize/2) - (viewSize / 2);
		centerOffsetSet = true;
		
		Log.d(TAG, "setCenterOffset================================= recycler : "+recyclerSize+", item : "+viewSize+", centeroff : "+centerOffset);
	}
}
