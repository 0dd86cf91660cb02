/*
 * Shows a timed saving progress with a random phrase, an ad and a preview image of a diary, then
 * fades in a share button when the progress ends. onCreateView binds the views and, after
 * recreation, reloads the diary from Realm by the id saved in onSaveInstanceState. setDiary
 * renders the preview and start runs the progress. The timer is a short randomized animation that
 * does not follow any real save work. When it finishes it calls the host activity, which must
 * implement the callback interface.
 */
package com.normelor.paletto.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normelor.paletto.R;
import com.normelor.paletto.core.FuncKt;
import com.normelor.paletto.core.RealmManagerKt;
import com.normelor.paletto.model.Diary;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SaveProgressWithAdFragment extends Fragment {
    private ProgressBar mProgress;
    private TextView mProgressText;
    private NativeExpressAdView mAdView;
    private TextView mPhrase;

    private LinearLayout mProgressLayout;
    private LinearLayout mShareLayout;

    private Diary mDiary;
    private ImageView mPreviewImage;

    private Handler mHandler;
    private double mProgressTime;
    private double mProgressingRate;

    /**
     * Read by setDiary when it renders the image and by the share click, so set it before calling
     * setDiary.
     */
    public boolean signatureVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_save_progress_with_ad, container, false);

        mAdView = (NativeExpressAdView) v.findViewById(R.id.adView);
        mPreviewImage = (ImageView) v.findViewById(R.id.previewImage);

        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        mProgressText = (TextView) v.findViewById(R.id.progressText);
        mPhrase = (TextView) v.findViewById(R.id.phrase);

        mProgressLayout = (LinearLayout) v.findViewById(R.id.progressLayout);
        mShareLayout = (LinearLayout) v.findViewById(R.id.shareLayout);

        if(savedInstanceState != null) {
            // -1 means no id was saved.
            int diaryId = savedInstanceState.getInt("diary_id", -1);
            if(diaryId >= 0) {
                mDiary = RealmManagerKt.realm().where(Diary.class).equalTo("id", diaryId).findFirst();
                setDiary(mDiary);
            }
        }

        mHandler = new Handler();

        mShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses mDiary and signatureVisible as they are at click time.
                FuncKt.showShareMethods(getActivity(), mDiary, signatureVisible);
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The progress timer stops with the view it updates.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mDiary != null) {
            // Only the id is kept; the Realm object itself is fetched again in onCreateView.
            outState.putInt("diary_id", mDiary.getId());
        }
    }

    public void setDiary(Diary diary) {
        mDiary = diary;
        File f = FuncKt.diaryToImageFile(getActivity(), diary, signatureVisible, "share.jpg", 100);
        if(f != null) {
            // Clearing first makes ImageView reload, because setting the same URI again would be
            // skipped and keep the old picture of the overwritten share.jpg.
            mPreviewImage.setImageURI(null);
            mPreviewImage.setImageURI(Uri.fromFile(f));
        }
    }

    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("8892720AA44D9301FBF3B39F51159F3D")
                .build();
         mAdView.loadAd(adRequest);
    }

    public void hideAd() {
        mAdView.setVisibility(View.GONE);
    }

    public void start() {
        mProgress.setProgress(0);
        mProgressText.setText(getString(R.string.savingProgressStatus, 0));

        // Hides the share area and shows the progress; the finishing tick animates both the other
        // way.
        mShareLayout.setAlpha(0);
        mProgressLayout.setAlpha(1);

        // The phrase asset is chosen by language code, for example message/savingPhrases_ko for
        // Korean, falling back to message/savingPhrases_en; if neither opens, the phrase text is
        // left as it was.
        BufferedReader br = null;
        InputStream is = null;
        try {
            is = getActivity().getAssets().open("message/savingPhrases_" + Locale.getDefault().getLanguage());
        } catch (IOException e1) {
            try {
                is = getActivity().getAssets().open("message/savingPhrases_en");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(is != null) {
            br = new BufferedReader(new InputStreamReader(is));

            String line;
            List<String> lines = new ArrayList<>();
            try {
                while((line = br.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Math.random() is below 1, so the index stays within 0 to size - 1.
            mPhrase.setText(lines.get((int) (Math.random() * lines.size())));
        }

        mProgressTime = 0.0;
        // The rate, between 11 and 21, sets both the step size (0.8 / rate) and the delay (800 /
        // rate ms), so the bar crosses 0.8 in about rate steps and in roughly 800 ms whatever the
        // rate. With rate 16, each tick adds 0.05 after 50 ms.
        mProgressingRate = 11.0 + Math.random() * 10.0;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressTime += 0.8 / mProgressingRate;
                if(mProgressTime > 0.8) {
                    // Past 0.8, the bar shows 100, the host activity is told, and then the view
                    // cross-fades to the share area.
                    mProgress.setProgress(100);
                    mProgressText.setText(getString(R.string.savingProgressStatus, 100));

                    ((SaveProgressWithAdFragmentCallback) getActivity()).savingProgressCompleted();

                    ViewCompat.animate(mShareLayout).alpha(1);
                    ViewCompat.animate(mProgressLayout).alpha(0);
                } else {
                    // Scales 0 to 0.8 onto 0 to 100, so 0.4 gives 50.
                    mProgress.setProgress((int)(100.0 * mProgressTime / 0.8));
                    mProgressText.setText(getString(R.string.savingProgressStatus, mProgress.getProgress()));
                    mHandler.postDelayed(this, (long) (800 / mProgressingRate));
                }
            }
        }, (long) (800 / mProgressingRate));
    }

    public interface SaveProgressWithAdFragmentCallback {
        void savingProgressCompleted();
    }
}
