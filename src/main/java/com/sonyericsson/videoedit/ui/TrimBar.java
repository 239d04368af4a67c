package com.sonyericsson.videoedit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.videoedit.R;
import com.sonyericsson.videoedit.common.Utils;

/**
 * This class represents a trim bar widget.
 *
 */
public class TrimBar extends FrameLayout implements View.OnTouchListener, View.OnClickListener {

    /**
     * Event when the trim bar changes.
     */
    public static final int CHANGED_ACTION_MOVED = 31;

    /**
     * Event when a button is released.
     */
    public static final int CHANGED_ACTION_RELEASED = 32;

    /**
     * Event when a button is pressed.
     */
    public static final int CHANGED_ACTION_CLICKED = 33;

    /**
     *  Event when trim bar a button is pressed on trim bar.
     */
    public static final int CHANGED_ACTION_PRESSED = 30;

    /**
     *  The in point has changed.
     */
    public static final int CHANGED_IN_POINT = 20;

    /**
     *  The out point has changed.
     */
    public static final int CHANGED_OUT_POINT = 21;

    /**
     * The indicator has changed.
     */
    public static final int CHANGED_INDICATOR = 22;

    /**
     * The selected trim range has changed.
     */
    public static final int CHANGED_SELECTED_TRIM = 23;

    /**
     *  The in or out point was inside of the max.
     */
    public static final int CHANGED_ACTION_INSIDE_BOUNDS = 34;

    /**
     *  The in or out point was outside of the max.
     */
    public static final int CHANGED_ACTION_OUTSIDE_BOUNDS = 35;

    /**
     *  If we moved the in point
     */
    private boolean mInSliderPressed = false;

    /**
     * If we moved the out point
     */
    private boolean mOutSliderPressed = false;

    /**
     * Whether the super class layout has been run
     */
    private boolean mLayoutSuperCalled = false;

    /**
     * Whether the in point time label should be shown again after playback.
     */
    private boolean mHasInSliderBeenPressed = false;

    /**
     * Whether the out point time label should be shown again after playback.
     */
    private boolean mHasOutSliderBeenPressed = false;

    /**
     *  If we merely moved the indicator
     */
    private boolean mIndicatorPressed = false;

    /**
     * If we are in video playback mode
     */
    private boolean mIsVideoPlayback = false;

    /**
     * The x position of the in point slider
     */
    private float mInSliderX = 0;

    /**
     * The x position of the out point slider
     */
    private float mOutSliderX = 0;

    /**
     * The indicator position in pixels from the start of the progress bar
     */
    private int mVideoProgressX = 0;

    /**
     * The duration of the currently playing video
     */
    private int mVideoDuration = 0;

    /**
     * The maximum allowed video duration, 0 means max duration is not set.
     */
    private int mMaxTrimDuration = 0;

    /**
     * The factor used to convert between millisecons and pixels
     */
    private float mVideoFactor = 0;

    /**
     * The current video ms progress
     */
    private int mVideoCurrentPosition = 0;

    /**
     * If the selection is inside or out of the max trim bounds.
     * 0 means it hasn't been set, 1 inside, 2 out of bounds.
     *
     */
    private int mOutOfBounds = 0;

    /**
     * The user set in point time
     */
    private int mInPointTime = 0;

    /**
     * The user set out point time
     */
    private int mOutPointTime = 0;

    /**
     * The shared in out layer, which contains both the in and out points
     */
    private RelativeLayout mInOutLayer = null;

    /**
     * The in slider
     */
    private ImageView mInSlider = null;

    /**
     * The out slider
     */
    private ImageView mOutSlider = null;

    /**
     *  The marked line between the in and out sliders
     */
    private ImageView mLineMarked = null;

    /**
     * The image for the time indicator
     */
    private ImageView mIndicatorTimeImage = null;

    /**
     * The indicator image
     */
    private ImageView mIndicator = null;

    /**
     * The image for the in slider time indicator
     */
    private ImageView mInTimeImage = null;

    /**
     * The image for the out slider time indicator
     */
    private ImageView mOutTimeImage = null;

    /**
     * Text view for the out slider time indicator
     */
    private TextView mOutTimeText = null;

    /**
     * Text view for the in slider time indicator
     */
    private TextView mInTimeText = null;

    /**
     * Text view for the time indicator
     */
    private TextView mIndicatorTimeText = null;

    /**
     *  Our progress bar background paint
     */
    private Paint mProgressBarPaint = null;

    /**
     * Created on the first draw, together with mTrimBarBGRect.
     */
    private Paint mTrimBarBGPaint = null;

    /**
     * Our painter of selected time
     */
    private Paint mTimeBarSelectedPaint = null;

    /**
     * Our painter of selected time when it exceeds the max limit
     */
    private Paint mSelectedBarOutOfBoundsColor = null;

    /**
     * The progress bar rect
     */
    private Rect mProgressBarRect = null;

    /**
     *  Video playback paint
     */
    private Paint mVideoPlaybackColor = null;

    /**
     * Video playback rect
     */
    private Rect mVideoPlaybackRect = null;

    /**
     * The selected time bar rect
     */
    private Rect mSelectedBarRect = null;

    /**
     * The selected time bar rect when it exceeds the max limit
     */
    private Rect mSelectedBarOutOfBoundsRect = null;

    /**
     * Null until the first draw.
     */
    private RectF mTrimBarBGRect = null;

    /**
     * Hitbox for the indicator
     */
    private Rect mIndicatorHitRect = null;

    /**
     * Button to snap to in point.
     */
    private Button mInPointSnap = null;

    /**
     * Button to snap to out point.
     */
    private Button mOutPointSnap = null;

    /**
     * Listener for changes made on this TrimBar
     */
    private TrimBarListener mTrimBarListener = null;

    /**
     * Half progress bar height
     */
    private int mHalfProgressBarHeight = -1;

    /**
     * Has the in time been set after we've drawn
     */
    private int mSetInPoint = -1;

    /**
     * Has the out time been set after we've drawn
     */
    private int mSetOutPoint = -1;

    /**
     * A flag indicating whether the internal bar should currently animate changes.
     */
    private boolean mIsAnimationModeEnable = false;

    /**
     * Container for the indicator.
     */
    private RelativeLayout mIndicatorContainer;

    /**
     * Constructor.
     *
     * @param context the context.
     * @param attrs the XML element attribute set.
     */
    public TrimBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressBarPaint = new Paint();
        mProgressBarPaint.setColor(getResources().getColor(R.color.trim_bar_progress_bar_bg));
        mTimeBarSelectedPaint = new Paint();
        mTimeBarSelectedPaint.setColor(getResources().getColor(
                R.color.trim_bar_progress_bar_selected));
        mSelectedBarOutOfBoundsColor = new Paint();
        mSelectedBarOutOfBoundsColor.setColor(getResources().getColor(
                R.color.trim_bar_progress_bar_selected_exceeds));
        mVideoPlaybackColor = new Paint();
        mVideoPlaybackColor.setColor(getResources().getColor(R.color.trim_bar_video_playback));
        mVideoPlaybackRect = new Rect();
        mProgressBarRect = new Rect();
        mSelectedBarRect = new Rect();
        mSelectedBarOutOfBoundsRect = new Rect();
        mIndicatorHitRect = new Rect();

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to the bar.
        inflater.inflate(R.layout.videoedit_trimbar, this);

        mInPointSnap = (Button) findViewById(R.id.in_point);
        mInPointSnap.setOnClickListener(this);
        mOutPointSnap = (Button) findViewById(R.id.out_point);
        mOutPointSnap.setOnClickListener(this);

        mInSlider = (ImageView) findViewById(R.id.progress_in_point_slider);
        mInSlider.setOnTouchListener(this);
        mInTimeImage = (ImageView) findViewById(R.id.in_point_time);
        mInTimeText = (TextView) findViewById(R.id.in_point_time_text);

        mOutSlider = (ImageView) findViewById(R.id.progress_out_point_slider);
        mOutSlider.setOnTouchListener(this);
        mOutTimeImage = (ImageView) findViewById(R.id.out_point_time);
        mOutTimeText = (TextView) findViewById(R.id.out_point_time_text);

        mInTimeImage.setOnTouchListener(this);
        mOutTimeImage.setOnTouchListener(this);

        mLineMarked = (ImageView) findViewById(R.id.progress_line_marked);
        mInOutLayer = (RelativeLayout) findViewById(R.id.in_out_layer);
        mInOutLayer.setOnTouchListener(this);

        mIndicatorTimeText = (TextView) findViewById(R.id.indicator_time_text);
        mIndicatorTimeImage = (ImageView) findViewById(R.id.indicator_time_text_bg);
        mIndicatorTimeImage.setOnTouchListener(this);
        mIndicator = (ImageView) findViewById(R.id.indicator_time);
        mIndicator.setOnTouchListener(this);

        mIndicatorContainer = (RelativeLayout) findViewById(R.id.indicator_container);
    }

    /**
     * Constructor.
     * @param context the context to use.
     */
    public TrimBar(Context context) {
        this(context, null);
    }

    /**
     * Sets the listener for changes on this TrimBar
     * @param listener The class implementing the TrimBarListener interface.
     */
    public void setListener(TrimBarListener listener) {
        mTrimBarListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // While playing or dragging the indicator, only the indicator is repositioned.
        // super.onLayout runs once, so later layout passes do not move children that
        // layoutInPoint, layoutOutPoint and layoutVideoProgress placed by hand back to their XML
        // positions.
        if ((mIsVideoPlayback || mIndicatorPressed)) {
            layoutVideoProgress();
        } else {
            if (mInSliderPressed) {
                layoutInPoint();
            } else if (mOutSliderPressed) {
                layoutOutPoint();
            } else if (!mLayoutSuperCalled) {
                mLayoutSuperCalled = true;
                super.onLayout(false, left, top, right, bottom);
            }
        }
    }

    /**
     * Sets the layout of the in and out slider
     */
    private void setInOutSlider() {
        // A pending in point is applied here rather than in setInPoint because converting
        // milliseconds to pixels needs mProgressBarRect and mVideoFactor, which exist only after
        // the first draw. -1 means nothing is pending. The slider x is set so that its right edge
        // lands on the in time. For example, with a bar left of 40, a slider 20 wide and 100
        // pixels for the time, x is 130 and the slider spans 120 to 140.
        if (mSetInPoint > -1
                && getInPoint() != mSetInPoint) {
            setInPointTime(mSetInPoint);

            mSetInPoint = -1;

            mInSliderX = getPixelsForMilliseconds(mInPointTime)
                    + mProgressBarRect.left
                    - (mInSlider.getWidth() / 2);

            layoutInPoint();

            notifyListener(CHANGED_IN_POINT, CHANGED_ACTION_MOVED);
            mInTimeText.setVisibility(View.VISIBLE);
            mInTimeImage.setVisibility(View.VISIBLE);
            mHasInSliderBeenPressed = true;
        }

        // The out slider's x is set half a slider to the right so that its left edge, not its
        // right, lands on the out time. Touch handling reads the out time from the same edge.
        if (mSetOutPoint > -1
                && getOutPoint() != mSetOutPoint) {
            setOutPointTime(mSetOutPoint);

            mSetOutPoint = -1;

            mOutSliderX = getPixelsForMilliseconds(mOutPointTime)
                    + mProgressBarRect.left
                    + (mOutSlider.getWidth() / 2);

            layoutOutPoint();

            notifyListener(CHANGED_OUT_POINT, CHANGED_ACTION_MOVED);

            mOutTimeText.setVisibility(View.VISIBLE);
            mOutTimeImage.setVisibility(View.VISIBLE);
            mHasOutSliderBeenPressed = true;
        }
    }

    /**
     * Layouts the In point and details
     */
    private void layoutInPoint() {
        // mInSliderX is the slider centre. The slider's right edge is first stopped at the out
        // slider's left edge, then its left edge at the background's left. If both apply, the left
        // limit wins.
        int inLeft = (int) (mInSliderX - mInSlider.getWidth() / 2f);
        int inRight = inLeft + mInSlider.getWidth();

        int outLeft = mOutSlider.getLeft();

        if (inRight > outLeft) {
            inRight = outLeft;
            inLeft = inRight - mInSlider.getWidth();
        }

        if (inLeft < mTrimBarBGRect.left) {
            inLeft = (int) mTrimBarBGRect.left;
            inRight = inLeft + mInSlider.getWidth();
        }

        // Both offsets reduce to centring the label on the slider's right edge, the in point. With
        // an image 60 wide and a slider 20 wide, the offset is 10, so the image starts at inLeft -
        // 10 = inRight - 30.
        int offsetTimeImage = (mInTimeImage.getWidth() / 2) - mInSlider.getWidth();
        int offsetTimeText = (mInTimeText.getWidth() / 2) - mInSlider.getWidth();

        mInTimeImage.layout(inLeft - offsetTimeImage, mInTimeImage.getTop(),
                inLeft - offsetTimeImage + mInTimeImage.getWidth(), mInTimeImage.getBottom());
        mInTimeText.layout(inLeft - offsetTimeText, mInTimeImage.getTop(),
                inLeft - offsetTimeText + mInTimeText.getWidth(), mInTimeImage.getBottom());

        mInSlider.layout(inLeft, mInSlider.getTop(), inRight, mInSlider.getBottom());
        mLineMarked.layout(inRight, mLineMarked.getTop(), outLeft, mLineMarked.getBottom());

        mInTimeText.setText(Utils.formatDuration(getInPoint()));

        collisionDetection(mInTimeImage, mInTimeText, mOutTimeImage, mOutTimeText);
    }

    /**
     * Layouts the Out point and details
     */
    private void layoutOutPoint() {

        int inRight = mInSlider.getRight();
        // The out slider's left edge is the out point, so it is stopped at the in slider's right
        // edge and at the background's right.
        int outLeft = (int) (mOutSliderX - mOutSlider.getWidth() / 2f);
        if (outLeft < inRight) {
            outLeft = inRight;
        }

        int outRight = outLeft + mOutSlider.getWidth();

        if (mTrimBarBGRect != null) {
            if (outRight > mTrimBarBGRect.right) {
                outRight = (int) mTrimBarBGRect.right;
                outLeft = outRight - mOutSlider.getWidth();
            }
        }

        mOutSlider.layout(outLeft, mOutSlider.getTop(), outRight, mOutSlider.getBottom());

        // Each label is centred on the out slider's left edge, the out point.
        int offsetTimeImage = (mOutTimeImage.getWidth() / 2);
        int offsetTimeText = (mOutTimeText.getWidth() / 2);

        mOutTimeImage.layout(outLeft - offsetTimeImage, mOutTimeImage.getTop(),
                outLeft - offsetTimeImage + mOutTimeImage.getWidth(), mOutTimeImage.getBottom());
        mOutTimeText.layout(outLeft - offsetTimeText, mOutTimeImage.getTop(),
                outLeft - offsetTimeText + mOutTimeText.getWidth(), mOutTimeImage.getBottom());

        mLineMarked.layout(inRight, mLineMarked.getTop(), outLeft, mLineMarked.getBottom());
        mOutTimeText.setText(Utils.formatDuration(getOutPoint()));

        collisionDetection(mOutTimeImage, mOutTimeText, mInTimeImage, mInTimeText);
    }

    /**
     * Detects collisions for the two slider/time indicators and draws them accordingly
     * @param master1 which tab to draw on top
     * @param master2 which tab to draw on top
     * @param slave1 which tab to draw on bottom
     * @param slave2 which tab to draw on bottom
     */
    private void collisionDetection(ImageView master1, TextView master2,
            ImageView slave1, TextView slave2) {
        // Detect collisions and set transparency if overlapping
        int diff = master1.getRight() - slave1.getRight();
        // The labels count as colliding when their right edges are closer than the master's width.
        if (diff < 0) {
            diff = -diff;
        }
        // Set default alphas for the top tab
        master1.setAlpha(255);
        master2.setTextColor(Color.BLACK);

        // Ensure master is on draw on top so alpha will work
        // when it collides with the slave.
        master1.bringToFront();
        master2.bringToFront();
        if (diff < master1.getWidth()) {
            // Set alphas for Inactive Tab
            slave1.setAlpha(130);
            slave2.setTextColor(Color.DKGRAY);
        } else {
            // Set default alphas for Inactive Tab
            slave1.setAlpha(255);
            slave2.setTextColor(Color.BLACK);
        }
    }

    /**
     * Returns the Trimbar offset on screen
     * @return the Trimbar offset
     */
    private int getTrimbarOffset() {
        final int[] trimBarLocation = new int[2];
        // The bar's screen x is subtracted from raw touch x values to give x within this view.
        getLocationOnScreen(trimBarLocation);
        return trimBarLocation[0];
    }

    /**
     * Draws the current set of children and progressbar
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The background and bars are drawn before the children so the sliders and labels appear
        // on top. setInOutSlider must come after drawProgressBar because it relies on
        // mProgressBarRect, which is filled on the first draw.
        drawProgressBar(canvas);

        // Sets the In and Out Slider position
        setInOutSlider();
        super.dispatchDraw(canvas);
    }

    /**
     * Moves the indicator.
     */
    private void layoutVideoProgress() {
        // The indicator is centred on the playback position, measured from the start of the
        // progress bar.
        int left = mVideoProgressX + (mProgressBarRect.left - mIndicator.getWidth() / 2);
        int right = left + mIndicator.getWidth();
        mIndicator.layout(left, mIndicator.getTop(), right, mIndicator.getBottom());
        mIndicator.getHitRect(mIndicatorHitRect);
        final int centerX = mIndicatorHitRect.centerX();

        // The time label container is centred on the indicator.
        mIndicatorContainer.layout(centerX - mIndicatorContainer.getWidth() / 2,
                                   mIndicatorContainer.getTop(),
                                   centerX + mIndicatorContainer.getWidth() / 2,
                                   mIndicatorContainer.getBottom());
    }

    /**
     * Initiate layout values
     * @param clip the clipping region
     */
    private void initProgressBarValues(Rect clip) {

        int[] location = new int[2];
        mInSlider.getLocationInWindow(location);
        int inSliderYPos = location[1];

        mInTimeImage.getLocationInWindow(location);
        int inTimeImageYPos = location[1];

        // A null rect means the layout values have not been computed. It is filled once, from the
        // first draw's clip.
        if (mTrimBarBGRect == null) {
            // Initiate as we have a layout
            mTrimBarBGRect = new RectF();
            mTrimBarBGRect.bottom = clip.bottom;
            // The left side leaves room for the in snap button and padding. The right side does
            // the same for the out snap button.
            mTrimBarBGRect.left = clip.left + mInPointSnap.getWidth()
                    + getResources().getDimensionPixelSize(
                            R.dimen.videoedit_trimbar_left_padding);
            mTrimBarBGRect.right = clip.right - mOutPointSnap.getWidth()
                    - getResources().getDimensionPixelSize(
                            R.dimen.videoedit_trimbar_right_padding);
            // The background starts below the time labels, by the vertical gap between the label
            // image and the slider.
            mTrimBarBGRect.top = clip.top + (inSliderYPos - inTimeImageYPos);

            // Initiate mProgressBar measures on how we draw the colored-high
            // portion of selected time
            mProgressBarRect.bottom = (int) mTrimBarBGRect.centerY()
                    + getHalfProgressBarHeight();
            // The progress bar is inset one slider width on each side. The in slider rests left of
            // its start and the out slider right of its end.
            mProgressBarRect.left = (int) (mTrimBarBGRect.left + mInSlider.getWidth());
            mProgressBarRect.right =
                (int) mTrimBarBGRect.right - mOutSlider.getWidth();
            mProgressBarRect.top = (int) mTrimBarBGRect.centerY()
                    - getHalfProgressBarHeight();

            // The gradient is vertical, from the background's top to its bottom.
            LinearGradient shader = new LinearGradient(mTrimBarBGRect.left, mTrimBarBGRect.top,
                    mTrimBarBGRect.left,
                    mTrimBarBGRect.bottom, getResources().
                            getColor(R.color.trim_bar_bg_gradient_from),
                    getResources().
                            getColor(R.color.trim_bar_bg_gradient_to),
                    Shader.TileMode.CLAMP);

            mTrimBarBGPaint = new Paint();
            mTrimBarBGPaint.setShader(shader);
        }
    }

    /**
     * Draws the progress bar for this TrimBar
     * @param canvas the Canvas to draw on
     */
    private void drawProgressBar(Canvas canvas) {
        if (mTrimBarBGRect == null) {
            initProgressBarValues(canvas.getClipBounds());
        }

        canvas.drawRoundRect(mTrimBarBGRect, 5, 5, mTrimBarBGPaint);
        canvas.drawRect(mProgressBarRect, mProgressBarPaint);

        drawSelectedBar(canvas);

        if (mIsVideoPlayback || mIndicatorPressed) {
            drawVideoPlaybackBar(canvas);
        }
    }

    /**
     *  Draw video playback progress.
     *  Progress depends on where the indicator is.
     * @param canvas the canvas to draw on
     */
    private void drawVideoPlaybackBar(Canvas canvas) {
        final int indicatorCenterPosX = mIndicatorHitRect.centerX();

        int xMove = 0;

        // With a max set and the selection past it, playback fill stops where the out-of-bounds
        // part starts. That rect is only drawn, and so only current, while mOutOfBounds is 2.
        if (indicatorCenterPosX >= mSelectedBarOutOfBoundsRect.left && mMaxTrimDuration > 0
                && mOutOfBounds == 2) {
            xMove = mSelectedBarOutOfBoundsRect.left;
            mVideoPlaybackRect.top = mSelectedBarRect.top;
            mVideoPlaybackRect.left = mSelectedBarRect.left;
            mVideoPlaybackRect.bottom = mSelectedBarRect.bottom;
            mVideoPlaybackRect.right = xMove;

        } else {
            xMove = indicatorCenterPosX;
            mVideoPlaybackRect.top = mSelectedBarRect.top;
            mVideoPlaybackRect.left = mSelectedBarRect.left;
            mVideoPlaybackRect.bottom = mSelectedBarRect.bottom;
            mVideoPlaybackRect.right = xMove;
        }
        canvas.drawRect(mVideoPlaybackRect, mVideoPlaybackColor);
    }

    /**
     * Draws the selected time bar for this TrimBar
     * @param canvas the canvas to draw on
     */
    private void drawSelectedBar(Canvas canvas) {
        mSelectedBarRect.bottom = (int) mTrimBarBGRect.centerY()
                + getHalfProgressBarHeight();

        // Each end of the selected bar is extended 2 pixels under the adjacent slider.
        final int visualSliderFix = 2;
        mSelectedBarRect.left = mInSlider.getRight() - visualSliderFix;

        if (mMaxTrimDuration > 0) {
            // Example: a 10000 ms max at 50 ms per pixel gives 200 pixels. If the in slider's
            // right edge plus 200 is still left of the out slider, the normal colour stops there
            // and the rest up to the out slider is drawn in the exceeds colour.
            int maxTrimmedPixels = getPixelsForMilliseconds(mMaxTrimDuration);
            if (mInSlider.getRight() + maxTrimmedPixels < mOutSlider.getLeft()) {
                mSelectedBarRect.right = mInSlider.getRight() + maxTrimmedPixels;
                drawOutOfBoundsRect(true, canvas, mSelectedBarRect.right,
                                    mOutSlider.getLeft() + visualSliderFix);
            } else {
                mSelectedBarRect.right = mOutSlider.getLeft() + visualSliderFix;
                drawOutOfBoundsRect(false, canvas, 0, 0);
            }
        } else {
            mSelectedBarRect.right = mOutSlider.getLeft() + visualSliderFix;
        }

        mSelectedBarRect.top = (int) mTrimBarBGRect.centerY()
        - getHalfProgressBarHeight();

        canvas.drawRect(mSelectedBarRect, mTimeBarSelectedPaint);
    }

    /**
     * Draws the Out of Bounds rect when the trimmed duration exceeds the max trim limit
     * @param draw Whether to draw the rect.
     * @param canvas the canvas to draw the rect on.
     * @param left the left edge from where the rect will be drawn.
     * @param right the right edge to where the rect will be drawn.
     */
    private void drawOutOfBoundsRect(Boolean draw, Canvas canvas, int left, int right) {
        if (draw) {
            mSelectedBarOutOfBoundsRect.bottom =
                    (int) mTrimBarBGRect.centerY() + getHalfProgressBarHeight();
            mSelectedBarOutOfBoundsRect.top = (int)
                    mTrimBarBGRect.centerY() - getHalfProgressBarHeight();
            mSelectedBarOutOfBoundsRect.left = left;
            mSelectedBarOutOfBoundsRect.right = right;
            canvas.drawRect(mSelectedBarOutOfBoundsRect, mSelectedBarOutOfBoundsColor);
            // mOutOfBounds makes the listener hear only transitions. The first draw always reports
            // one state, since 0 matches both branches.
            if (mOutOfBounds == 1 || mOutOfBounds == 0) {
                mOutOfBounds = 2;
                notifyListener(CHANGED_SELECTED_TRIM, CHANGED_ACTION_OUTSIDE_BOUNDS);
            }
        } else {
            if (mOutOfBounds == 2 || mOutOfBounds == 0) {
                mOutOfBounds = 1;
                notifyListener(CHANGED_SELECTED_TRIM, CHANGED_ACTION_INSIDE_BOUNDS);
            }
        }
    }

    /**
    * Serves touch events for this TrimBar
    * @param v the touched view
    * @param event the touch event
    */
    public boolean onTouch(View v, MotionEvent event) {
        // In animation mode touches are ignored but still consumed.
        if (!mIsAnimationModeEnable) {
            final int offsetX = getTrimbarOffset();

            final int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                handleTrimBarOnTouchDown(v, event, offsetX);
            } else if (action == MotionEvent.ACTION_MOVE) {
                handleTrimBarOnTouchMove(event, offsetX);
            } else if (action == MotionEvent.ACTION_UP) {
                handleTrimBarOnTouchUp(event, offsetX);
            }
        }
        // Always returning true keeps the gesture, so MOVE and UP arrive here even when animation
        // mode drops them, or when the touched view is the in-out layer, which starts nothing.
        return true;
    }

    /**
     * Handles TrimBar onTouch down event.
     *
     * When the in slider, the out slider or the indicator is pressed,
     * the matching pressed flag is set and the listener is notified.
     *
     * @param v View
     * @param event Event that type of event has occured
     * @param offsetX the view offset on screen
     */
    private void handleTrimBarOnTouchDown(View v, MotionEvent event, int offsetX) {
        // The in-out layer also sends touches here. It is not an ImageView, so touching it sets no
        // pressed flag.
        if (v instanceof ImageView) {
            if (v.equals(mInSlider) || v.equals(mInTimeImage)) {
                mInSliderPressed = true;
                mInSliderX = event.getRawX() - offsetX;
                // mVideoProgressX is reused here as the in point's pixel offset from the start of
                // the progress bar.
                mVideoProgressX = mInSlider.getRight() - mProgressBarRect.left;
                notifyListener(CHANGED_IN_POINT, CHANGED_ACTION_PRESSED);
            } else if (v.equals(mOutSlider) || v.equals(mOutTimeImage)) {
                mOutSliderPressed = true;
                mOutSliderX = event.getRawX() - offsetX;
                mVideoProgressX = mOutSlider.getLeft() - mProgressBarRect.left;
                notifyListener(CHANGED_OUT_POINT, CHANGED_ACTION_PRESSED);
            } else if (v.equals(mIndicator) || v.equals(mIndicatorTimeImage)) {

                mIndicatorPressed = true;
                // The indicator is kept between the in slider's right edge and the out slider's
                // left edge. The same clamp is repeated on move and up.
                int tmpVideoPosX = (int) event.getRawX() - offsetX;
                if (tmpVideoPosX < mInSlider.getRight()) {
                    tmpVideoPosX = mInSlider.getRight();
                }
                if (tmpVideoPosX > mOutSlider.getLeft()) {
                    tmpVideoPosX = mOutSlider.getLeft();
                }
                mVideoProgressX = tmpVideoPosX - mProgressBarRect.left;
                notifyListener(CHANGED_INDICATOR, CHANGED_ACTION_PRESSED);
                postInvalidate();
                requestLayout();
            }
        }
    }

    /**
     * Handles TrimBar onTouch move event.
     *
     * @param event the event that occurred
     * @param offsetX the view offset on screen
     */
    private void handleTrimBarOnTouchMove(MotionEvent event, int offsetX) {
        if (mInSliderPressed) {
            mHasInSliderBeenPressed = true;
            mInTimeText.setVisibility(View.VISIBLE);
            mInTimeImage.setVisibility(View.VISIBLE);
            mInSliderX = event.getRawX() - offsetX;
            mVideoProgressX = mInSlider.getRight() - mProgressBarRect.left;
            // The time is taken from the slider's laid-out right edge, which is already clamped,
            // not from the raw touch. At 40 ms per pixel, 150 pixels give 6000 ms.
            setInPointTime((int) (mVideoProgressX * mVideoFactor));
            notifyListener(CHANGED_IN_POINT, CHANGED_ACTION_MOVED);
            postInvalidate();
        } else if (mOutSliderPressed) {
            mHasOutSliderBeenPressed = true;
            mOutTimeText.setVisibility(View.VISIBLE);
            mOutTimeImage.setVisibility(View.VISIBLE);
            mOutSliderX = event.getRawX() - offsetX;
            // The out time is measured from the out slider's left edge, matching how
            // setInOutSlider places it.
            mVideoProgressX = mOutSlider.getLeft() - mProgressBarRect.left;
            setOutPointTime((int) (mVideoProgressX * mVideoFactor));
            notifyListener(CHANGED_OUT_POINT, CHANGED_ACTION_MOVED);
            postInvalidate();
        } else if (mIndicatorPressed) {
            int tmpVideoPosX = (int) event.getRawX() - offsetX;
            if (tmpVideoPosX < mInSlider.getRight()) {
                tmpVideoPosX = mInSlider.getRight();
            }
            if (tmpVideoPosX > mOutSlider.getLeft()) {
                tmpVideoPosX = mOutSlider.getLeft();
            }
            mVideoProgressX = tmpVideoPosX - mProgressBarRect.left;
            updateVideoCurrentPosition(mVideoProgressX);
            if (mIndicatorTimeText != null) {
                mIndicatorTimeText.setText(Utils.formatDuration(getVideoCurrentPosition()));
            }
            notifyListener(CHANGED_INDICATOR, CHANGED_ACTION_MOVED);
            postInvalidate();
            requestLayout();
        }
    }

    /**
     * Handles TrimBar onTouch up.
     *
     * @param event the event that occurred
     * @param offsetX the view offset on screen
     */
    private void handleTrimBarOnTouchUp(MotionEvent event, int offsetX) {
        if (mInSliderPressed) {
            mInSliderPressed = false;
            mVideoProgressX = mInSlider.getRight() - mProgressBarRect.left;
            // The final time is recomputed from where the slider ended up after the last layout.
            setInPointTime((int) (mVideoProgressX * mVideoFactor));
            mInTimeText.setText(Utils.formatDuration(getInPoint()));
            notifyListener(CHANGED_IN_POINT, CHANGED_ACTION_RELEASED);
        } else if (mOutSliderPressed) {
            mOutSliderPressed = false;
            mVideoProgressX = mOutSlider.getLeft() - mProgressBarRect.left;
            setOutPointTime((int) (mVideoProgressX * mVideoFactor));
            mOutTimeText.setText(Utils.formatDuration(getOutPoint()));
            notifyListener(CHANGED_OUT_POINT, CHANGED_ACTION_RELEASED);
        } else if (mIndicatorPressed) {
            mIndicatorPressed = false;
            int tmpVideoPosX = (int) event.getRawX() - offsetX;
            if (tmpVideoPosX < mInSlider.getRight()) {
                tmpVideoPosX = mInSlider.getRight();
            }
            if (tmpVideoPosX > mOutSlider.getLeft()) {
                tmpVideoPosX = mOutSlider.getLeft();
            }
            mVideoProgressX = tmpVideoPosX - mProgressBarRect.left;
            notifyListener(CHANGED_INDICATOR, CHANGED_ACTION_RELEASED);
            updateVideoCurrentPosition(mVideoProgressX);
            postInvalidate();
            requestLayout();
        }
    }

    /**
     * Notifies a registered listener
     * @param which what changed
     * @param action how it changed
     */
    private void notifyListener(int which, int action) {
        if (mTrimBarListener != null) {
            mTrimBarListener.onChanged(which, action);
        }
    }

    /**
     * Returns the start point in milliseconds.
     * @return in point
     */
    public int getInPoint() {
        // Only the lower end is clamped, so the in point can exceed the out point or the duration.
        int ret = mInPointTime;
        if (ret < 0)
            ret = 0;

        return ret;
    }

    /**
     * Returns the out point in milliseconds.
     * @return out point
     */
    public int getOutPoint() {
        // Only the upper end is clamped, to the duration.
        int ret = mOutPointTime;
        if (ret > mVideoDuration)
            ret = mVideoDuration;

        return ret;
    }

    /**
     * Returns the maximum value for the out point.
     * @return out point max
     */
    public int getOutPointMax() {
        return mVideoDuration;
    }

    /**
     * Set in point.
     * Set the start point in milliseconds.
     * @param inPoint in point
     */
    public void setInPoint(int inPoint) {
        // The value is applied on the next draw. Values of -1 or below are never applied, and a
        // value equal to the current in point is discarded without a notification.
        mSetInPoint = inPoint;
    }

    /**
     * Set out point.
     * @param outPoint out point
     */
    public void setOutPoint(int outPoint) {
        // Values above the current duration are dropped, so the duration must be set first. The
        // value takes effect on the next draw.
        if (outPoint <= mVideoDuration) {
            mSetOutPoint = outPoint;
        }

        // In animation mode postInvalidate must be forced,
        // otherwise the outslider is not animating correctly.
        if (mIsAnimationModeEnable) {
            postInvalidate();
        }
    }

    /**
     * Set video In Point.
     * @param time value
     */
    private void setInPointTime(int time) {
        // Negative times are ignored and the previous value is kept.
        if (time >= 0) {
            mInPointTime = time;
        }
    }

    /**
     * Set video Out Point.
     * @param time the time to set as out point
     */
    private void setOutPointTime(int time) {
        if (time >= 0) {
            mOutPointTime = time;
        }
    }

    /**
     * Sets the total time for the video this trimbar represents
     * @param d the time in milliseconds
     */
    public void setDuration(int d) {
        // mVideoFactor is milliseconds per pixel and stays 0 until the bar has a width. Before
        // then, every pixel and time conversion yields 0. For example, 60000 ms over 600 pixels
        // gives 100 ms per pixel.
        if (d < 0) {
            d = 0;
        }
        mVideoDuration = d;
        if (mProgressBarRect.width() > 0) {
            mVideoFactor = ((float) d) / mProgressBarRect.width();
        }
        // An unset out point of 0 becomes the whole duration.
        if (getOutPoint() == 0) {
            setOutPointTime(mVideoDuration);
            mOutTimeText.setText(Utils.formatDuration(mVideoDuration));
        }
    }

    /**
     * Returns the total number of pixels that t millisenconds represents
     * @param t the number of milliseconds
     * @return number of pixels
     */
    private int getPixelsForMilliseconds(int t) {
        int result = 0;
        // Returns 0 when the factor is not yet known or t is not positive.
        if (mVideoFactor > 0 && t > 0) {
            result = (int) (t / mVideoFactor);
        }
        return result;
    }

    /**
     * Returns half the height for the progress bar
     * @return half the height
     */
    private int getHalfProgressBarHeight() {
        // -1 means not yet read. The value is cached after the first call.
        if (mHalfProgressBarHeight == -1) {
            mHalfProgressBarHeight = getResources().getDimensionPixelSize(
                    R.dimen.progress_bar_height) / 2;
        }
        return mHalfProgressBarHeight;
    }

    /**
     * Gets the progress bar width
     * @return the progress bar width
     */
    public int getProgressBarWidth() {
        return mProgressBarRect.width();
    }

    /**
     * Set max allowed video trim duration in milliseconds.
     * @param maxTrimDuration maximum trim duration
     */
    public void setMaxTrimDuration(int maxTrimDuration) {
        mMaxTrimDuration = maxTrimDuration;
    }

    /**
     * Returns the current video position in milliseconds
     * @return the current video position in milliseconds
     */
    public int getVideoCurrentPosition() {
        return mVideoCurrentPosition;
    }

    /**
     * Updates the given trim bar progress in milliseconds
     * @param videoProgressPixels the video progress in pixels
     */
    private void updateVideoCurrentPosition(int videoProgressPixels) {
        // Gives 0 until the factor is known.
        mVideoCurrentPosition = (int) (videoProgressPixels * mVideoFactor);
    }

    /**
     * Sets the video progress time and displays it on the trim bar
     * @param currentPosition the current progress time in milliseconds
     */
    public void setVideoProgress(int currentPosition) {
        // -1 directs that the video has stopped.
        if (currentPosition >= 0) {
            mVideoCurrentPosition = currentPosition;
            if (mVideoFactor > 0) {
                mVideoProgressX = (int) (mVideoCurrentPosition / mVideoFactor);
            }
            // The first progress update enters playback: the indicator shows, the snap buttons are
            // enabled, and the in and out labels are hidden.
            if (!mIsVideoPlayback) {
                mIsVideoPlayback = true;
                mIndicatorTimeText.setVisibility(View.VISIBLE);
                mIndicatorTimeImage.setVisibility(View.VISIBLE);
                mIndicator.setVisibility(View.VISIBLE);
                mInPointSnap.setEnabled(true);
                mOutPointSnap.setEnabled(true);
                mInTimeText.setVisibility(View.INVISIBLE);
                mInTimeImage.setVisibility(View.INVISIBLE);
                mOutTimeText.setVisibility(View.INVISIBLE);
                mOutTimeImage.setVisibility(View.INVISIBLE);
            }

            if (mIndicatorTimeText != null) {
                mIndicatorTimeText.setText(Utils.formatDuration(mVideoCurrentPosition));
            }
        } else if (currentPosition == -1) {
            if (mIsVideoPlayback) {
                mIsVideoPlayback = false;
                mIndicatorTimeText.setVisibility(View.INVISIBLE);
                mIndicatorTimeImage.setVisibility(View.INVISIBLE);
                mIndicator.setVisibility(View.INVISIBLE);
                mInPointSnap.setEnabled(false);
                mOutPointSnap.setEnabled(false);
                // A label is restored only if its slider was dragged, snapped or set before.
                if (mHasInSliderBeenPressed) {
                    mInTimeText.setVisibility(View.VISIBLE);
                    mInTimeImage.setVisibility(View.VISIBLE);
                }
                if (mHasOutSliderBeenPressed) {
                    mOutTimeText.setVisibility(View.VISIBLE);
                    mOutTimeImage.setVisibility(View.VISIBLE);
                }
            }

        }
        postInvalidate();
        requestLayout();
    }

    /**
     * Controls the animation mode .
     *
     * If mode is enabled the trim bar will not listen to screen touches.
     *
     * @param isEnabled Set true to enter mode false to exit animation mode.
     */
    public void setAnimationMode(boolean isEnabled) {
        mIsAnimationModeEnable = isEnabled;
    }

    /**
     * Button click listener for the snap to in point and snap to out point buttons
     * @param v the clicked view
     */
    public void onClick(View v) {
        if (v instanceof Button) {
            if (v.equals(mInPointSnap)) {
                int[] location = new int[2];
                mIndicator.getLocationInWindow(location);
                // The centre is chosen so that the in slider's right edge, the in point, falls on
                // the indicator's centre. The time itself is copied from the playback position
                // rather than derived from pixels.
                mInSliderX = location[0]
                        + (mIndicator.getWidth() / 2f) - (mInSlider.getWidth() / 2f)
                        - getResources().getDimensionPixelSize(
                                R.dimen.trimbar_container_left_padding);
                setInPointTime(mVideoCurrentPosition);
                mInTimeText.setVisibility(View.VISIBLE);
                mInTimeImage.setVisibility(View.VISIBLE);
                notifyListener(CHANGED_IN_POINT, CHANGED_ACTION_CLICKED);
                layoutInPoint();
            }
            if (v.equals(mOutPointSnap)) {
                int[] location = new int[2];
                mIndicator.getLocationInWindow(location);
                // Here the out slider's left edge, the out point, falls on the indicator's centre.
                mOutSliderX = location[0]
                        + (mIndicator.getWidth() / 2f) + (mOutSlider.getWidth() / 2f)
                        - getResources().getDimensionPixelSize(
                                R.dimen.trimbar_container_left_padding);
                setOutPointTime(mVideoCurrentPosition);
                mOutTimeText.setVisibility(View.VISIBLE);
                mOutTimeImage.setVisibility(View.VISIBLE);
                notifyListener(CHANGED_OUT_POINT, CHANGED_ACTION_CLICKED);
                layoutOutPoint();
            }
        }
    }

}
