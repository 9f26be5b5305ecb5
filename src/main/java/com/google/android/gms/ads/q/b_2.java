/*
 * Lays out only its first child, centred, and measures itself from that child or, when it is
 * missing or gone, from the d size held by the k60 delegate. Every listener, size and unit id
 * getter and setter forwards to that single k60 instance, so the view keeps none of these values
 * itself.
 */
package com.google.android.gms.ads.q;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.d;
import com.google.android.gms.internal.ads.k2;
import com.google.android.gms.internal.ads.k60;
import com.google.android.gms.internal.ads.mc;

@k2
public final class b_2 extends ViewGroup {
    /**
     * Created once in the constructor and not reassigned in the shown code; all accessors below
     * read and write through it.
     */
    private k60 a;

    protected b_2(Context context) {
        super(context);
        this.a = new k60();
    }

    public final com.google.android.gms.ads.a_2 getAdListener() {
        return this.a.b();
    }

    public final d getAdSize() {
        return this.a.c();
    }

    public final String getAdUnitId() {
        return this.a.e();
    }

    // center the first child inside this view
    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View childAt = getChildAt(0);
        // A gone child is not repositioned.
        if (childAt != null && childAt.getVisibility() != View.GONE) {
            int measuredWidth = childAt.getMeasuredWidth();
            int measuredHeight = childAt.getMeasuredHeight();
            // Offsets are relative to this view: for a 320-wide view and a 300-wide child, (320 -
            // 300) / 2 = 10, so the child spans 10 to 310; an odd leftover pixel goes to the
            // right, and a child wider than the view gets a negative offset and overflows both
            // sides equally.
            int childLeft = (((right - left) - measuredWidth) / 2);
            int childTop = (((bottom - top) - measuredHeight) / 2);
            childAt.layout(childLeft, childTop, measuredWidth + childLeft, measuredHeight + childTop);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = 0;
        int measuredHeight;
        View childAt = getChildAt(0);
        if (childAt != null && childAt.getVisibility() != View.GONE) {
            // measureChild applies this view's padding to the specs handed to the child, and the
            // child's measured size then becomes the wanted size.
            measureChild(childAt, widthMeasureSpec, heightMeasureSpec);
            measuredWidth = childAt.getMeasuredWidth();
            measuredHeight = childAt.getMeasuredHeight();
        } else {
            // without a visible child, fall back to the ad size
            d adSize = null;
            // getAdSize forwards to the delegate; a NullPointerException there is logged through
            // mc.d and treated as no size instead of failing the measure pass.
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                mc.d("Unable to retrieve ad size.", e);
            }
            if (adSize != null) {
                Context context = getContext();
                measuredWidth = adSize.d(context);
                measuredHeight = adSize.b(context);
            } else {
                // Width is still 0 from its initial value, so with no child and no size the view
                // asks for 0 by 0, raised only by the minimums below.
                measuredHeight = 0;
            }
        }
        // The suggested minimums are the larger of the view's minWidth/minHeight and its
        // background's minimum size.
        measuredWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());
        measuredHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());
        // resolveSize follows the parent's spec: EXACTLY uses the spec size, AT_MOST caps the
        // wanted size at it, UNSPECIFIED keeps the wanted size; for example, wanted 320 under
        // AT_MOST 300 gives 300.
        setMeasuredDimension(View.resolveSize(measuredWidth, widthMeasureSpec), View.resolveSize(measuredHeight, heightMeasureSpec));
    }

    public final void setAdListener(com.google.android.gms.ads.a_2 adListener) {
        this.a.m(adListener);
    }

    public final void setAdSize(d adSize) {
        this.a.n(adSize);
    }

    public final void setAdUnitId(String str) {
        this.a.o(str);
    }
}
