package com.alvaza.lagubudidoremioffline.donate;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout whose number of columns is adjusted to the width of the RecyclerView
 * it is attached to.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/** 
	 * The span count that was last set; used as the base for recomputing it.
	 */
	protected int spanCount;

	/**
	 * Weak so that a detached RecyclerView is not kept alive by its layout manager.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	
    /**
     * @param context
     * The context that will be running this on.
     * 
     * @param spanCount The initial number of columns.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) { 
        super(context, spanCount);
	}

    /**
     * On tablets, searches from the given span count upwards for the span count whose
     * column width in the view best matches the column width the given span count
     * would have across the screen.
     * 
     * @param previousSpanCount The span count to start from.
     * 
     * @return the span count to use
     */
    protected final int computeSpanCount(int previousSpanCount) {
    	RecyclerView recyclerView = 
    		recyclerViewRef.get();
    	
    	if (null == recyclerView) {
    		return previousSpanCount;
    	}

    	// Before the first layout the width is 0, so the count is kept and recomputed by a
    	// one-shot listener.
    	if (recyclerView.getWidth() == 0) {
    		// Retry once the view has been laid out
    		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanCountLayoutListener(recyclerView));
    			
    		return previousSpanCount;
    	}

    	Context context = recyclerView.getContext();

    	if (ScreenUtils.isTablet(context)) {
    		int width = recyclerView.getWidth();
    		// previousSpanCount must be above 0. Example: screen 1200, previous 3 gives
    		// columnWidth 400.
    		int columnWidth =
    			ScreenUtils.getScreenWidth(context) / previousSpanCount;
    		int step = 0;
    		int bestProximity = Integer.MAX_VALUE;
    		int spanCount = previousSpanCount;
    		int lastProximity = Integer.MAX_VALUE;

    		// Tests previousSpanCount up to previousSpanCount + 8 and stops as soon as the
    		// proximity grows. Example: width 1200 and columnWidth 400 give proximity 0 at 3, then
    		// 100 at 4, so 3 is returned.
    		while (step < 9) {
    			int testSpanCount =
    				previousSpanCount + step;
    			int proximity =
    				Math.abs(width / testSpanCount - columnWidth);

    			if (proximity < bestProximity) {
    				spanCount = 
    					testSpanCount;
    				bestProximity =
    					proximity;
    			} else if (proximity > lastProximity) {
    				// Moving away from the best match, stop testing
    				return spanCount;
    			}
    			step++;
    			lastProximity = proximity;
    		}
    		return spanCount;
    	}

		return previousSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Each attach recomputes from the last count set.
        recyclerViewRef =
        	new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }
    
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef =
        	new WeakReference<>(null);
    }
    
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
    	this.spanCount =
    		spanCount;
    }
    
    /**
     * Recomputes the span count once the RecyclerView has a width.
     */
    protected final class SpanCountLayoutListener
      implements ViewTreeObserver.OnGlobalLayoutListener
    {
    	private RecyclerView recyclerView;
    	
        /**
         * @param recyclerView The listened view
         */
        public SpanCountLayoutListener (RecyclerView recyclerView) {
            this.recyclerView =
            	recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
        	// Clean when finished
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            	this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
            	this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Uses whatever layout manager the view holds at that time.
            GridLayoutManager layoutManager =
            	(GridLayoutManager)this.recyclerView.getLayoutManager();

            // Adds another listener if the width is still 0.
            int spanCount =
            	ColumnGridLayoutManager.this.computeSpanCount(
            		ColumnGridLayoutManager.this.spanCount); 
            
            layoutManager.setSpanCount(spanCount);
        }
    }
}
