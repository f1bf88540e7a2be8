// Stand-in for the SwipeMenuListView library (not served by any registry): a ListView whose rows
// reveal their SwipeMenu's items when swiped left and hide them when swiped right. A tap on an item
// calls OnMenuItemClickListener with the row position and item index; a tap on the row itself
// still reaches the OnItemClickListener.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private float downX, downY;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    // A horizontal swipe over a row opens (left) or closes (right) its menu instead of clicking it.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                View row = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
                if (row instanceof Row) {
                    ((Row) row).open(dx < 0);
                    // The row opens or closes at once on release, with no animation and no drag
                    // following the finger, unlike the library.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new ListAdapter() {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
                View content = adapter.getView(position, row.getChildCount() > 0 ? row.getChildAt(0) : null, row);
                row.removeAllViews();
                row.scrollTo(0, 0);
                row.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // The creator fills a new menu on every getView call, where the library builds one
                // when it makes a new row view.
                final SwipeMenu menu = new SwipeMenu();
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                for (int i = 0; i < menu.getMenuItems().size(); i++) {
                    final int index = i;
                    SwipeMenuItem item = menu.getMenuItems().get(i);
                    ImageView button = new ImageView(getContext());
                    button.setBackground(item.getBackground());
                    button.setImageResource(item.getIcon());
                    button.setScaleType(ImageView.ScaleType.CENTER);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row closes before the listener runs and its boolean result is
                            // ignored; in the library, a true result keeps the menu open.
                            row.open(false);
                            if (onMenuItemClickListener != null) {
                                onMenuItemClickListener.onMenuItemClick(position, menu, index);
                            }
                        }
                    });
                    // Buttons become direct children of the row after its content and carry no
                    // titles, where the library groups them inside one menu view.
                    row.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
                }
                return row;
            }

            @Override public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
            @Override public boolean isEnabled(int position) { return adapter.isEnabled(position); }
            @Override public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
            @Override public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
            @Override public int getCount() { return adapter.getCount(); }
            @Override public Object getItem(int position) { return adapter.getItem(position); }
            @Override public long getItemId(int position) { return adapter.getItemId(position); }
            @Override public boolean hasStableIds() { return adapter.hasStableIds(); }
            @Override public int getItemViewType(int position) { return adapter.getItemViewType(position); }
            @Override public int getViewTypeCount() { return adapter.getViewTypeCount(); }
            @Override public boolean isEmpty() { return adapter.isEmpty(); }
        });
    }

    // A row: the adapter's view at full width, its menu buttons laid out past the right edge.
    private static class Row extends LinearLayout {
        Row(Context context) {
            super(context);
        }

        void open(boolean open) {
            scrollTo(open ? getChildAt(getChildCount() - 1).getRight() - getWidth() : 0, 0);
        }
    }
}
