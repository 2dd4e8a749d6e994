// Stand-in for XBanner (com.stx.xhb.androidx, not served): a banner view that pages image items in a ViewPager and can auto-advance.
package com.stx.xhb.androidx;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stx.xhb.androidx.entity.BaseBannerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner for layouts. Each model of setBannerData becomes a page holding an ImageView, which
 * the XBannerAdapter given to loadImage fills. A bottom strip shows the current page's title
 * (when it has one) and one dot per page. With auto play on and two or more pages, the banner
 * moves to the next page every few seconds, wrapping to the first, and pauses while touched,
 * detached or while its window is hidden.
 */
public class XBanner extends FrameLayout {

    private static final long DEFAULT_AUTO_PLAY_INTERVAL_MS = 5000L;

    private final List<Object> models = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ViewPager viewPager;
    private final LinearLayout indicatorBar;
    private final LinearLayout dotContainer;
    private final TextView titleView;
    private final BannerPagerAdapter pagerAdapter = new BannerPagerAdapter();

    private XBannerAdapter bannerAdapter;
    private OnItemClickListener itemClickListener;
    private ViewPager.OnPageChangeListener pageChangeListener;

    private boolean autoPlayAble = true;
    private boolean playing;
    private boolean touching;
    private long autoPlayInterval = DEFAULT_AUTO_PLAY_INTERVAL_MS;

    private final Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            playing = false;
            int count = models.size();
            if (count > 1) {
                int next = (viewPager.getCurrentItem() + 1) % count;
                // Going back to the first page jumps instead of scrolling across every page.
                viewPager.setCurrentItem(next, next != 0);
            }
            startAutoPlay();
        }
    };

    public XBanner(Context context) {
        this(context, null);
    }

    public XBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        // The attribute set goes only to FrameLayout. Banner settings written in XML, such as auto
        // play, the play interval or the indicator style, are not read here, so only the setters
        // change them. The real XBanner reads its own custom attributes in its constructor.
        super(context, attrs, defStyleAttr);

        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        indicatorBar = new LinearLayout(context);
        indicatorBar.setOrientation(LinearLayout.HORIZONTAL);
        indicatorBar.setGravity(Gravity.CENTER_VERTICAL);
        int padH = dp(10);
        int padV = dp(6);
        indicatorBar.setPadding(padH, padV, padH, padV);

        titleView = new TextView(context);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setShadowLayer(dp(2), 0, 0, 0x99000000);
        indicatorBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        dotContainer = new LinearLayout(context);
        dotContainer.setOrientation(LinearLayout.HORIZONTAL);
        dotContainer.setGravity(Gravity.CENTER_VERTICAL);
        indicatorBar.addView(dotContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(indicatorBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        updateIndicator(0);
    }

    /**
     * Sets who fills each page's ImageView; pages already shown are filled again.
     */
    public void loadImage(XBannerAdapter adapter) {
        this.bannerAdapter = adapter;
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the pages with the given models (the list is copied) and goes to the first one.
     */
    public void setBannerData(List<? extends BaseBannerInfo> data) {
        models.clear();
        if (data != null) {
            models.addAll(data);
        }
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0, false);
        rebuildDots();
        updateIndicator(0);
        stopAutoPlay();
        startAutoPlay();
    }

    public void setAutoPlayAble(boolean autoPlayAble) {
        this.autoPlayAble = autoPlayAble;
        stopAutoPlay();
        startAutoPlay();
    }

    public boolean isAutoPlayAble() {
        return autoPlayAble;
    }

    /**
     * Time between two automatic page changes, in milliseconds.
     */
    public void setAutoPlayTime(int intervalMs) {
        autoPlayInterval = Math.max(500, intervalMs);
        stopAutoPlay();
        startAutoPlay();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public int getRealCount() {
        return models.size();
    }

    public void startAutoPlay() {
        if (playing || !autoPlayAble || touching || models.size() < 2) {
            return;
        }
        if (!isAttachedToWindow()) {
            return;
        }
        playing = true;
        handler.postDelayed(autoPlayTask, autoPlayInterval);
    }

    public void stopAutoPlay() {
        playing = false;
        handler.removeCallbacks(autoPlayTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                stopAutoPlay();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                startAutoPlay();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoPlay();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            startAutoPlay();
        } else {
            stopAutoPlay();
        }
    }

    private void rebuildDots() {
        dotContainer.removeAllViews();
        int count = models.size();
        if (count < 2) {
            return;
        }
        int size = dp(6);
        int gap = dp(3);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(gap, 0, gap, 0);
            dotContainer.addView(dot, params);
        }
    }

    private void updateIndicator(int position) {
        for (int i = 0; i < dotContainer.getChildCount(); i++) {
            View dot = dotContainer.getChildAt(i);
            if (dot.getBackground() instanceof GradientDrawable) {
                ((GradientDrawable) dot.getBackground()).setColor(i == position ? 0xFFFFFFFF : 0x80FFFFFF);
            }
        }
        String title = null;
        if (position >= 0 && position < models.size() && models.get(position) instanceof BaseBannerInfo) {
            title = ((BaseBannerInfo) models.get(position)).getXBannerTitle();
        }
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? INVISIBLE : VISIBLE);
        indicatorBar.setVisibility(TextUtils.isEmpty(title) && dotContainer.getChildCount() == 0 ? GONE : VISIBLE);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class BannerPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final Object model = models.get(position);
            imageView.setOnClickListener(new OnDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(XBanner.this, model, v, position);
                    }
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (bannerAdapter != null) {
                bannerAdapter.loadBanner(XBanner.this, model, imageView, position);
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt whenever the data or the loader changes.
            return POSITION_NONE;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(XBanner banner, Object model, View view, int position);
    }

    public interface XBannerAdapter {
        void loadBanner(XBanner banner, Object model, View view, int position);
    }
}
