/*
 * Plays a video from a URL extra in a SurfaceView, with a seek bar, elapsed and total time labels
 * and a play/pause button. onCreate leaves when the URL is empty or there is no network. On Wi-Fi
 * it starts at once; on other networks it first asks for confirmation in a dialog. init shows a
 * progress dialog and waits for the surface. surfaceCreated builds the MediaPlayer and prepares it
 * asynchronously, and onPrepared sizes the surface, enables the controls and starts playback.
 * While the video plays, mHandler refreshes the labels and seek bar every second. Pausing,
 * completion and stop remove its messages, and stop releases the player when the surface or the
 * activity is destroyed.
 */
package com.priritra.hongchang.common;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvano.lib.util.SystemUtil;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.R;

public class VideoDispalyActivity extends Activity implements View.OnClickListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        SurfaceHolder.Callback {

    private SurfaceView mSurfaceView;

    /**
     * Its progress is compared with its max when displayed, but read as a percentage when the user
     * seeks.
     */
    private SeekBar mProgressBar;

    private TextView mPlayDurationView;

    private TextView mTotalDurationView;

    private ImageView mPlayActionView;

    /**
     * Null until the first surfaceCreated; each new surface gets a new player.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Created only in init and kept up until onPrepared or onError dismisses it.
     */
    private Dialog mProgressDialog;

    public static final String EXTRA_VIDEO_URL = "EXTRA_VIDEO_URL";    // extra 视频地址

    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_display);

        mUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL);

        // Checks run in order (empty URL, no network, Wi-Fi), so the confirmation dialog is
        // reached only on a connected non-Wi-Fi network.
        if (TextUtils.isEmpty(mUrl)) {
            finish();

        } else if (!SystemUtil.isNetworkConnected(this)) {
            ToastUtil.showShortToast(this, "网络不可用");
            finish();

        } else if (SystemUtil.isWIFIConnected(this)) {    // 网络已连接, 判断是否为WIFI, 非WIFI网络需确认后才播放视频
            init();

        } else if (!isFinishing()) {

            final Dialog dialog = new Dialog(this, R.style.MessageDialog);

            View view = View.inflate(this, R.layout.message_dialog, null);

            TextView messageText = (TextView) view.findViewById(R.id.message);

            messageText.setText("当前网络非WIFI网络，确认是否继续播放视频？");

            Button ok = (Button) view.findViewById(R.id.ok);

            Button cancel = (Button) view.findViewById(R.id.cancel);

            TextView titleText = (TextView) view.findViewById(R.id.title);

            titleText.setText("提示");

            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // init runs before dismissing, so the progress dialog is already up when the
                    // confirmation closes.
                    init();
                    dialog.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // No player is created on this path, since init never runs.
                    finish();
                    dialog.dismiss();
                }
            });

            dialog.setContentView(view);
            // Back cannot dismiss it, so the user has to choose one of the two buttons.
            dialog.setCancelable(false);
            dialog.show();

        }

    }

    private void init() {

        // Dialog setup comes first so loading is visible until onPrepared or onError; the controls
        // below stay disabled until onPrepared.
        mProgressDialog = new Dialog(this, R.style.ProgressDialog);

        View view = View.inflate(this, R.layout.progress_dialog, null);

        mProgressDialog.setContentView(view);

        mProgressDialog.setCancelable(false);

        mProgressDialog.show();

        mSurfaceView = (SurfaceView) findViewById(R.id.video_view);

        mSurfaceView.getHolder().addCallback(this);

        mProgressBar = (SeekBar) findViewById(R.id.play_progress);

        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the setProgress calls in updatePlayProgress report
                // fromUser false, so they do not seek back.
                if (fromUser) {

                    if (mMediaPlayer.isPlaying()) {
                        // Example: a 200000 ms video at progress 25 seeks to 200000 * 25 * 0.01 =
                        // 50000 ms.
                        mMediaPlayer.seekTo((int) (mMediaPlayer.getDuration() * progress * 0.01f));

                    } else {
                        // While the video is not playing, a drag snaps the bar back to 0 instead
                        // of seeking.
                        seekBar.setProgress(0);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mProgressBar.setEnabled(false);

        mPlayDurationView = (TextView) findViewById(R.id.play_time);

        mTotalDurationView = (TextView) findViewById(R.id.total_time);

        mPlayActionView = (ImageView) findViewById(R.id.play_action);

        mPlayActionView.setEnabled(false);

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {    // 视图创建

        // The player is created only once the surface exists, and is released in stop() when the
        // surface goes away, so a surface created again gets a new player.
        mMediaPlayer = new MediaPlayer();

        // Listeners are registered before prepareAsync so that onPrepared and onError reach this
        // activity.
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnCompletionListener(this);

        mMediaPlayer.setScreenOnWhilePlaying(true);
        mMediaPlayer.setLooping(false);

        try {
            mMediaPlayer.setDataSource(VideoDispalyActivity.this, Uri.parse(mUrl));    // 设置播放地址
            mMediaPlayer.prepareAsync();    // 准备播放
        } catch (Exception e) {
            e.printStackTrace();

            // A failing setDataSource or prepareAsync is treated like a player error: the dialog
            // is dismissed and a toast shown, and the screen stays open.
            onError(mMediaPlayer, 0, 0);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {    // 视图size变化
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {    // 视图销毁
        stop();
    }

    @Override
    protected void onDestroy() {
        // Messages are removed here too, so the handler stops posting once the activity is gone.
        stop();
        super.onDestroy();
    }

    /**
     * Each message refreshes the display and posts the next one a second later, forming a loop
     * that play starts and only removeCallbacksAndMessages ends.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            updatePlayProgress();

            mHandler.sendEmptyMessageDelayed(0, 1000);    // 1秒后刷新progress
        }
    };

    private void updatePlayProgress() {

        try {
            // When not playing, both the label and the bar show 0; any exception, such as from a
            // released player, is ignored.
            mPlayDurationView.setText(parseDuration(mMediaPlayer.isPlaying() ? mMediaPlayer.getCurrentPosition() : 0));

            // Example: max 100, position 30000 ms of 120000 ms gives 100 * 0.25 = 25.
            mProgressBar.setProgress(mMediaPlayer.isPlaying() ? (int) ((float) mProgressBar.getMax() *
                    ((float) mMediaPlayer.getCurrentPosition() / (float) mMediaPlayer.getDuration())) : 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        findViewById(R.id.bottom).setVisibility(View.VISIBLE);

        mProgressDialog.dismiss();

        mSurfaceView.setVisibility(View.VISIBLE);

        mPlayActionView.setEnabled(true);

        mProgressBar.setEnabled(true);

        // With max 0 the bar stays at 0: the position divided by a zero duration gives a
        // non-number, which the int cast turns into 0.
        if (mp.getDuration() == 0) {
            mProgressBar.setMax(0);
        }

        mTotalDurationView.setText(parseDuration(mp.getDuration()));

        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();

        Display display = this.getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();

        // Both branches keep the aspect ratio; a video larger than the display is fitted inside it.
        if (videoWidth > displayWidth || videoHeight > displayHeight) {    // 视频尺寸超过屏幕尺寸, 按较小比例缩放
            // Example: a 1920x1080 video on a 1080x1920 display gives scales 0.5625 and about
            // 1.78, so min 0.5625 yields 1080x607.
            float widthScale = (float) displayWidth / (float) videoWidth;
            float heightScale = (float) displayHeight / (float) videoHeight;

            float scale = Math.min(widthScale, heightScale);
            videoWidth = (int) (videoWidth * scale);
            videoHeight = (int) (videoHeight * scale);

        } else if (videoWidth < displayWidth) {    // 视频尺寸小于屏幕尺寸, 放大
            float scale = (float) displayWidth / (float) videoWidth;
            videoWidth = displayWidth;
            videoHeight = (int) (videoHeight * scale);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
        // Centres vertically, e.g. (1920 - 607) / 2 = 656.
        params.topMargin = (displayHeight - videoHeight) / 2;
        mSurfaceView.setLayoutParams(params);

        // The display is attached after sizing and just before play.
        mMediaPlayer.setDisplay(mSurfaceView.getHolder());

        play();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        updatePlayProgress();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops the refresh loop; the final update then shows 00:00 and an empty bar because the
        // player is no longer playing.
        mHandler.removeCallbacksAndMessages(null);

        updatePlayProgress();

        // Tapping play after completion calls start again, which MediaPlayer restarts from the
        // beginning.
        mPlayActionView.setImageResource(R.mipmap.small_play);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Returning true tells MediaPlayer the error is handled, so the completion listener is not
        // called; if the error comes before onPrepared, the controls stay disabled.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        ToastUtil.showShortToast(this, "视频播放失败");

        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * Converts milliseconds to mm:ss without wrapping minutes at an hour, e.g. 3725000 ms is 3725
     * s, i.e. 62 min 5 s, giving "62:05"; zero or negative input gives "00:00".
     */
    private String parseDuration(long duration) {

        if (duration <= 0) {
            return "00:00";
        }

        long time = duration / 1000;
        int seconds = (int) (time % 60);
        int minutes = (int) (time / 60);

        StringBuilder result = new StringBuilder();

        result.append(minutes < 10 ? "0" : "");
        result.append(minutes);
        result.append(":");
        result.append(seconds < 10 ? "0" : "");
        result.append(seconds);

        return result.toString();
    }

    private void play() {
        mPlayActionView.setImageResource(R.mipmap.small_pause);
        mMediaPlayer.start();
        // Starts the once-per-second refresh loop handled by mHandler.
        mHandler.sendEmptyMessage(0);
    }

    private void pause() {
        mPlayActionView.setImageResource(R.mipmap.small_play);
        // Messages are removed before pausing; otherwise the next refresh would see a non-playing
        // player and reset the display to 00:00.
        mHandler.removeCallbacksAndMessages(null);
        mMediaPlayer.pause();
    }

    private void stop() {
        // Removing messages first keeps the handler from reading the player after release; all
        // exceptions are swallowed, including when no player exists.
        mHandler.removeCallbacksAndMessages(null);
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }

            mMediaPlayer.release();
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish:
                // Playback is stopped and the player released before finishing.
                stop();
                finish();
                break;

            case R.id.play_action:
                // Exceptions from the player, for example when it is released or missing, are
                // ignored and the tap does nothing.
                try {
                    if (mMediaPlayer.isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                } catch (Exception e1) {
                }
                break;
        }
    }

}
