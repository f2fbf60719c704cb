/*
 * Draws an equaliser-style animation of vertical bars, each a stack of blocks rising from the
 * centre line with a faint mirrored copy below it. Every onDraw call advances the animation by one
 * frame: each bar's height is a base level plus the next value from that bar's queue of shuffled
 * extras, and a drained queue refills with a new shuffle. There are two level sets.
 * setBeatEnable(true) switches to the taller set for the next frame and keeps it for one second
 * after, and setColor picks either one solid color or a per-bar table that runs through the color
 * sets. Frames are painted into an off-screen bitmap, which is then drawn to the view's canvas.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme.tabhost;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.log.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

public class RhythmView extends View {
    private static final String TAG = RhythmView.class.getSimpleName();

    /**
     * Base heights in blocks for each bar of the quiet level set; bars beyond the 26 entries
     * repeat the pattern from the start.
     */
    private static final int[] BASE_LEVELS_1 = {
            1, 1, 1, 2, 6, 4, 2, 4, 2, 6, 3, 4, 2, 3, 4, 2, 3, 1, 2, 2, 1, 1, 1, 1, 1, 2
    };

    /**
     * Largest extra height for each quiet bar; each frame adds a value from 0 up to this.
     */
    private static final int[] EXTRA_LEVELS_1 = {
            0, 1, 2, 3, 3, 2, 3, 2, 2, 5, 3, 4, 4, 4, 3, 4, 4, 1, 1, 3, 0, 1, 2, 0, 1, 2
    };

    /**
     * Base heights for the beat level set, used on a beat frame and for one second after.
     */
    private static final int[] BASE_LEVELS_2 = {
            2, 1, 2, 5, 8, 5, 4, 6, 3, 10, 5, 8, 5, 6, 6, 5, 6, 3, 4, 5, 3, 2, 2, 2, 3, 1
    };

    private static final int[] EXTRA_LEVELS_2 = {
            3, 1, 1, 4, 5, 5, 5, 4, 5, 5, 5, 4, 5, 5, 5, 5, 5, 3, 3, 4, 2, 2, 3, 2, 3, 3
    };

    private float density = 0;

    private int blockWidth = 0;
    private int blockHeight = 0;
    private int blockGap = 0;

    /**
     * Bars fill the width from the right edge leftward, so bar 0 is the rightmost.
     */
    private int barCount = 0;

    private int[] baseLevels1;
    private int[] extraLevels1;
    private int[] baseLevels2;
    private int[] extraLevels2;

    /**
     * One queue per bar, holding a shuffled run of 0..extra for the quiet set. Polling one value
     * per frame means every extra height appears once before any repeats.
     */
    private List<Queue<Integer>> beatQueues1 = new ArrayList<>();
    private List<Queue<Integer>> beatQueues2 = new ArrayList<>();

    private Bitmap bitmap;

    private Random random;

    private Paint fillPaint;
    private Paint reflectPaint;
    private Rect rect;
    /**
     * Canvas over the bitmap, kept between frames and recreated along with the bitmap. onDraw's
     * parameter of the same name is the view's canvas.
     */
    private Canvas canvas;

    private ColorSet colorSet = ColorSet.COLORSET_1_2_3;

    /**
     * One RGB triple per bar for RANDOM mode, built on the first draw after the table is cleared.
     */
    private int[][] colorTable;

    /**
     * One-shot flag that onDraw clears after the frame that uses it.
     */
    private boolean beatEnabled = false;

    /**
     * Time of the last frame drawn with beatEnabled set; the beat level set stays in use for 1000
     * ms after it.
     */
    private long lastBeatTime = 0;

    public RhythmView(Context context) {
        this(context, null, 0);
    }

    public RhythmView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public RhythmView(Context context, AttributeSet attr, int def_style) {
        super(context, attr);

        initialize();
    }

    /**
     * Reads the block size and gap in pixels from dimension resources; these decide how many bars
     * fit and where each block's rectangle lies.
     */
    private void initialize() {
        this.density = getResources().getDisplayMetrics().density;

        this.blockWidth = getResources().getDimensionPixelSize(R.dimen.rhythm_bar_block_width);
        this.blockHeight = getResources().getDimensionPixelSize(R.dimen.rhythm_bar_block_height);
        this.blockGap = getResources().getDimensionPixelSize(R.dimen.rhythm_bar_block_gap);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        reflectPaint = new Paint();
        reflectPaint.setAntiAlias(true);

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        rect = new Rect();

        random = new Random();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: width 100, block 8, gap 2 gives (100+2)/10 = 10 bars. The queues and the colour
        // table are sized on the first draw and rebuilt whenever the bar count changes.
        this.barCount = (getWidth() + blockGap) / (blockWidth + blockGap);

        if (baseLevels1 == null || extraLevels1 == null || baseLevels2 == null || extraLevels2 == null
                || baseLevels1.length != barCount) {
            beatQueues1.clear();
            beatQueues2.clear();
            colorTable = null;
            baseLevels1 = new int[barCount];
            baseLevels2 = new int[barCount];
            extraLevels1 = new int[barCount];
            extraLevels2 = new int[barCount];

            for (int idx = 0; idx < barCount; idx++) {
                baseLevels1[idx] = BASE_LEVELS_1[idx % BASE_LEVELS_1.length];
                extraLevels1[idx] = EXTRA_LEVELS_1[idx % EXTRA_LEVELS_1.length];
                baseLevels2[idx] = BASE_LEVELS_2[idx % BASE_LEVELS_2.length];
                extraLevels2[idx] = EXTRA_LEVELS_2[idx % EXTRA_LEVELS_2.length];

                // Fills the array with extra, extra-1, ..., 0 before shuffling; for example, extra
                // 3 gives 3,2,1,0.
                int[] tmp = new int[extraLevels1[idx] + 1];

                beatQueues1.add(new LinkedList<>());

                for (int subIdx = 0; subIdx < tmp.length; subIdx++) {
                    tmp[subIdx] = extraLevels1[idx] - subIdx;
                }

                // Fisher-Yates shuffle: each step swaps position subIdx with a random position
                // from 0 to subIdx, so every order is equally likely.
                for (int subIdx = tmp.length - 1; subIdx > 0; subIdx--) {
                    int rval = random.nextInt(subIdx + 1);

                    int t = tmp[rval];

                    tmp[rval] = tmp[subIdx];
                    tmp[subIdx] = t;
                }

                for (int subIdx = 0; subIdx < tmp.length; subIdx++) {
                    beatQueues1.get(idx).add(tmp[subIdx]);
                }

                tmp = new int[extraLevels2[idx] + 1];
                beatQueues2.add(new LinkedList<>());

                for (int subIdx = 0; subIdx < tmp.length; subIdx++) {
                    tmp[subIdx] = extraLevels2[idx] - subIdx;
                }

                for (int subIdx = tmp.length - 1; subIdx > 0; subIdx--) {
                    int rval = random.nextInt(subIdx + 1);

                    int t = tmp[rval];

                    tmp[rval] = tmp[subIdx];
                    tmp[subIdx] = t;
                }

                for (int subIdx = 0; subIdx < tmp.length; subIdx++) {
                    beatQueues2.get(idx).add(tmp[subIdx]);
                }
            }
        } else {
            // Same bar count, so only queues drained by earlier frames are refilled, each with a
            // fresh shuffle; every queue then holds at least one value for this frame's poll.
            for (int idx = 0; idx < this.barCount; idx++) {
                if (beatQueues1.get(idx).isEmpty()) {
                    int[] tmp = new int[extraLevels1[idx] + 1];

                    for (int subIdx = 0; subIdx < tmp.length; subIdx++) {
                        tmp[subIdx] = extraLevels1[idx] - subIdx;
                    }

                    for (int subIdx = tmp.length - 1; subIdx > 0; subIdx--) {
                        int rval = random.nextInt(subIdx + 1);

                        int t = tmp[rval];

                        tmp[rval] = tmp[subIdx];
                        tmp[subIdx] = t;
                    }

                    for (int subIdx = 0; subIdx < tmp.length; subIdx++) {
                        beatQueues1.get(idx).add(tmp[subIdx]);
                    }
                }

                if (beatQueues2.get(idx).isEmpty()) {
                    int[] tmp = new int[extraLevels2[idx] + 1];

                    for (int subIdx = 0; subIdx < tmp.length; subIdx++) {
                        tmp[subIdx] = extraLevels2[idx] - subIdx;
                    }

                    for (int subIdx = tmp.length - 1; subIdx > 0; subIdx--) {
                        int rval = random.nextInt(subIdx + 1);

                        int t = tmp[rval];

                        tmp[rval] = tmp[subIdx];
                        tmp[subIdx] = t;
                    }

                    for (int subIdx = 0; subIdx < tmp.length; subIdx++) {
                        beatQueues2.get(idx).add(tmp[subIdx]);
                    }
                }
            }
        }

        /*
         * Creating the canvas bitmap may throw OutOfMemoryError depending on the
         * canvas resolution, so the error is caught and logged.
         */
        try {
            // The bitmap and its canvas are created at the first size and created again whenever
            // the view size changes.
            if (bitmap == null || bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
                // A new bitmap drops the old canvas, which still draws into the old bitmap.
                bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                this.canvas = null;
            }
            if (this.canvas == null) {
                this.canvas = new Canvas(bitmap);
            }

            // Clears the previous frame to transparent before the bars are drawn again.
            bitmap.eraseColor(getResources().getColor(R.color.transparent));

            canvas.drawBitmap(bitmap, 0, 0, null);

            if (colorTable == null) {
                colorTable = new int[barCount][3];

                // plain colors alternate with gradients between neighbouring color sets
                int termCount = 13;
                // Bars are split over 13 runs, and remainingCount / idx bars go to the current
                // run, so leftovers fall to later runs. Example: 26 bars give 2 bars per run,
                // while 10 bars give the first three runs none and the last ten one each.
                int remainingCount = barCount;

                int colorIndex = 0;

                for (int idx = termCount; idx > 0; idx--) {
                    int count = remainingCount / idx;
                    remainingCount -= count;

                    for (int subIdx = colorIndex; subIdx < colorIndex + count; subIdx++) {
                        // Run idx uses color set index 7 - (idx+1)/2 from the start of the enum.
                        // When idx+1 is even (idx 13, 11, …, 1) the run is a solid color of that
                        // set; otherwise it is a gradient from the set before it. The runs go from
                        // COLORSET_34_49_50 to COLORSET_1_2_3, and RANDOM is never reached.
                        if ((idx + 1) % 2 == 0) {
                            colorTable[subIdx][0] = ColorSet.values()[ColorSet.values().length - 1 - (idx + 1) / 2].red;
                            colorTable[subIdx][1] = ColorSet.values()[ColorSet.values().length - 1 - (idx + 1) / 2].green;
                            colorTable[subIdx][2] = ColorSet.values()[ColorSet.values().length - 1 - (idx + 1) / 2].blue;
                        } else {
                            int from = ColorSet.values()[ColorSet.values().length - 1 - (idx + 1) / 2 - 1].red;
                            int to = ColorSet.values()[ColorSet.values().length - 1 - (idx + 1) / 2].red;

                            int diff = to - from;
                            int absDiff = Math.abs(diff);

                            boolean plus = diff >= 0;

                            if (plus) {
                                // Bar k of the run (k from 1 to count) gets from ±
                                // |to-from|*k/(count+1), which leaves out both end colors used by
                                // the neighbouring solid runs and rounds toward from. Example:
                                // count 2, red from 0x85 to 0x09 gives 133-124/3 = 92 and
                                // 133-248/3 = 51.
                                colorTable[subIdx][0] = from + absDiff * (subIdx + 1 - colorIndex) / (count + 1);
                            } else {
                                colorTable[subIdx][0] = from - absDiff * (subIdx + 1 - colorIndex) / (count + 1);
                            }

                            from = ColorSet.values()[ColorSet.values().length - 1 - (idx + 1) / 2 - 1].green;
                            to = ColorSet.values()[ColorSet.values().length - 1 - (idx + 1) / 2].green;

                            diff = to - from;
                            absDiff = Math.abs(diff);

                            plus = diff >= 0;

                            if (plus) {
                                colorTable[subIdx][1] = from + absDiff * (subIdx + 1 - colorIndex) / (count + 1);
                            } else {
                                colorTable[subIdx][1] = from - absDiff * (subIdx + 1 - colorIndex) / (count + 1);
                            }

                            from = ColorSet.values()[ColorSet.values().length - 1 - (idx + 1) / 2 - 1].blue;
                            to = ColorSet.values()[ColorSet.values().length - 1 - (idx + 1) / 2].blue;

                            diff = to - from;
                            absDiff = Math.abs(diff);

                            plus = diff >= 0;

                            if (plus) {
                                colorTable[subIdx][2] = from + absDiff * (subIdx + 1 - colorIndex) / (count + 1);
                            } else {
                                colorTable[subIdx][2] = from - absDiff * (subIdx + 1 - colorIndex) / (count + 1);
                            }
                        }
                    }

                    colorIndex += count;
                }
            }

            for (int bar = 0; bar < this.barCount; bar++) {
                int barLevel = 0;

                Integer beat = null;

                // The beat level set is used when this frame has a beat or when the last beat was
                // under 1000 ms ago; otherwise the quiet set is used.
                if (beatEnabled || (!beatEnabled && System.currentTimeMillis() - lastBeatTime < 1000)) {
                    if (beatEnabled) {
                        // Stamped for each bar of a beat frame, so the one-second window counts
                        // from this frame.
                        lastBeatTime = System.currentTimeMillis();
                    }

                    if ((beat = beatQueues2.get(bar).poll()) == null) {
                        barLevel = baseLevels2[bar];
                    } else {
                        barLevel = baseLevels2[bar] + beat;
                    }
                } else {
                    if ((beat = beatQueues1.get(bar).poll()) == null) {
                        barLevel = baseLevels1[bar];
                    } else {
                        barLevel = baseLevels1[bar] + beat;
                    }
                }

                // Upper blocks: the bottom of block number level sits
                // (blockHeight+blockGap)*(level-1) above the centre line, and its x range is the
                // bar's slot counted from the right edge. Example: width 100, block 8, gap 2 puts
                // bar 0 at x 92–100 and bar 1 at 82–90.
                for (int level = 1; level <= barLevel; level++) {
                    rect.set(
                            getWidth() - (blockWidth * (bar + 1) + blockGap * bar),
                            (getHeight() / 2) - ((blockHeight * level) + (blockGap * (level - 1))),
                            getWidth() - (blockWidth * bar + blockGap * bar),
                            (getHeight() / 2) - ((blockHeight * (level - 1)) + (blockGap * (level - 1)))
                    );

                    if (colorSet == ColorSet.RANDOM) {
                        int r = colorTable[bar][0];
                        int g = colorTable[bar][1];
                        int b = colorTable[bar][2];
                        fillPaint.setColor(Color.argb(0xff, r, g, b));
                    } else {
                        fillPaint.setColor(Color.argb(0xff, colorSet.red, colorSet.green, colorSet.blue));
                    }

                    this.canvas.drawRect(rect, fillPaint);
                }

                // Mirrored blocks below the centre, moved down by one extra blockGap and drawn at
                // alpha 0x4c so they show as a faint reflection.
                for (int level = 1; level <= barLevel; level++) {
                    rect.set(
                            getWidth() - (blockWidth * (bar + 1) + blockGap * bar),
                            (getHeight() / 2) + ((blockHeight * (level - 1)) + (blockGap * (level - 1)) + blockGap),
                            getWidth() - (blockWidth * bar + blockGap * bar),
                            (getHeight() / 2) + ((blockHeight * level) + (blockGap * (level - 1)) + blockGap)
                    );

                    if (colorSet == ColorSet.RANDOM) {
                        int r = colorTable[bar][0];
                        int g = colorTable[bar][1];
                        int b = colorTable[bar][2];
                        reflectPaint.setColor(Color.argb(0x4c, r, g, b));
                    } else {
                        reflectPaint.setColor(Color.argb(0x4c, colorSet.red, colorSet.green, colorSet.blue));
                    }

                    this.canvas.drawRect(rect, reflectPaint);
                }
            }

            // Clears the one-shot flag, so the next beat frame needs another setBeatEnable(true);
            // meanwhile the 1000 ms window keeps the beat set in use.
            if (beatEnabled) {
                beatEnabled = false;
            }

            // Copies the finished frame onto the view's canvas.
            canvas.drawBitmap(bitmap, 0, 0, null);
        } catch (OutOfMemoryError out_error) {
            // On this error the frame is skipped and only logged.
            Logger.getInstance().logInfo(1, out_error.toString());
        }
    }

    /**
     * Affects only the next draw, which reads the value and then clears it.
     */
    public void setBeatEnable(boolean beat) {
        beatEnabled = beat;
    }

    /**
     * Takes effect on the next draw: RANDOM uses the per-bar color table, and any other value
     * paints every bar in its own color.
     */
    public void setColor(ColorSet colorSet) {
        this.colorSet = colorSet;
    }

    /**
     * Each constant is an RGB color, except that RANDOM's zero components are never painted
     * because it selects the per-bar table instead. The color table depends on the declaration
     * order, since it walks values() from the first constant.
     */
    public enum ColorSet {
        COLORSET_34_49_50(0x85, 0x00, 0xff),
        COLORSET_24_29_44(0x09, 0xfe, 0xff),
        COLORSET_16_36_48(0x3f, 0x41, 0xff),
        COLORSET_9_10_12(0x81, 0xff, 0x00),
        COLORSET_6_11_15(0xff, 0xff, 0x00),
        COLORSET_6_7_11(0xff, 0xc3, 0x00),
        COLORSET_1_2_3(0xff, 0x00, 0x00),
        RANDOM(0, 0, 0);

        public int red;
        public int green;
        public int blue;

        ColorSet(int r, int g, int b) {
            this.red = r;
            this.green = g;
            this.blue = b;
        }

        /**
         * Maps an index to a set; indices without a case, including negatives, fall back to
         * COLORSET_1_2_3.
         */
        public static ColorSet fromIndex(int colorIndex) {
            ColorSet result = null;
            switch (colorIndex) {
                case 0:
                    result = COLORSET_1_2_3;
                    break;

                case 1:
                    result = COLORSET_6_7_11;
                    break;

                case 7:
                    result = COLORSET_6_11_15;
                    break;

                case 8:
                    result = COLORSET_9_10_12;
                    break;

                case 9:
                    result = COLORSET_16_36_48;
                    break;

                case 10:
                    result = COLORSET_24_29_44;
                    break;

                case 11:
                    result = COLORSET_34_49_50;
                    break;

                case 255:
                    result = RANDOM;
                    break;

                default:
                    result = COLORSET_1_2_3;
            }

            return result;
        }
    }
}
