/*
 * Holds the shared Paint objects and pixel sizes for gameplay drawing as static fields. Each paint
 * is created with only its flags, and initialize(Resources) gives it its colour, style, stroke and
 * text size. initialize must therefore run before any paint is drawn with or any size field is
 * read, since those fields stay zero until then. setPileHighlightColour later recolours the
 * pile-related paints at run time, using darker to derive the translucent mask colour.
 * AVATAR_ROLE_PAINT is the same object as HAND_SCORE_PAINT, and NEW_PILE_GESTURE_TARGET_FILL is
 * the same object as PILE_FILL, so changing one changes the other.
 */
package com.prilarex.cards.app.gameplay;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;

import com.prilarex.cards.R;
import com.prilarex.cards.app.fontinfo.EmojiFontHelper;
import com.prilarex.util.android.graphics.UnitConverters;

public class Paints {
    /**
     * Size of the hand score box in pixels, computed in initialize from the score text size and
     * padding dimensions; it reads as zero before that.
     */
    static float HAND_SCORE_RECT_WIDTH_PX;
    static float HAND_SCORE_RECT_HEIGHT_PX;
    static float HAND_SCORE_RECT_PADDING_PX;
    public static final float PILE_OUTLINE_STROKE_WIDTH_DP = 3f;
    private static final float STROKE_WIDTH_DP = 2f;
    private static final float SNAP_LINE_STROKE_WIDTH_DP = 2f;
    /**
     * Read from dimension resources in initialize, so these are already scaled to pixels for the
     * device.
     */
    public static float HIT_RECT_MIN_WIDTH_PX;
    public static float HIT_RECT_MIN_HEIGHT_PX;
    public static int HIT_RECT_SIZE_PC;
    /**
     * getDimensionPixelSize rounds the dimension to whole pixels, which is why this field is an
     * int, unlike the float pixel fields above.
     */
    public static int CARD_CORNER_RADIUS_PX;

    public static int AVATAR_DEFAULT_COLOUR_ARGB;

    static final Paint PILE_OUTLINE = new Paint(Paint.ANTI_ALIAS_FLAG);

    static final Paint PILE_FILL = new Paint(Paint.ANTI_ALIAS_FLAG);

    static final Paint HAND_TARGET_FILL = new Paint(Paint.ANTI_ALIAS_FLAG);

    static final Paint HAND_TARGET_HIGHLIGHT_FILL= new Paint(Paint.ANTI_ALIAS_FLAG);

    static final Paint ACTION_HIGHLIGHT = new Paint(Paint.ANTI_ALIAS_FLAG);

    static final Paint PILE_TARGET_HIGHLIGHT = new Paint(Paint.ANTI_ALIAS_FLAG);

    static final Paint SPEECH_BUBBLE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    static final Paint SPEECH_BUBBLE_OUTLINE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    static final Paint SPEECH_BUBBLE_TEXT_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    static final Paint SPEECH_BUBBLE_EMOJI_TEXT_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    static final Paint THINK_BUBBLE_FILL = new Paint(Paint.ANTI_ALIAS_FLAG);
    static final Paint THINK_BUBBLE_STROKE = new Paint(Paint.ANTI_ALIAS_FLAG);

    static final Paint DEBUG_OUTLINE_CYAN = new Paint(Paint.ANTI_ALIAS_FLAG);
    static final Paint DEBUG_FILL_RED = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Declared as Paint but built as TextPaint. Because AVATAR_ROLE_PAINT aliases it, avatar role
     * text uses exactly this colour, typeface and size.
     */
    static final Paint HAND_SCORE_PAINT = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    static final Paint HAND_SCORE_RECT_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    static final Paint HAND_SCORE_RECT_FILL = new Paint(Paint.ANTI_ALIAS_FLAG);
    static final Paint HAND_SCORE_LINE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint AVATAR_ROLE_PAINT = HAND_SCORE_PAINT;
    static final Paint OPPONENT_SCORE_PAINT = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    static final Paint OPPONENT_SCORE_RECT_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    static final Paint OPPONENT_SCORE_RECT_FILL = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Shares the PILE_FILL object, so setPileHighlightColour recolours the new-pile target fill as
     * well.
     */
    static final Paint NEW_PILE_GESTURE_TARGET_FILL = PILE_FILL;
    static final Paint NEW_PILE_GESTURE_SNAP_LINE_STROKE = new Paint(Paint.ANTI_ALIAS_FLAG);

    static final Paint PLAYER_PILE_MASK = new Paint(Paint.ANTI_ALIAS_FLAG);

    static final int SPEECH_BUBBLE_STROKE_WIDTH_DP = 2;
    static final int SPEECH_BUBBLE_TRIANGLE_WIDTH_DP = 8;

    /**
     * LightingColorFilter multiplies each colour channel by the mul colour and adds the add
     * colour, ignoring both alphas. A white pixel therefore becomes 0xBBBBDD, dimmed with a slight
     * blue tint. The add colour contributes nothing to the channels.
     */
    public static final ColorFilter HIGHLIGHT_FILTER = new LightingColorFilter(0xFFBBBBDD, 0xFF000000);

    /**
     * Configures every paint and size field from the app resources. Calling it again re-reads
     * everything, which resets any colour applied earlier by setPileHighlightColour back to the
     * resource colours.
     */
    public static void initialize(Resources resources) {
        DEBUG_OUTLINE_CYAN.setColor(0xFF00FFFF);
        DEBUG_OUTLINE_CYAN.setStyle(Paint.Style.STROKE);

        DEBUG_FILL_RED.setColor(0xFFFF0000);
        DEBUG_FILL_RED.setStyle(Paint.Style.FILL);

        ACTION_HIGHLIGHT.setColor(ResourcesCompat.getColor(resources, R.color.action_outline_highlight, null));
        ACTION_HIGHLIGHT.setStyle(Paint.Style.STROKE);

        PILE_OUTLINE.setColor(ResourcesCompat.getColor(resources, R.color.empty_pile_outline, null));
        PILE_OUTLINE.setStyle(Paint.Style.STROKE);

        PILE_TARGET_HIGHLIGHT.setColor(ResourcesCompat.getColor(resources, R.color.target_pile_outline_highlight, null));
        PILE_TARGET_HIGHLIGHT.setStyle(Paint.Style.STROKE);

        PILE_FILL.setColor(ResourcesCompat.getColor(resources, R.color.pile_highlight_fill, null));
        PILE_FILL.setStyle(Paint.Style.FILL);

        HAND_TARGET_FILL.setColor(ResourcesCompat.getColor(resources, R.color.hand_target_fill, null));
        HAND_TARGET_FILL.setStyle(Paint.Style.FILL);
        HAND_TARGET_HIGHLIGHT_FILL.setColor(ResourcesCompat.getColor(resources, R.color.hand_target_highlight_fill, null));
        HAND_TARGET_HIGHLIGHT_FILL.setStyle(Paint.Style.FILL);

        SPEECH_BUBBLE_TEXT_PAINT.setTextAlign(Paint.Align.LEFT);
        // getDimension returns the size already converted to pixels, which is the unit setTextSize
        // expects.
        SPEECH_BUBBLE_TEXT_PAINT.setTextSize(resources.getDimension(R.dimen.speech_bubble_text_size));
        SPEECH_BUBBLE_TEXT_PAINT.setTypeface(Typeface.SANS_SERIF);
        SPEECH_BUBBLE_TEXT_PAINT.setColor(ResourcesCompat.getColor(resources, R.color.speech_bubble_text, null));

        // Uses the same alignment, size and colour as SPEECH_BUBBLE_TEXT_PAINT; only the typeface
        // differs.
        SPEECH_BUBBLE_EMOJI_TEXT_PAINT.setTextAlign(Paint.Align.LEFT);
        SPEECH_BUBBLE_EMOJI_TEXT_PAINT.setTextSize(resources.getDimension(R.dimen.speech_bubble_text_size));
        SPEECH_BUBBLE_EMOJI_TEXT_PAINT.setTypeface(EmojiFontHelper.emojiTypeface());
        SPEECH_BUBBLE_EMOJI_TEXT_PAINT.setColor(ResourcesCompat.getColor(resources, R.color.speech_bubble_text, null));

        // No colour is set here, so this fill keeps Paint's default opaque black until other code
        // sets one.
        SPEECH_BUBBLE_PAINT.setStyle(Paint.Style.FILL);
        SPEECH_BUBBLE_OUTLINE_PAINT.setStyle(Paint.Style.STROKE);
        SPEECH_BUBBLE_OUTLINE_PAINT.setColor(ResourcesCompat.getColor(resources, R.color.speech_bubble_outline, null));
        // setStrokeWidth works in pixels, so the dp constant is converted first.
        SPEECH_BUBBLE_OUTLINE_PAINT.setStrokeWidth(UnitConverters.dpToPx(STROKE_WIDTH_DP));

        THINK_BUBBLE_FILL.setStyle(Paint.Style.FILL);
        THINK_BUBBLE_FILL.setColor(ResourcesCompat.getColor(resources, R.color.think_bubble_fill, null));
        THINK_BUBBLE_STROKE.setStyle(Paint.Style.STROKE);
        THINK_BUBBLE_STROKE.setColor(ResourcesCompat.getColor(resources, R.color.think_bubble_outline, null));
        THINK_BUBBLE_STROKE.setStrokeWidth(STROKE_WIDTH_DP);

        HAND_SCORE_PAINT.setColor(ResourcesCompat.getColor(resources, R.color.hand_score_text, null));
        HAND_SCORE_PAINT.setTypeface(Typeface.SANS_SERIF);
        HAND_SCORE_PAINT.setTextSize(resources.getDimension(R.dimen.score_text_size));

        HAND_SCORE_RECT_PAINT.setColor(ResourcesCompat.getColor(resources, R.color.hand_score_text, null));
        HAND_SCORE_RECT_PAINT.setStrokeWidth(resources.getDimension(R.dimen.score_rect_stroke_width));
        HAND_SCORE_RECT_PAINT.setStyle(Paint.Style.STROKE);

        HAND_SCORE_RECT_FILL.setColor(ResourcesCompat.getColor(resources, R.color.hand_score_bg, null));
        HAND_SCORE_RECT_FILL.setStyle(Paint.Style.FILL);

        HAND_SCORE_LINE_PAINT.setColor(ResourcesCompat.getColor(resources, R.color.hand_score_text, null));
        HAND_SCORE_LINE_PAINT.setStrokeWidth(resources.getDimension(R.dimen.score_line_stroke_width));
        HAND_SCORE_LINE_PAINT.setStyle(Paint.Style.STROKE);

        // The box is two and a half times the text size wide; a 16 px text size gives a 40 px box.
        HAND_SCORE_RECT_WIDTH_PX = resources.getDimension(R.dimen.score_text_size) * 2.5f;
        HAND_SCORE_RECT_PADDING_PX = resources.getDimension(R.dimen.score_padding_bottom);
        // Room for two text lines, four paddings and 2 extra pixels. With 16 px text and 4 px
        // padding this is 32 + 16 + 2 = 50 px.
        HAND_SCORE_RECT_HEIGHT_PX = resources.getDimension(R.dimen.score_text_size) * 2 + HAND_SCORE_RECT_PADDING_PX * 4 + 2;

        OPPONENT_SCORE_PAINT.setColor(ResourcesCompat.getColor(resources, R.color.hand_score_text, null));
        OPPONENT_SCORE_PAINT.setTypeface(Typeface.SANS_SERIF);
        OPPONENT_SCORE_PAINT.setTextSize(resources.getDimension(R.dimen.score_text_size));

        OPPONENT_SCORE_RECT_PAINT.setColor(ResourcesCompat.getColor(resources, R.color.hand_score_text, null));
        OPPONENT_SCORE_RECT_PAINT.setStrokeWidth(resources.getDimension(R.dimen.opponent_score_rect_stroke_width));
        OPPONENT_SCORE_RECT_PAINT.setStyle(Paint.Style.STROKE);

        OPPONENT_SCORE_RECT_FILL.setColor(ResourcesCompat.getColor(resources, R.color.hand_score_bg, null));
        OPPONENT_SCORE_RECT_FILL.setStyle(Paint.Style.FILL);

        NEW_PILE_GESTURE_SNAP_LINE_STROKE.setColor(ResourcesCompat.getColor(resources, R.color.new_pile_snap_line, null));
        NEW_PILE_GESTURE_SNAP_LINE_STROKE.setStrokeWidth(SNAP_LINE_STROKE_WIDTH_DP);
        NEW_PILE_GESTURE_SNAP_LINE_STROKE.setStyle(Paint.Style.STROKE);
        // Each 6-unit cycle draws 2 units and skips 4. A phase of 5 starts the pattern 5 units
        // into that cycle, so the line opens with 1 unit of gap before the first dash.
        PathEffect dashedLine = new DashPathEffect(new float [] {2,4}, 5);
        NEW_PILE_GESTURE_SNAP_LINE_STROKE.setPathEffect(dashedLine);

        PLAYER_PILE_MASK.setStyle(Paint.Style.FILL);
        // The mask is the empty-pile outline colour with its HSV brightness cut to 75%. darker
        // returns an opaque colour and setColor replaces the alpha, so setAlpha (0xA0, about 63%
        // opaque) must come after setColor.
        PLAYER_PILE_MASK.setColor(darker(ResourcesCompat.getColor(resources, R.color.empty_pile_outline, null), 0.75f));
        PLAYER_PILE_MASK.setAlpha(0xA0);

        AVATAR_DEFAULT_COLOUR_ARGB = ResourcesCompat.getColor(resources, R.color.avatar_default_colour, null);

        HIT_RECT_MIN_WIDTH_PX = resources.getDimension(R.dimen.hit_rect_min_width);
        HIT_RECT_MIN_HEIGHT_PX = resources.getDimension(R.dimen.hit_rect_min_height);
        HIT_RECT_SIZE_PC = resources.getInteger(R.integer.hit_rect_size_pc);

        CARD_CORNER_RADIUS_PX = resources.getDimensionPixelSize(R.dimen.card_corner_radius);
    }

    /**
     * Recolours the pile outline, the pile fill (and so the new-pile target fill), the dashed snap
     * line and the mask. PILE_TARGET_HIGHLIGHT and the hand paints keep their resource colours.
     */
    public static void setPileHighlightColour(@ColorInt int newColour) {
        PILE_OUTLINE.setColor(newColour);
        PILE_FILL.setColor(newColour);
        NEW_PILE_GESTURE_SNAP_LINE_STROKE.setColor(newColour);
        PLAYER_PILE_MASK.setColor(darker(newColour, 0.75f));
        // Reapplied because setColor above replaced the mask's alpha with the opaque alpha of the
        // darkened colour.
        PLAYER_PILE_MASK.setAlpha(0xA0);
    }

    /**
     * Scales the HSV value (brightness) by factor and caps it at 1. For example, a value of 0.6
     * with factor 2 gives 1.2, which is capped to 1.0. Hue and saturation are kept, and the result
     * is always opaque.
     */
    private static int lighter(@ColorInt int c, float factor) {
        float [] hsv = new float [3];
        Color.colorToHSV(c, hsv);
        hsv[2] = Math.min(hsv[2] * factor, 1.0f);
        return Color.HSVToColor(hsv);
    }

    /**
     * Scales the HSV value by factor with no clamp, which is enough for factors at or below 1. For
     * example, 0.8 × 0.75 = 0.6. The original alpha is dropped and the result is opaque.
     */
    private static int darker(@ColorInt int c, float factor) {
        float [] hsv = new float [3];
        Color.colorToHSV(c, hsv);
        hsv[2] = hsv[2] * factor;
        return Color.HSVToColor(hsv);
    }
}
