/*
 * Second consent screen: it reads the choice made on the first screen from the launching intent,
 * shows the matching text, stores that choice through GdprMgr as soon as the screen is built, and
 * moves on to MainActivity when the button is tapped.
 */
package com.galbetra.babynursing.gdpr;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.galbetra.babynursing.R;
import com.galbetra.babynursing.main.MainActivity;

public class GDPRActivity2 extends AppCompatActivity {

    //region Vars
    boolean enhancedAds;
    TextView bodyView, titleView, okayButton;
    //endregion vars

    private void setupViews(){
        // Runs from onCreate after the layout is set, and ends by saving the consent choice, so
        // the choice is stored on every creation of this screen, before the button is ever tapped.
        Intent intent = getIntent();
        enhancedAds = intent.getBooleanExtra("enhanced_ads", false);

        //this is all the fontage setup
        titleView = findViewById(R.id.gdprTitle);
        bodyView = findViewById(R.id.gdprBody);
        okayButton = findViewById(R.id.gdprOkayButton);
        okayButton.setOnClickListener(onOkTapped);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/AvenirNext-Regular-08.ttf");
        bodyView.setTypeface(typeface);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/AvenirNext-Medium-06.ttf");
        titleView.setTypeface(typeface);
        okayButton.setTypeface(typeface);

        //this is setting enhanced vs normal ads text
        if(enhancedAds){
            bodyView.setText(getString(R.string.gdpr_enhanced_ads));
        } else {
            bodyView.setText(getString(R.string.gdpr_non_enhanced_ads));
        }

        //stores the user's consent choice
        GdprMgr.applyConsent(this, enhancedAds);

    }

    /**
     * Initialized with the instance, before onCreate, so it is already set when setupViews
     * attaches it.
     */
    private View.OnClickListener onOkTapped = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishing after starting MainActivity removes this screen from the back stack, so
            // back from the main screen does not return here.
            Intent intent = new Intent(GDPRActivity2.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr_2);
        setupViews();
    }
}
