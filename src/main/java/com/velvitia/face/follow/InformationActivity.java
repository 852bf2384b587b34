/*
 * Shows an information screen with consent, credits, rating and back buttons, plus one button for
 * each entry in AppSettings.reviews. onCreate makes the window full screen, creates the consent
 * helper with an empty callback, binds the four fixed buttons and then adds the review buttons.
 * onClick dispatches by view id, and both the rating and review actions open links with
 * ACTION_VIEW, ignoring the case where no app can handle them.
 */
package com.velvitia.face.follow;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velvitia.face.follow.common.AppSettings;
import com.velvitia.face.follow.common.ConsentHelper;
import base.common.app.model.ReviewItem;
import base.common.app.util.DisplayUtil;

public class InformationActivity extends Activity implements View.OnClickListener {

    /**
     * Created in onCreate before the buttons are bound, so showForm never runs on a null helper.
     */
    ConsentHelper consentHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title request still comes before setContentView, as requestWindowFeature
        // requires.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_information);
        setupConsent();
        bindButtons();
        loadReviews();
    }

    @Override
    public void onClick(View v) {

        // Clicks on ids without a case are ignored.
        switch (v.getId()) {
            case R.id.infor_btn_eu_consent:
                onConsentClicked();
                break;

            case R.id.infor_btn_credits:
                showCredits();
                break;

            case R.id.infor_btn_rateit:
                rateMe();
                break;

            case R.id.infor_btn_back:
                finish();
                break;
        }
    }

    private void onConsentClicked() {
        consentHelper.showForm();
    }

    private void showCredits() {

        Intent intent = new Intent(this, CreditActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the store page for this package. If no app handles market: links, the
     * ActivityNotFoundException is caught and nothing opens.
     */
    private void rateMe() {
        String packet = getApplicationContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packet));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void bindButtons() {

        findViewById(R.id.infor_btn_eu_consent).setOnClickListener(this);
        findViewById(R.id.infor_btn_rateit).setOnClickListener(this);
        findViewById(R.id.infor_btn_credits).setOnClickListener(this);
        findViewById(R.id.infor_btn_back).setOnClickListener(this);
    }

    /**
     * The callback is empty because this screen has no ads; consent changes made from here trigger
     * nothing locally.
     */
    private void setupConsent() {

        consentHelper = new ConsentHelper(this, new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    /**
     * A null review list leaves the container empty. Otherwise each review becomes a full-width
     * white-text button with a 4 dp top margin that opens item.value.
     */
    private void loadReviews() {

        if (AppSettings.reviews == null) {
            return;
        }

        LinearLayout linReviews = (LinearLayout) findViewById(R.id.infor_lin_reviews);
        int margin = DisplayUtil.dpToPx(this, 4);

        for (int i = 0; i < AppSettings.reviews.size(); i++) {
            // Declared final so the click listener below can capture it.
            final ReviewItem item = AppSettings.reviews.get(i);
            Button btn = new Button(this);

            // These params are replaced by the margin-carrying params set a few lines later.
            btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(0, margin, 0, 0);
            btn.setLayoutParams(param);

            btn.setBackgroundResource(R.drawable.selector_round_type1);
            btn.setTextColor(Color.WHITE);
            btn.setText(item.title);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.value));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });

            linReviews.addView(btn);
        }
    }
}
