/*
 * The adapter of the medium and large thumbnail views. It reads MainActivity's live visible list
 * and selected ids, so update only redraws. Each tile asks Thumbnails for its item's preview under
 * a key that changes with the file's size and date; until one arrives, or when none can be made,
 * the tile shows the item's badge. A tile remembers the key it waits for, and a tile that is
 * recycled or sent to the scrap heap cancels its pending load, so it never shows another item's
 * picture.
 */
package cn.obvedex;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

/** Thumbnail tiles over the visible items. */
final class MediaGrid extends BaseAdapter implements AbsListView.RecyclerListener {
    private final Ui ui;
    private final List<Item> visible;
    private final Set<String> selected;
    private final Thumbnails thumbnails;
    private boolean selecting;

    MediaGrid(Ui ui, List<Item> visible, Set<String> selected) {
        this.ui = ui;
        this.visible = visible;
        this.selected = selected;
        thumbnails = new Thumbnails(ui.activity);
    }

    void update(boolean selecting) {
        this.selecting = selecting;
        notifyDataSetChanged();
    }

    void close() {
        thumbnails.close();
    }

    public int getCount() { return visible.size(); }
    public Item getItem(int position) { return visible.get(position); }
    public long getItemId(int position) { return position; }

    public View getView(int position, View old, ViewGroup parent) {
        Tile tile = old == null ? new Tile() : (Tile) old.getTag();
        Item item = getItem(position);
        tile.name.setText(item.name);
        boolean on = selected.contains(item.id);
        tile.check.setVisibility(selecting ? View.VISIBLE : View.GONE);
        tile.check.setImageResource(on ? R.drawable.ic_check : R.drawable.ic_unchecked);
        tile.check.setColorFilter(on ? Ui.BLUE : Ui.MUTED);
        tile.check.setContentDescription(selecting ? (on ? "已选中" : "未选中") : null);
        tile.container.setBackground(ui.shape(on ? Ui.PALE : Color.WHITE, 14));
        String key = item.id + "|" + item.size + "|" + item.modified;
        if (key.equals(tile.key)) return tile.container;
        cancel(tile);
        tile.key = key;
        tile.show(null, item);
        tile.task = thumbnails.load(item, key, preview -> {
            if (!key.equals(tile.key)) return;
            tile.task = null;
            tile.show(preview, item);
        });
        return tile.container;
    }

    @Override public void onMovedToScrapHeap(View view) {
        if (view.getTag() instanceof Tile) cancel((Tile) view.getTag());
    }

    private void cancel(Tile tile) {
        if (tile.task != null) thumbnails.cancel(tile.task);
        tile.task = null;
        tile.key = null;
    }

    /** A picture that is as tall as it is wide, whatever the column width. */
    private static final class Square extends ImageView {
        Square(Context context) {
            super(context);
        }

        @Override protected void onMeasure(int width, int height) {
            super.onMeasure(width, width);
        }
    }

    /** Holds one tile's views; the container's tag points back to it for recycling. */
    private final class Tile {
        final LinearLayout container = ui.box(true);
        final FrameLayout frame = new FrameLayout(ui.activity);
        final ImageView picture = new Square(ui.activity);
        final TextView badge = ui.center("", 10, Ui.WHITE, true);
        final TextView time = ui.center("", 11, Ui.WHITE, true);
        final ImageView check = ui.icon(R.drawable.ic_unchecked, Ui.MUTED);
        final TextView name = ui.label("", 12, Ui.INK, false);
        /** The preview key this tile shows or waits for, and the pending load. */
        String key;
        Runnable task;

        Tile() {
            container.setTag(this);
            ui.pad(container, 6, 6);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            picture.setBackground(ui.shape(0xFFEDF0F6, 10));
            picture.setClipToOutline(true);
            frame.addView(picture, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            frame.addView(badge, new FrameLayout.LayoutParams(ui.dp(42), ui.dp(46), Gravity.CENTER));
            time.setBackground(ui.shape(0x99000000, 8));
            ui.pad(time, 6, 2);
            FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
            corner.setMargins(0, 0, ui.dp(6), ui.dp(6));
            frame.addView(time, corner);
            FrameLayout.LayoutParams top = new FrameLayout.LayoutParams(ui.dp(21), ui.dp(21), Gravity.TOP | Gravity.END);
            top.setMargins(0, ui.dp(6), ui.dp(6), 0);
            frame.addView(check, top);
            ui.add(container, frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            ui.gap(container, 6);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            ui.add(container, name, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        }

        /** Shows a preview, or the badge while there is none. */
        void show(Thumbnails.Preview preview, Item item) {
            boolean bitmap = preview != null && preview.bitmap != null;
            picture.setImageBitmap(bitmap ? preview.bitmap : null);
            badge.setVisibility(bitmap ? View.GONE : View.VISIBLE);
            if (!bitmap) ui.badge(badge, item);
            String duration = preview == null ? null : preview.time;
            time.setText(duration);
            time.setVisibility(duration == null ? View.GONE : View.VISIBLE);
        }
    }
}
