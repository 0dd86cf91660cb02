/*
 * Shows a download progress bar whose value is the smaller of a ten-second timer and the real
 * download percentage, held at 99 until both reach their ends. onCreateView must run first,
 * because it binds the views and creates the Handler. startProgress then resets both counters and
 * schedules one-second ticks, while progress feeds in real byte counts. Both paths go through
 * changeProgress, which also tells the host activity, through the callback interface, once the
 * timer and the download are both complete.
 */
package com.normelor.paletto.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normelor.paletto.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

public class FontDownloadProgressWithAdFragment extends Fragment {
    private ProgressBar mProgress;
    private TextView mProgressText;
    private NativeExpressAdView mAdView;

    private Handler mHandler;
    /**
     * Timer ticks since startProgress, counting from 0 to 10 at one per second.
     */
    private int mShowingTimeProgress;
    private int mRealDownloadProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_font_progress_with_ad, container, false);

        mAdView = (NativeExpressAdView) v.findViewById(R.id.adView);

        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        mProgressText = (TextView) v.findViewById(R.id.progressText);

        mHandler = new Handler();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer stops with the view it updates.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("8892720AA44D9301FBF3B39F51159F3D")
                .build();
        mAdView.loadAd(adRequest);
    }

    public void startProgress() {
        mShowingTimeProgress = 0;
        mRealDownloadProgress = 0;

        mProgressText.setText(getString(R.string.progressStatus, 0));

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mShowingTimeProgress ++;

                // Ticks 1 to 9 reschedule themselves; tick 10 ends the chain.
                if (mShowingTimeProgress < 10) {
                    changeProgress();
                    // 10초 동안 진행
                    mHandler.postDelayed(this, 1000);
                } else {
                    // The last tick shows the value and checks completion once, now that the
                    // timer has reached 10.
                    changeProgress();
                }
            }
        }, 1000);
    }

    public void progress(int downloadedSize, int totalSize) {
        // Integer percent, multiplied before dividing: 512 of 2048 bytes gives 25.
        mRealDownloadProgress = downloadedSize * 100 / totalSize;

        changeProgress();
    }

    private void changeProgress() {
        int timeProgress = mShowingTimeProgress * 100 / 10;
        // With the timer at tick 4 (40) and the download at 25, the bar shows 25.
        int value = Math.min(timeProgress, mRealDownloadProgress);
        // 100 is never shown; when both ends are reached, completion is reported instead.
        if(value >= 100) {
            value = 99;
        }
        mProgress.setProgress(value);
        mProgressText.setText(getString(R.string.progressStatus, value));
        // Either the last tick or a later progress call can trigger this.
        if(mShowingTimeProgress == 10 && mRealDownloadProgress == 100) {
            ((FontDownloadProgressWithAdFragmentCallback) getActivity()).fontDownloadCompleted();
        }
    }

    public interface FontDownloadProgressWithAdFragmentCallback {
        void fontDownloadCompleted();
    }
}
