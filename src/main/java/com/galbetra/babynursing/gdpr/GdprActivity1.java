/*
 * First consent screen: it styles its text, turns the word "partners" in the description into a
 * link, and offers two choices. Either choice opens GDPRActivity2 with the "enhanced_ads" extra
 * set to true or false and closes this screen. Back presses are ignored, so the user leaves only
 * through a choice. A separate handler opens the privacy policy in a browser.
 */
package com.galbetra.babynursing.gdpr;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galbetra.babynursing.R;

public class GdprActivity1 extends AppCompatActivity {

    TextView personalizeDescriptionView, titleView, relevantAdsButton, nonRelevantAdsButton, learnMoreView;

    private void setupViews() {
        //setting all the view IDs
        personalizeDescriptionView = findViewById(R.id.personalize_description_textview);
        titleView = findViewById(R.id.gdprTitleTextView);
        relevantAdsButton = findViewById(R.id.relevantAdsButton);
        nonRelevantAdsButton = findViewById(R.id.nonRelevantAdsButton);
        learnMoreView = findViewById(R.id.tv_learn_more);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/AvenirNext-Regular-08.ttf");
        personalizeDescriptionView.setTypeface(typeface);
        learnMoreView.setTypeface(typeface);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/AvenirNext-Medium-06.ttf");
        titleView.setTypeface(typeface);
        relevantAdsButton.setTypeface(typeface);
        nonRelevantAdsButton.setTypeface(typeface);

    }

    /**
     * Leaving out the super call consumes the press, so the activity is not closed.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled until the user makes a choice
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr1);
        setupViews();
        setSpannableString();
    }



    /**
     * The personalized option passes true; onLessRelevantClick passes false.
     */
    public void onEnhancedClick(View v) {
        startGDPR2Activity(true);
    }

    public void onLessRelevantClick(View v) {

        startGDPR2Activity(false);
    }

    private void startGDPR2Activity(boolean enhanced) {
        Intent intent = new Intent(this, GDPRActivity2.class);
        intent.putExtra("enhanced_ads", enhanced);
        startActivity(intent);
        // Finishing here keeps this screen off the back stack, so back from the next screen does
        // not return to it.
        finish();
    }

    public void onLearnMoreClick(View view) {
        //opens the privacy policy in a browser
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.appmaker.example/privacy/"));
        startActivity(intent);
    }


    public void setSpannableString(){
        SpannableString spannableString = new SpannableString(getString(R.string.personalize_description));
        // Only the first occurrence is styled. The resource text must contain the word, because
        // indexOf would return -1, giving the range -1 to 7, which setSpan rejects.
        int start = spannableString.toString().indexOf("partners");
        // 8 is the length of "partners", so the span covers exactly that word; a match at 20 gives
        // 20 to 28.
        int end = start + 8;
        ClickableSpan clickableSpan = new URLSpan("https://www.appmaker.example/partners/") {
            // Keeps the link behaviour from URLSpan but removes its underline; the color comes
            // from the separate span below.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#10cca0")), start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        personalizeDescriptionView.setText(spannableString);
        // Without this movement method the text view does not pass taps to the clickable span.
        personalizeDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());

    }
}
