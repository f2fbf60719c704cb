/*
 * An ImageView that shows a turntable image turned by currentAngle and converts touch drags into
 * rotation, a direction and an angular speed. The touch listener set in applyAttributes, which
 * only the attribute constructor calls, tracks two angles. currentAngle is the drawn rotation that
 * follows the finger and wraps by rangeEnd; relativeAngle is the filtered drag measured from the
 * touch-down point and sets direction and angleAcceleration. advanceAngle and stepAngle turn the
 * knob from code at most once per onDraw, because drawing sets drawReady and each of them clears
 * it.
 */
package com.lge.media.lgxboom.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.log.Logger;

import java.util.LinkedList;
import java.util.Queue;

@SuppressLint("AppCompatCustomView")
public class RotaryKnobView extends ImageView {

    /**
     * Rotation in degrees applied by onDraw; drawAngle is the angle last drawn, used again when
     * keepDrawAngle is set.
     */
    private float currentAngle = 0, drawAngle = 0;
    private float touchAngle = 0;
    /**
     * 999 marks that nothing has been reported: it is more than 45 away from any angle between 0
     * and 360, so the next report check passes.
     */
    float lastReportedAngle = 999;
    int direction = 1; // 1는 시계방향, -1은 반시계방향

    /**
     * Set by onDraw and cleared by advanceAngle and stepAngle, so rotation driven from code waits
     * for each frame to be drawn.
     */
    private boolean drawReady = false;
    /**
     * One-shot flag, read and cleared by the next onDraw.
     */
    private boolean keepDrawAngle = false;

    /**
     * Used for the pivot in onDraw and the center in angleAt; the values come from setViewSize,
     * not from layout.
     */
    int viewWidth = 240;

    int viewHeight = 240;

    /**
     * 회전 각도가 순환하는 범위 (setAngleRange로 설정)
     */
    float rangeEnd = 0;
    float rangeStart = 0;

    /**
     * Reference angle for relativeAngle, captured on touch down only while relativeAngle is
     * exactly 0, so until resetAngles later drags keep measuring from the first one.
     */
    float touchDownAngle = 0;
    /**
     * Changed only by moves that pass the filters in the move handler, or by adjustRelativeAngle.
     */
    float relativeAngle = 0;

    private long lastMoveTime = 0;

    /**
     * Absolute relativeAngle change per millisecond times 6, set on moves under 150 degrees; e.g.
     * 10 degrees in 20 ms gives 3. Reset to 0 on touch down.
     */
    private float angleAcceleration = 0;


    /**
     * Absolute sizes of recent moves of 5 degrees or less; emptied on release, on a larger move,
     * or after each batch of 20.
     */
    Queue<Float> recentDeltas = new LinkedList<>();


    private KnobListener knobListener;

    public interface KnobListener {
        void onScratchStart();
        void onDirectionChanged(int direction);
        void onScratchEnd();
    }

    public RotaryKnobView(Context context) {
        super(context);
    }

    public RotaryKnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void notifyKnobMoved(int direction){
        if(knobListener != null){
            knobListener.onDirectionChanged(direction);
        }
    }

    /**
     * Angle in degrees, 0 to 360, of a point around the view center, computed with atan2 in screen
     * coordinates where y grows downward: a point to the right gives 0 and one below gives 90, so
     * rising angles run clockwise on screen.
     */
    private float angleAt(float x, float y) {
        final float distX = x - viewWidth / 2.0f;
        final float distY = y - viewHeight / 2.0f;

        //각도계산을 위해 사원 안에 있는지 확인
        if(distX > viewWidth / 2.0f || distX < -(viewWidth / 2.0f) || distY > viewHeight / 2.0f || distY < -viewHeight / 2.0f) {
            // Once the finger leaves the view's square, the grandparent may intercept touches
            // again.
            getParent().getParent().requestDisallowInterceptTouchEvent(false);
        }

        final float vecLen = (float) Math.sqrt((double)(distX * distX + distY * distY));
        // 라디안 → 도
        float ret = (float)Math.atan2(distY / vecLen, distX / vecLen) * 57.29578f;

        if(ret < 0 ) ret += 360.0f;
        return ret;
    }

    private void notifyScratchStart(){
        if(knobListener != null){
            knobListener.onScratchStart();
        }
    }

    private void notifyScratchEnd(){
        if(knobListener != null){
            knobListener.onScratchEnd();
        }
    }

    public void resetAngles(){
        // With relativeAngle back at 0, the next touch down takes a new touchDownAngle, and 999
        // forces the next report.
        relativeAngle = touchDownAngle = 0.0f;
        lastReportedAngle = 999;
    }

    public void setAngleRange(float rangeEnd, float rangeStart){
        this.rangeEnd = rangeEnd;
        this.rangeStart = rangeStart;
    }

    //현재 방향과 상관 없이 방향을 넣어 강제로 angle을 더함.
    public void adjustRelativeAngle(int direction, float angle){
        // Direction -1 adds angle and 1 subtracts it, wrapping by rangeEnd; e.g. with range 0 to
        // 360, relativeAngle 350, direction -1 and angle 20, the sum 370 becomes 10.
        float relativeAngleNew = relativeAngle + (direction == -1 ? angle : -angle);
        if(relativeAngleNew > rangeEnd && direction == -1){
            relativeAngleNew = relativeAngleNew - rangeEnd;
        }else if(relativeAngleNew < rangeStart && direction == 1){
            relativeAngleNew = relativeAngleNew + rangeEnd;
        }else {
            relativeAngleNew = relativeAngle + (direction == -1 ? angle : -angle);
        }
        relativeAngle = relativeAngleNew;
    }

    /**
     * Set View Size with Non Zero Value
     *
     * @param viewWidth not zero value
     * @param viewHeight not zero value
     */
    public void setViewSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * 재정의한 xml 속성들을 읽어오기 위해 사용
     */
    public void applyAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray attr =
                context.obtainStyledAttributes(attrs, R.styleable.RotaryKnobView);
        // The first attribute of the RotaryKnobView styleable picks between the two turntable
        // images.
        final boolean toggleRes = attr.getBoolean(0, false);

        final int res ;
        if(toggleRes){
            res = R.drawable.bt_mixon_img_turetable_default;
        }else{
            res= R.drawable.bt_djmode_img_turntable;
        }
        setImageResource(res);

        attr.recycle();
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Buffered small moves are dropped so the next drag starts a fresh batch;
                        // relativeAngle and touchDownAngle are kept.
                        recentDeltas.clear();
                        notifyScratchEnd();
                        v.getParent().getParent().requestDisallowInterceptTouchEvent(false);

                        break;
                    case MotionEvent.ACTION_DOWN:
                        angleAcceleration = 0;
                        float enterX = event.getX(0);
                        float enterY = event.getY(0);
                        touchAngle = angleAt(enterX, enterY);

                        if(Float.compare(relativeAngle, 0.0f) == 0){
                            touchDownAngle = touchAngle;
                        }
                        notifyScratchStart();
                        // Keeps the grandparent from intercepting until release, or until the
                        // finger leaves the square.
                        v.getParent().getParent().requestDisallowInterceptTouchEvent(true);

                        break;

                    case MotionEvent.ACTION_MOVE:
                        invalidate();
                        float currentX = event.getX(0);
                        float currentY = event.getY(0);

                        float currentAngle = angleAt(currentX, currentY);
                        float changingAngle = currentAngle - touchAngle;
                        //360도 경계를 넘을 때의 각도 차 보정
                        if(changingAngle > 300 && currentAngle > touchAngle){
                            // Crossing the 0/360 seam: touchAngle 5 to 355 gives 350, corrected to
                            // 355 - 365 = -10; touchAngle 355 to 5 gives -350, corrected to 5 + 5
                            // = 10.
                            changingAngle = (currentAngle - (touchAngle+360));
                        }else if(changingAngle < -300 && currentAngle < touchAngle){
                            changingAngle = ((360-touchAngle)+currentAngle);
                        }
                        touchAngle = currentAngle;


                        long lastMoveTime_ = lastMoveTime;

                        int directionOld = direction;
                        float relativeAngleOld = relativeAngle;

                        //터치다운시 저장된 각과 현재 각의 차이
                        float relativeAngleNew = touchDownAngle - currentAngle > rangeStart ? touchDownAngle : rangeEnd+touchDownAngle;
                        // With range 0 to 360 and touch-down 30: a finger at 10 gives 20, and a
                        // finger at 50 gives 390 - 50 = 340, so relativeAngle rises as the finger
                        // turns counterclockwise.
                        relativeAngleNew = relativeAngleNew - currentAngle;


                        lastMoveTime = System.currentTimeMillis();

                        if(Math.abs(relativeAngleNew - relativeAngle) >= 1) {
                            //신규 각이 기존 각보다 크거나 작은지로 방향을 정함

                            Logger.getInstance().logInfo(Log.VERBOSE,"Math.abs(relativeAngleNew - relativeAngle) : " + Math.abs(relativeAngleNew - relativeAngle));
                            // Below 350, a rise means counterclockwise, -1. A jump of 350 or more
                            // is taken as crossing the seam and the sign flips; e.g. 355 to 2
                            // gives -353 and direction -1.
                            if (Math.abs(relativeAngleNew - relativeAngle) < 350) {
                                direction = relativeAngleNew - relativeAngle > 0 ? -1 : 1;
                            } else {
                                direction = relativeAngleNew - relativeAngle < 0 ? -1 : 1;
                            }

                            //방향에 따라 360도 경계를 고려한 실제 이동 각도
                            float realScratchMoveAngle = 0;
                            // Step size across the seam, positive for -1 and negative for 1; e.g.
                            // direction -1 from 355 to 2 gives 360 + 2 - 355 = 7.
                            if (direction < 0) {
                                if (relativeAngleNew < relativeAngle) {
                                    realScratchMoveAngle = 360f + relativeAngleNew - relativeAngle;
                                } else {
                                    realScratchMoveAngle = relativeAngleNew - relativeAngle;
                                }

                            } else {
                                if (relativeAngleNew > relativeAngle) {
                                    realScratchMoveAngle = relativeAngleNew - 360f - relativeAngle;
                                } else {
                                    realScratchMoveAngle = relativeAngleNew - relativeAngle;
                                }

                            }
                            //이동 각도가 5도보다 클 때.
                            if (Math.abs(realScratchMoveAngle) > 5) {
                                // A move over 5 degrees applies at once and discards the buffered
                                // small ones.
                                relativeAngle = relativeAngleNew;
                                recentDeltas.clear();

                            }else{
                                // After 20 small moves, relativeAngle jumps to the latest value
                                // only if their mean exceeds 2 degrees; e.g. a mean of 1.5 changes
                                // nothing.
                                recentDeltas.add(Math.abs(realScratchMoveAngle));
                                int dequeueSize = 20;
                                if (recentDeltas.size() >= dequeueSize){
                                    double sum=0;
                                    for(float d : recentDeltas){
                                        sum += d;
                                    }
                                    double avg = sum/recentDeltas.size();
                                    if(avg > 2){
                                        relativeAngle = relativeAngleNew;
                                    }
                                    recentDeltas.clear();
                                }
                            }

                            Logger.getInstance().logInfo(Log.VERBOSE,"realScratchMoveAngle : " + relativeAngle);

                            // Jumps of 150 degrees or more are treated as wraps and skipped. Moves
                            // with no elapsed time between them are skipped as well.
                            if (Math.abs(relativeAngle - relativeAngleOld) < 150 && lastMoveTime != lastMoveTime_) {
                                //각속도 계산.
                                angleAcceleration = Math.abs(relativeAngle - relativeAngleOld) / (lastMoveTime - lastMoveTime_) * 6 * 1;

                                Logger.getInstance().logInfo(Log.VERBOSE,"angleAcceleration : " + angleAcceleration);
                            }
                        }

                        // The drawn angle follows the raw finger change, whatever the
                        // relativeAngle filters above decided.
                        float updatedAngle = RotaryKnobView.this.currentAngle + changingAngle;

                        // Wraps by rangeEnd in the moving direction; e.g. range 0 to 360, angle
                        // 355, change 10 and direction 1 give 365 - 360 = 5.
                        if(updatedAngle > rangeEnd && direction == 1){
                            RotaryKnobView.this.currentAngle = updatedAngle - rangeEnd;
                        }else if(updatedAngle < rangeStart && direction == -1){
                            RotaryKnobView.this.currentAngle = rangeEnd + updatedAngle;
                        }else{
                            RotaryKnobView.this.currentAngle = RotaryKnobView.this.currentAngle + changingAngle;
                        }

                        // Reports on a direction flip, or once the drawn angle has moved over 45
                        // degrees since the last report.
                        if ((directionOld != direction) || Math.abs(lastReportedAngle - RotaryKnobView.this.currentAngle) > 45) {
                            lastReportedAngle = RotaryKnobView.this.currentAngle;
                            notifyKnobMoved(direction);
                        }
                        break;

                    default:
                        break;
                }
                return true;
            }

        });
    }

    /**
     * Knob View를 지정한 방향으로 changingAngle만큼 회전
     *
     * @param direction 1 for CW, -1 for CCW
     * @param changingAngle rotating angle
     * @param isFromModelEvent true면 마지막 알림 이후 45도를 넘게 돌았을 때 리스너에 알림
     * @return 마지막 그리기 이후 회전했으면 true
     */
    public boolean advanceAngle(int direction, float changingAngle, boolean isFromModelEvent) {
        // Returns false with no change while onDraw has not run since the last change; the step is
        // not kept for later.
        if(drawReady) {
            float updatedAngle = currentAngle + (direction == 1 ? changingAngle : -changingAngle);
            if (updatedAngle > rangeEnd && direction == 1) {
                currentAngle = updatedAngle - rangeEnd;
            } else if (updatedAngle < rangeStart && direction == -1) {
                currentAngle = rangeEnd + updatedAngle;
            } else {
                currentAngle = currentAngle + (direction == 1 ? changingAngle : -changingAngle);
            }
            invalidate();
            drawReady = false;

            if (isFromModelEvent && Math.abs(lastReportedAngle - currentAngle) > 45) {
                lastReportedAngle = currentAngle;
                notifyKnobMoved(direction);
            }
            return true;
        }
        return false;
    }

    /**
     * Variant of advanceAngle that acts only while currentAngle lies strictly between rangeStart
     * and rangeEnd. It returns true when outside that interval or when a step would cross a limit,
     * and false when it moved freely or onDraw has not run yet.
     */
    public boolean stepAngle(int direction, float changingAngle) {
        if(currentAngle<rangeEnd &&
                currentAngle>rangeStart) {
            if (drawReady) {
                boolean reachedLimit = true;
                float updatedAngle = currentAngle;
                switch (direction) {
                    case 1:
                        updatedAngle = currentAngle + changingAngle;
                        if (updatedAngle > rangeEnd) {
                            currentAngle = rangeStart;
                        } else {
                            currentAngle = updatedAngle;
                            reachedLimit = false;
                        }
                        break;
                    case -1:
                        updatedAngle = currentAngle - changingAngle;
                        if (updatedAngle < rangeStart) {
                            currentAngle = rangeStart;
                        } else {
                            currentAngle = updatedAngle;
                            reachedLimit = false;
                        }
                        break;
                    default:
                        // Any other direction moves nothing but still uses up drawReady and
                        // redraws.
                        reachedLimit = false;
                        break;
                }
                invalidate();
                drawReady = false;
                return reachedLimit;
            }
            return false;
        }

        return true;
    }
    public float getAngleAcceleration(){
        return angleAcceleration;
    }
    public int getDirection(){
        return direction;
    }

    public float getRelativeAngle(){
        return relativeAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With keepDrawAngle set and no draw since the last change, the pending currentAngle is
        // dropped in favor of the last drawn angle.
        if (!drawReady && keepDrawAngle) {
            canvas.rotate(drawAngle, (viewWidth / 2), (viewHeight / 2));
            currentAngle = drawAngle;
        } else {
            canvas.rotate(currentAngle, (viewWidth / 2), (viewHeight / 2));
            drawAngle = currentAngle;
        }

        keepDrawAngle = false;
        drawReady = true;

        // The canvas is rotated before the image draws, so the image turns about the given center.
        super.onDraw(canvas);
    }

    public void setKeepDrawAngle(boolean keepDrawAngle) {
        this.keepDrawAngle = keepDrawAngle;
    }

    public void setKnobListener(KnobListener listener){
        knobListener = listener;
    }
}
