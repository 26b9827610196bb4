/*
 * Control bar laid over VideoPlayer, with play/pause, mute, 2.5 % back and forward and zoom
 * buttons, plus a progress line drawn by hand that can be dragged. It keeps its own playing, muted
 * and progressPercent state and reports actions to a ControlListener, which VideoPlayer
 * implements, while VideoPlayer pushes progress in through setProgress and state through start,
 * pause and showPlayButton. Touches on buttons pass to the children; a touch that starts near the
 * end of the line becomes a drag that pauses playback and seeks on release. Whenever the bar is
 * made visible, a 5-second Timer hides it again by posting back to the UI thread; start, pause,
 * drags and visibility changes cancel or reschedule that countdown.
 */
package com.zenranix.jiakao.android.ui.common.videoplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerControl extends LinearLayout implements View.OnClickListener {
    private ImageView playCtlButton;
    private ImageView voiceButton;
    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView zoomButton;
    private Paint paint;
    private RelativeLayout mainLayout;
    private View topBlankView;

    /**
     * Last touch coordinates in this view's local space, overwritten by every touch callback.
     */
    private float y;
    private float x;
    /**
     * End of the drawn progress line in pixels, set from a percentage or directly by dragging.
     */
    private float progressX;
    private float lastProgressX;
    /**
     * True from a DOWN near the line end until the next UP.
     */
    private boolean dragging;
    /**
     * Y of the progress line, computed in onDraw from mainLayout's top, so it is valid only after
     * the first draw.
     */
    private float progressLineY;
    /**
     * Current position as a percentage from 0 to 100, used by the back and forward buttons and the
     * zoom check.
     */
    private float progressPercent;

    private ControlListener listener;
    /**
     * Mirrors the play/pause icon: true while the stop icon is shown.
     */
    private boolean playing;
    private boolean fullScreen;

    /**
     * Timer and task for the 5-second auto-hide, cancelled through cancelHideTimer.
     */
    private Timer timer;
    private HideControlsTask hideTask;

    /**
     * Starts false whatever defaultMute is, so the first tap on the voice button always reports
     * muted = true.
     */
    private boolean muted = false; // 为了显示静音状态的btn
    /**
     * Mute state VideoPlayer saw at construction; it picks the voice icon in setDefaultMute and
     * updateVoiceIcon.
     */
    private boolean defaultMute;

    public VideoPlayerControl(Context context) {
        super(context);
        init();
    }

    public VideoPlayerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoPlayerControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A LinearLayout skips onDraw by default; this turns drawing on so the progress line gets
        // painted.
        setWillNotDraw(false);
        LayoutInflater.from(getContext()).inflate(R.layout.jiakao_video_player_control, this);
        paint = new Paint();
        topBlankView = findViewById(R.id.v_top_blank);
        mainLayout = (RelativeLayout) findViewById(R.id.rl_main);
        voiceButton = (ImageView) findViewById(R.id.iv_voice);
        playCtlButton = (ImageView) findViewById(R.id.iv_play_ctl);
        backButton = (ImageView) findViewById(R.id.iv_play_back);
        forwardButton = (ImageView) findViewById(R.id.iv_play_forward);
        zoomButton = (ImageView) findViewById(R.id.iv_zoom);
        voiceButton.setOnClickListener(this);
        playCtlButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
    }

    /**
     * Icons and the playing flag change only when a listener is set, so without one the buttons do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_play_ctl) {
            if (playing) {
                if (listener != null) {
                    playCtlButton.setImageResource(R.drawable.jiakao_icon_shiping_play);
                    listener.onPause();
                    playing = false;
                }
            } else {
                if (listener != null) {
                    playCtlButton.setImageResource(R.drawable.jiakao_icon_shiping_stop);
                    listener.onStart();
                    playing = true;
                }
            }
        } else if (v.getId() == R.id.iv_zoom) {
            // Zoom works only once progress has reached 2 percent; below that the tap is ignored.
            if (progressPercent >= 2) {
                if (listener != null) {
                    if (!fullScreen) {
                        listener.onEnterFullScreen();
                    } else {
                        listener.onExitFullScreen();
                    }
                }
            }
        } else if (v.getId() == R.id.iv_voice) {
            // Flips muted, passes it on, then swaps the icon to match.
            if (listener != null) {
                muted = !muted;
                listener.onMuteChanged(muted);
                if (muted) {
                    voiceButton.setImageResource(R.drawable.jiakao_icon_shiping_silence);
                } else {
                    voiceButton.setImageResource(R.drawable.jiakao_icon_shiping_voice);
                }
            }
        } else if (v.getId() == R.id.iv_play_back) {
            if (listener != null) {
                // Steps back 2.5 percent; if that drops below 0 it clamps to 0 without seeking, so
                // 1 becomes 0 and playback just resumes where it was.
                progressPercent -= 2.5f;
                if (progressPercent >= 0) {
                    listener.onSeek(progressPercent);
                } else {
                    progressPercent = 0;
                }
                listener.onStart();
                // Redraws the line at the new percentage; for example, 50 % of a 1000 px wide bar
                // is 500 px.
                progressX = (progressPercent * getWidth() / 100f);
                invalidate();
            }
        } else if (v.getId() == R.id.iv_play_forward) {
            if (listener != null) {
                // Steps forward 2.5 percent; past 100 it clamps to 100 without seeking, so 99
                // becomes 100.
                progressPercent += 2.5f;
                if (progressPercent <= 100) {
                    listener.onSeek(progressPercent);
                } else {
                    progressPercent = 100;
                }
                listener.onStart();
                progressX = (progressPercent * getWidth() / 100f);
                invalidate();
            }
        }
    }

    /**
     * Called when playback completes: shows the play icon so the next tap starts playback again.
     */
    public void showPlayButton() {
        playCtlButton.setImageResource(R.drawable.jiakao_icon_shiping_play);
        playing = false;
    }

    /**
     * Sets the stop icon and restarts the auto-hide countdown if the bar is showing.
     */
    public void start() {
        playCtlButton.setImageResource(R.drawable.jiakao_icon_shiping_stop);
        playing = true;
        cancelHideTimer();
        if (getVisibility() == View.VISIBLE) {
            scheduleHide();
        }
    }

    /**
     * Only cancels auto-hide; the icon and the playing flag stay as they are.
     */
    public void pause() {
        cancelHideTimer();
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (fullScreen) {
            zoomButton.setImageResource(R.drawable.jiakao_icon_shiping_suoxiao);
        } else {
            zoomButton.setImageResource(R.drawable.jiakao_icon_shiping_fangda);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.reset();
        paint.setColor(Color.parseColor("#16ABEA"));
        paint.setStrokeWidth(MiscUtils.dpToPx(2));
        progressLineY = mainLayout.getTop() - MiscUtils.dpToPx(1);
        canvas.drawLine(0, progressLineY, progressX, progressLineY, paint);
        lastProgressX = progressX;
    }

    /**
     * Integer arithmetic: width 1080 and percent 37 give 1080 * 37 / 100 = 399 px.
     */
    public void setProgress(int percent) {
        progressPercent = percent;
        progressX = getWidth() * percent / 100;
        invalidate();
    }

    /**
     * A DOWN inside the handle area starts a drag: playback pauses, auto-hide stops and the event
     * is consumed here without reaching the children. Any other DOWN falls through to the default
     * branch, and later MOVE and UP events go through the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        x = ev.getX();
        y = ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = isOnProgressHandle(x, y);
                if (dragging) {
                    if (listener != null) {
                        listener.onPause();
                    }
                    cancelHideTimer();
                    return true;
                }
            default:
                return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Touches on any button are never intercepted, so the buttons get their clicks; elsewhere the
     * default ViewGroup interception applies.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        x = ev.getX();
        y = ev.getY();
        if (isTouchOnButtons(x, y)) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Consumes every event so MOVE and UP keep arriving; while dragging, MOVE moves the line end
     * to the finger and UP seeks there.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        x = event.getX();
        y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    progressX = x;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Releasing over a button skips the seek; the drag just ends and playback
                    // stays paused.
                    if (!isTouchOnButtons(x, y)) {
                        if (listener != null) {
                            scheduleHide();
                            // Converts the pixel position back to a percentage; for example, 270
                            // px on a 1080 px bar seeks to 25.
                            listener.onSeek(progressX * 100f / getWidth());
                            playCtlButton.setImageResource(R.drawable.jiakao_icon_shiping_stop);
                            listener.onStart();
                        }
                    }
                }
                // Reset on every UP, so the next gesture must start on the handle again.
                dragging = false;
                break;
        }
        return true;
    }

    private boolean isTouchOnButtons(float x, float y) {
        return isPointInView(x, y, voiceButton) || isPointInView(x, y, playCtlButton) || isPointInView(x, y, zoomButton) || isPointInView(x, y, backButton) || isPointInView(x, y, forwardButton);
    }

    /**
     * Adds this view's screen origin to the local point and tests it against the child's screen
     * rectangle; left and top edges count as inside, right and bottom edges do not.
     */
    private boolean isPointInView(float x, float y, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int[] ploc = new int[2];
        getLocationOnScreen(ploc);
        float nx = ploc[0] + x;
        float ny = ploc[1] + y;

        return nx >= location[0] && nx < location[0] + view.getWidth() &&
                ny >= location[1] && ny < location[1] + view.getHeight();
    }

    /**
     * Hit area reaches 20 px to each side and 15 px above and below the line's end, in raw pixels
     * rather than dp.
     */
    private boolean isOnProgressHandle(float x, float y) {
        return Math.abs(x - progressX) <= 20 && Math.abs(y - progressLineY) <= 15;
    }

    public void setVideoPlayerControlListener(ControlListener listener) {
        this.listener = listener;
    }

    /**
     * Every visibility change cancels the pending hide; becoming VISIBLE starts a new 5-second
     * countdown, so the bar hides itself unless something cancels or reschedules it.
     */
    @Override
    public void setVisibility(int visibility) {
        cancelHideTimer();
        if (visibility == VISIBLE) {
            timer = new Timer();
            hideTask = new HideControlsTask(this);
            timer.schedule(hideTask, 5 * 1000);
        }
        super.setVisibility(visibility);
    }

    /**
     * Does nothing when no countdown is pending.
     */
    private void cancelHideTimer() {
        if (hideTask != null) {
            hideTask.cancel();
            hideTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Schedules a hide 5 s from now, but only while the bar is visible.
     */
    private void scheduleHide() {
        if (getVisibility() == VISIBLE) {
            timer = new Timer();
            hideTask = new HideControlsTask(this);
            timer.schedule(hideTask, 5 * 1000);
        }
    }

    /**
     * Fires on the Timer thread and posts setVisibility(GONE) to the UI thread, and through the
     * override that call also cancels the timer.
     */
    private static class HideControlsTask extends TimerTask {
        private VideoPlayerControl control;

        public HideControlsTask(VideoPlayerControl control) {
            this.control = control;
        }

        @Override
        public void run() {
            AppRuntime.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    control.setVisibility(GONE);
                }
            });
        }
    }

    /**
     * Sets the initial voice icon; it does not change the muted flag the voice button toggles.
     */
    public void setDefaultMute(boolean defaultMute) {
        this.defaultMute = defaultMute;
        if (this.defaultMute) {
            voiceButton.setImageResource(R.drawable.jiakao_icon_shiping_silence);
        } else {
            voiceButton.setImageResource(R.drawable.jiakao_icon_shiping_voice);
        }
    }

    /**
     * Returns the flag the voice button toggles, not defaultMute.
     */
    public boolean getCurrentMute() {
        return this.muted;
    }

    /**
     * Resets the voice icon from defaultMute, not from muted; VideoPlayer calls it on every start.
     */
    public void updateVoiceIcon() {
        if (this.defaultMute) {
            voiceButton.setImageResource(R.drawable.jiakao_icon_shiping_silence);
        } else {
            voiceButton.setImageResource(R.drawable.jiakao_icon_shiping_voice);
        }
    }

    /**
     * Implemented by VideoPlayer; onSeek takes a percentage from 0 to 100.
     */
    public interface ControlListener {
        void onSeek(float percent);

        void onEnterFullScreen();

        void onExitFullScreen();

        void onMuteChanged(boolean muted);

        void onPause();

        void onStart();
    }
}
