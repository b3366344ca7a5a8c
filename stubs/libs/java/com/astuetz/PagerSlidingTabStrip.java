// Stand-in for PagerSlidingTabStrip: one tab per page title of the ViewPager; a tab click selects its
// page, and a line under the selected tab follows the pager.
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout abas;
    private final Paint tinta = new Paint();
    private ViewPager pager;
    private int alturaIndicador = 8;
    private int atual;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        // The attributes are not read, unlike the library, which takes indicator and tab styling
        // from XML.
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tinta.setColor(0xFF666666);
        abas = new LinearLayout(context);
        addView(abas, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // The line jumps only when a page is selected; the library's indicator also slides along
        // with the swipe offset.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selecionar(position);
            }
        });
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        abas.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gives no tabs here, where the library's setViewPager throws
        // IllegalStateException.
        int n = adapter == null ? 0 : adapter.getCount();
        int margem = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < n; i++) {
            final int pos = i;
            TextView aba = new TextView(getContext());
            aba.setText(adapter.getPageTitle(i));
            aba.setGravity(Gravity.CENTER);
            aba.setPadding(margem, 0, margem, 0);
            aba.setOnClickListener(v -> pager.setCurrentItem(pos));
            abas.addView(aba, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        selecionar(pager.getCurrentItem());
    }

    public void setIndicatorColor(int color) {
        tinta.setColor(color);
        invalidate();
    }

    public void setIndicatorHeight(int px) {
        alturaIndicador = px;
        invalidate();
    }

    private void selecionar(int position) {
        atual = position;
        View aba = abas.getChildAt(position);
        if (aba != null) smoothScrollTo(aba.getLeft(), 0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View aba = abas.getChildAt(atual);
        if (aba != null) canvas.drawRect(aba.getLeft(), getHeight() - alturaIndicador, aba.getRight(), getHeight(), tinta);
    }
}
