/*
 * Reserves space for, and draws, the theme's list divider in front of RecyclerView items whose
 * view holder says it is selectable; holders that don't implement SelectableViewHolder use
 * includeByDefault. getItemOffsets sizes the gap before each item: edge spacing before the first
 * real item (after the header) and after the last, plus padding and the divider's thickness where
 * a divider goes. onDraw then paints the divider at the far end of that gap, touching the item.
 * Both methods branch on the orientation fixed in the constructor, and both use shouldDrawDivider
 * so gaps and drawn lines agree.
 */
package com.prinelin.alan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{

    /**
     * Lets each view holder decide whether a divider comes before its item.
     */
    public interface SelectableViewHolder
    {
        boolean isSelectable();
    }

    /**
     * Its intrinsic height (vertical) or width (horizontal) is the divider's thickness in both the
     * offsets and the drawing.
     */
    private Drawable divider;
    private int orientation;
    /**
     * When true, position 0 is treated as a header, so position 1 counts as the first item for
     * edge spacing.
     */
    private boolean hasHeader;
    /**
     * Nothing in this class assigns it, so it stays false and holders without SelectableViewHolder
     * get no divider.
     */
    private boolean includeByDefault;
    /**
     * Extra gap added before every item that gets a divider.
     */
    private int padding;
    private int edgeSpacing;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayoutManager orientations are accepted; anything else fails before
        // any field is set.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
        {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgeSpacing = padding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent)
    {
        // The holder's own answer wins; otherwise the default flag decides.
        RecyclerView.ViewHolder p = parent.getChildViewHolder(view);
        if (p != null && p instanceof SelectableViewHolder)
            return ((SelectableViewHolder) p).isSelectable();
        else
            return includeByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // Layout position, not on-screen child index, so header and last-item checks match adapter
        // positions.
        int pos = parent.getChildLayoutPosition(view);
        int offset = 0;
        int tailOffset = 0;
        // With a header and 5 items, position 1 gets edgeSpacing in front and position 4 gets it
        // behind; with a single item it is first, so only the leading spacing applies.
        if (pos == (hasHeader ? 1 : 0))
            offset = edgeSpacing; //first item
        else if (pos == parent.getAdapter().getItemCount() - 1)
            tailOffset = edgeSpacing; //last item
        // Position 0 never gets a divider gap, whether or not it is a header.
        if (pos > 0 && shouldDrawDivider(view, parent))
        {
            offset += padding;
            if (orientation == LinearLayout.VERTICAL)
            {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // For example, with a 2px divider, padding 16 and edgeSpacing 16, the first item
                // after the header gets 2 + 16 + 16 = 34px above it.
                outRect.set(0, divider.getIntrinsicHeight() + offset, 0, tailOffset);
            }
            else
            {
                outRect.set(divider.getIntrinsicWidth(),0,0,0);
                outRect.set(divider.getIntrinsicWidth() + offset,0,tailOffset,0);
            }
        }
        else
        {
            // No divider here, so only edge spacing (or zero) is applied.
            if (orientation == LinearLayout.VERTICAL)
                outRect.set(0, offset, 0, tailOffset);
            else
                outRect.set(offset, 0, tailOffset, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        if (orientation == LinearLayout.VERTICAL)
        {
            // A vertical divider spans the parent's width inside its horizontal padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            for (int i = 1; i < childCount; i++) //skip the first view, it shouldn't have divider BTW, if that view is pushed offscreen on scroll, this would be invisible
            {
                // Children are indexed in on-screen order, so index 0 is the first laid-out view,
                // not necessarily adapter position 0.
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent))
                {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // The divider ends at the top of the child's margin box, in the gap that
                    // getItemOffsets leaves before it, and follows its translation, rounded to the
                    // nearest pixel, so it moves with item animations.
                    final int dividerTop = child.getTop() - params.topMargin - height + (int) (child.getTranslationY() + 0.5f);
                    final int dividerBottom = dividerTop + height;
                    // The padding and edge spacing reserved by getItemOffsets lie above this
                    // rectangle, so the line sits right against the item.
                    divider.setBounds(left, dividerTop, right, dividerBottom);
                    divider.draw(c);
                }
            }
        }
        else
        {
            // A horizontal divider spans the parent's height inside its vertical padding.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();

            final int width = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) //skip the first view
            {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child,parent))
                {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Mirrors the vertical case: the divider ends at the child's left margin edge
                    // and follows its X translation, rounded to the nearest pixel.
                    final int dividerLeft = child.getLeft() - params.leftMargin - width + (int) (child.getTranslationX() + 0.5f);
                    final int dividerRight = dividerLeft + width;
                    divider.setBounds(dividerLeft, top, dividerRight, bottom);
                    divider.draw(c);
                }
            }
        }

    }
}
