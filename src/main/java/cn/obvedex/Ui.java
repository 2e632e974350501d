/*
 * Builds an activity's interface in code: a fixed colour palette, dp conversion, rounded and
 * ripple backgrounds, layout helpers, and factories for labels, buttons, icons and file-type
 * badges. Larger widgets stack the smaller helpers, for example button calls center, which calls
 * label, and then adds tap and pad. The inner Sheet assembles a bottom dialog from the same
 * helpers and adds option rows that dismiss the dialog before running their action. All size
 * arguments are in dp and are converted with the density read once from the activity.
 */
package cn.obvedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.util.Locale;

final class Ui {
    static final int BG = 0xFFF5F7FC;
    static final int WHITE = Color.WHITE;
    static final int INK = 0xFF192540;
    static final int MUTED = 0xFF697790;
    static final int BLUE = 0xFF315EF9;
    static final int RED = 0xFFC32E3B;
    static final int PALE = 0xFFEAF0FF;

    final Activity activity;
    /**
     * Read once at construction; dp rounds to the nearest pixel, e.g. density 2.75 turns 16 into
     * 44.
     */
    final float density;

    Ui(Activity activity) {
        this.activity = activity;
        density = activity.getResources().getDisplayMetrics().density;
    }

    int dp(int value) {
        return Math.round(value * density);
    }

    GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * The mask is an opaque rounded shape, so the ripple stays clipped to the rounded corners even
     * when the fill colour is fully transparent, as tool and option rows use.
     */
    void tap(View view, int color, int radius, Runnable action) {
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x243859BB), shape(color, radius), shape(WHITE, radius)));
        view.setOnClickListener(ignored -> action.run());
    }

    LinearLayout box(boolean vertical) {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        view.setGravity(vertical ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * pad applies to the left and right sides, rise to the top and bottom.
     */
    void pad(View view, int pad, int rise) {
        view.setPadding(dp(pad), dp(rise), dp(pad), dp(rise));
    }

    void gap(LinearLayout parent, int size) {
        // The Space is square, so it adds the same dp size along both axes of the parent.
        parent.addView(new Space(activity), dp(size), dp(size));
    }

    void add(LinearLayout parent, View child, int width, int height, float weight) {
        // Only positive sizes are converted; 0, -1 and -2 pass through unchanged as a weighted
        // zero size, MATCH_PARENT and WRAP_CONTENT.
        parent.addView(child, new LinearLayout.LayoutParams(
                width > 0 ? dp(width) : width,
                height > 0 ? dp(height) : height,
                weight));
    }

    TextView label(String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        // The single-argument setTextSize treats size as sp.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    TextView center(String value, int size, int color, boolean bold) {
        TextView view = label(value, size, color, bold);
        view.setGravity(Gravity.CENTER);
        // Adds 3 dp between lines so wrapped centred text is not cramped.
        view.setLineSpacing(dp(3), 1);
        return view;
    }

    /**
     * Primary buttons use white text on BLUE; others use BLUE text on PALE; both keep a 52 dp
     * minimum height.
     */
    TextView button(String value, boolean primary, Runnable action) {
        TextView view = center(value, 16, primary ? WHITE : BLUE, true);
        tap(view, primary ? BLUE : PALE, 15, action);
        pad(view, 14, 12);
        view.setMinHeight(dp(52));
        return view;
    }

    ImageView icon(int source, int color) {
        ImageView view = new ImageView(activity);
        view.setImageResource(source);
        // Colour 0 keeps the drawable's own colours instead of tinting.
        if (color != 0) {
            view.setColorFilter(color);
        }
        return view;
    }

    ImageView tool(int source, String description, Runnable action) {
        ImageView view = icon(source, INK);
        view.setContentDescription(description);
        view.setTooltipText(description);
        // Transparent fill, so only the ripple shows, with an 11 dp touch margin around the icon.
        tap(view, Color.TRANSPARENT, 24, action);
        pad(view, 11, 11);
        return view;
    }

    void badge(TextView view, Item item) {
        int color;
        // Category 1 is split further by extension; matches needs the whole string to match, so
        // "xls", "xlsx", "csv" and "et" share one colour.
        switch (item.category()) {
            case 1:
                if (item.ext.equals("pdf")) {
                    color = 0xFFEE5353;
                } else if (item.ext.matches("xlsx?|csv|et")) {
                    color = 0xFF18A573;
                } else if (item.ext.matches("pptx?|dps")) {
                    color = 0xFFF27939;
                } else {
                    color = 0xFF4177F2;
                }
                break;
            case 2:
                color = 0xFF17ACA9;
                break;
            case 3:
                color = 0xFF8E64ED;
                break;
            case 4:
                color = 0xFFE65E92;
                break;
            case 5:
                color = 0xFFEAA122;
                break;
            default:
                color = 0xFF7788A2;
                break;
        }
        view.setBackground(new Paper(color));
        // An empty extension shows "FILE"; longer ones are cut to four characters, e.g. "markdown"
        // becomes "MARK".
        String text = item.ext.isEmpty() ? "FILE" : item.ext.toUpperCase(Locale.ROOT);
        view.setText(text.substring(0, Math.min(text.length(), 4)));
        // The size test uses the length before truncation, so any label longer than three
        // characters gets 9 dp text.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text.length() > 3 ? 9 : 10);
        // Top padding pushes the text below the folded corner drawn by Paper.
        view.setPadding(0, dp(11), 0, 0);
    }

    /**
     * Draws a page with a folded top-right corner on a 42x46 design grid, stretched to whatever
     * bounds the view gives it.
     */
    private static final class Paper extends Drawable {
        final int color;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Paper(int color) {
            this.color = color;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            // Scales each axis separately, so the shape fills the bounds without keeping its
            // aspect ratio.
            canvas.scale(getBounds().width() / 42f, getBounds().height() / 46f);
            Path path = new Path();
            path.moveTo(9, 1);
            path.lineTo(27, 1);
            path.lineTo(38, 12);
            path.lineTo(38, 39);
            path.quadTo(38, 45, 32, 45);
            path.lineTo(10, 45);
            path.quadTo(4, 45, 4, 39);
            path.lineTo(4, 7);
            path.quadTo(4, 1, 9, 1);
            paint.setColor(color);
            canvas.drawPath(path, paint);
            path.reset();
            path.moveTo(27, 1);
            path.lineTo(38, 12);
            path.lineTo(31, 12);
            // Second path fills the folded-corner triangle with translucent white over the body
            // colour.
            path.quadTo(27, 12, 27, 8);
            paint.setColor(0x77FFFFFF);
            canvas.drawPath(path, paint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            // Translucent because the rounded shape leaves the corners of the bounds uncovered.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Inner class using the enclosing Ui's activity and helpers; construct it, add options, then
     * call show.
     */
    final class Sheet {
        final Dialog dialog;
        final LinearLayout body;

        Sheet(String title, String note) {
            dialog = new Dialog(activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
            body = box(true);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(body);
            dialog.setContentView(scroll);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            // A transparent window background lets the body's rounded white shape be the visible
            // sheet.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.32f);
            body.setBackground(shape(WHITE, 24));
            pad(body, 18, 12);
            View handle = new View(activity);
            handle.setBackground(shape(0xFFDFE4EE, 3));
            // A 38x4 dp bar drawn above the title.
            add(body, handle, 38, 4, 0);
            gap(body, 16);
            TextView name = label(title, 19, INK, true);
            name.setMaxLines(3);
            // Titles wrap up to three lines, and anything longer is elided at the end.
            name.setEllipsize(TextUtils.TruncateAt.END);
            pad(name, 10, 0);
            add(body, name, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            // A null note adds no row at all.
            if (note != null) {
                TextView text = label(note, 14, MUTED, false);
                text.setLineSpacing(dp(3), 1);
                pad(text, 10, 8);
                add(body, text, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            }
            gap(body, 10);
        }

        void option(int source, String text, Runnable action) {
            option(source, text, BLUE, INK, action);
        }

        void option(int source, String text, int iconColor, int textColor, Runnable action) {
            LinearLayout row = box(false);
            // Each row dismisses the dialog first and only then runs its action.
            tap(row, Color.TRANSPARENT, 12, () -> {
                dialog.dismiss();
                action.run();
            });
            pad(row, 10, 12);
            row.setMinimumHeight(dp(54));
            add(row, icon(source, iconColor), 22, 22, 0);
            gap(row, 16);
            // Zero width with weight 1 lets the label take all the space left after the icon and
            // gap.
            add(row, label(text, 16, textColor, false), 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            add(body, row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        }

        void show() {
            // Adds bottom spacing each time show is called.
            gap(body, 8);
            dialog.show();
            Window window = dialog.getWindow();
            // Width is the screen width less 20 dp, capped at 520 dp: 1080 px at density 3 gives
            // min(1020, 1560) = 1020 px.
            int edge = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(20), dp(520));
            window.setLayout(edge, WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams params = window.getAttributes();
            // With bottom gravity, y lifts the sheet 10 dp above the bottom edge.
            params.y = dp(10);
            window.setAttributes(params);
        }
    }
}
