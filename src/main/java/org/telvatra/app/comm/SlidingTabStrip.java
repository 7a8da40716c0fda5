/*
 * Lays out tab title views in a row and draws a coloured indicator under the selected tab, above a
 * full-width bottom border. A pager-style caller reports scrolling through setSelectionState, and
 * onDraw uses that position and offset to slide the indicator and blend its colour toward the next
 * tab. Colours come from a custom SlidingTabLayout.TabColorizer when one is set, and otherwise
 * from the built-in cycling default. Each setter calls invalidate so the strip redraws.
 */
package org.telvatra.app.comm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout
{
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int bottomBorderColor;
    
    private final int indicatorThickness;
    private final Paint indicatorPaint;
    private final DefaultTabColorizer defaultColorizer;
    private SlidingTabLayout.TabColorizer customColorizer;
    
    private int selectedPosition;
    private float selectionOffset;
    
    
    SlidingTabStrip(Context context)
    {
        this(context, null);
    }
    
    SlidingTabStrip(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A LinearLayout, being a ViewGroup, skips onDraw by default; this turns drawing back on
        // so the indicator gets painted.
        setWillNotDraw(false);
        
        final float density = getResources().getDisplayMetrics().density;
        
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        // The border colour is the theme's foreground colour with its alpha replaced by 0x26 out
        // of 0xFF.
        bottomBorderColor = withAlpha(outValue.data, (byte) 0x26);
    
        defaultColorizer = new DefaultTabColorizer();
        defaultColorizer.setColors(0xFF33B5E5);
    
        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);
    
        // 3 dp converted to pixels, so 6 px at density 2.
        indicatorThickness = (int) (3 * density);
        indicatorPaint = new Paint();
    }
    private static int withAlpha(int color, byte alpha)
    {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
    /**
     * ratio is the weight given to color1, and the result is always opaque. For example, red
     * values 255 and 0 with ratio 0.25 give 63.75, which truncates to 63.
     */
    private static int blendColors(int color1, int color2, float ratio)
    {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }
    
    /**
     * An offset of 0 puts the indicator entirely under position; larger values move it toward
     * position + 1.
     */
    void setSelectionState(int position, float positionOffset)
    {
        this.selectedPosition = position;
        this.selectionOffset = positionOffset;
        invalidate();
    }
    
    void setCustomColorizer(SlidingTabLayout.TabColorizer customColorizer)
    {
        this.customColorizer = customColorizer;
        invalidate();
    }
    
    /**
     * Clears any custom colorizer so that the given colours take effect.
     */
    void setDefaultColors(int... colors)
    {
        this.customColorizer = null;
        defaultColorizer.setColors(colors);
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColors = customColorizer != null ? customColorizer : defaultColorizer;
        
        if (childCount > 0)
        {
            // selectedPosition has to index an existing child, because getChildAt returns null
            // otherwise.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColors.getColor(selectedPosition);
            
            // Blending only happens while moving toward an existing next tab; on the last tab the
            // indicator stays put.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1))
            {
                int nextColor = tabColors.getColor(selectedPosition + 1);
                if (color != nextColor)
                {
                    color = blendColors(nextColor, color, selectionOffset);
                }
                
                View nextTitle = getChildAt(selectedPosition + 1);
                // Left and right edges are interpolated linearly, so a current left of 0, a next
                // left of 200 and an offset of 0.5 give 100.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }
            
            indicatorPaint.setColor(color);
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }
        
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }
    
    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer
    {
        
        private int[] colors;
        
        @Override
        public final int getColor(int position)
        {
            // Colours repeat by position, so with two colours position 3 uses colors[1]. An empty
            // array makes the modulo throw ArithmeticException.
            return colors[position % colors.length];
        }
        
        void setColors(int... colors)
        {
            this.colors = colors;
        }
        
    }
}
