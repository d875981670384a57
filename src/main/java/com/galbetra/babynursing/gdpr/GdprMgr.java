/*
 * Keeps the user's ad consent in three places: the app's default preferences, the consent SDK's
 * status, and the IABConsent_ keys in those same preferences. applyConsent writes all of them from
 * one personalized flag. getConsent asks the consent SDK for the current status and does one of
 * two things: it saves a known answer through applyConsent, or it runs the caller's callback when
 * the status is unknown. The static isInEEA flag it updates feeds willShowPersonalizedAds.
 */
package com.galbetra.babynursing.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import timber.log.Timber;

public class GdprMgr {

    //IAB consent values written for the ad networks
    private static final String CONSENT_STRING_YES = "BOQSyZ5OQpulYABABAENBR-AAAAeCABgACA8AA";
    private static final String CONSENT_STRING_NO = "BOQSyZ5OQpvyKABABAENBRAAAAAeCAAA";
    private static final String PURPOSES_STRING_YES = "111110000000000000000000";
    private static final String PURPOSES_STRING_NO = "000000000000000000000000";
    private static final String VENDOR_STRING_YES = "111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
    private static final String VENDOR_STRING_NO = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
    /**
     * Set to true only when the SDK reports an unknown status.
     */
    private static Boolean consentChecked = false;
    /**
     * Starts true, so until getConsent has run the user is treated as in the EEA.
     */
    private static boolean isInEEA = true;

    /**
     * Called from GDPRActivity2 with the user's choice and from getConsent with a status the SDK
     * already knows. commit writes the two flags synchronously, so willShowPersonalizedAds sees
     * the new value once this returns.
     */
    public static void applyConsent(Context context, boolean personalized) {
        //sets up preferences for retention
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("CONSENT_STATUS_KEY", personalized);
        edit.putBoolean("HAS_REQUESTED_CONSENT", true);
        edit.commit();

        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        consentInformation.setConsentStatus(personalized ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);

        setMoPubConsent(personalized);
        setSmaatoConsent(context, personalized);
    }

    public static Boolean getConsent(final Context context, final Runnable onDone) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences prefs2 = context.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);


        String consent = prefs2.getString("consent_string", "");

        // this is setting up that we have knowledge of the user is in Europe
        isInEEA = consentInformation.isRequestLocationInEeaOrUnknown();
        setupMillennialMedia(isInEEA);

        // The answer arrives through the listener; the value returned below is the flag as it
        // stands when this call returns, set only by an UNKNOWN answer that has already arrived.
        consentInformation.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                // An unknown status writes no preferences. onDone runs only when the SDK places
                // the request in the EEA or cannot tell.
                if (consentStatus == ConsentStatus.UNKNOWN) {
                    if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                        onDone.run();
                    }
                    consentChecked = true;
                    return;

                } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                    // A known status is written back through applyConsent so the local flags and
                    // IABConsent_ keys match it.
                    applyConsent(context, true);
                } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    applyConsent(context,false);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // On failure nothing is stored and onDone is not run.
                Timber.d("User's consent status error: " + errorDescription);
            }
        });
        return consentChecked;
    }

    /**
     * Returns the last value getConsent read from the SDK, or true before any call.
     */
    public static boolean isIsInEEA() {
        return isInEEA;

    }


    private static void setMoPubConsent(boolean gdprApplies){
        // intentionally empty
    }

    /**
     * A personalized choice sets CMPPresent to "YES" and SubjectToGDPR to "1" with the YES
     * consent, purpose and vendor strings. Otherwise it writes "NO", "0" and the NO strings.
     */
    private static void setSmaatoConsent(Context context, boolean personalized) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        String vendorVal;
        if(personalized) {
            edit.putString("IABConsent_CMPPresent", "YES");
            edit.putString("IABConsent_SubjectToGDPR", "1");
            edit.putString("IABConsent_ConsentString", CONSENT_STRING_YES);
            edit.putString("IABConsent_ParsedPurposeConsents", PURPOSES_STRING_YES);
            vendorVal = VENDOR_STRING_YES;
        } else {
            edit.putString("IABConsent_CMPPresent", "NO");
            edit.putString("IABConsent_SubjectToGDPR", "0");
            edit.putString("IABConsent_ConsentString", CONSENT_STRING_NO);
            edit.putString("IABConsent_ParsedPurposeConsents", PURPOSES_STRING_NO);
            vendorVal = VENDOR_STRING_NO;
        }
        edit.putString("IABConsent_ParsedVendorConsents", vendorVal);
        edit.apply();
        edit.commit();
    }

    /**
     * Only logs; nothing is configured here.
     */
    private static void setupMillennialMedia(boolean isInEEA) {
        if(isInEEA) {
            Timber.d("we are in the EEA");
        }
    }

    /**
     * A stored false with isInEEA false still gives true. Before getConsent runs, isInEEA is true,
     * so only the stored flag counts.
     */
    public static boolean willShowPersonalizedAds(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("CONSENT_STATUS_KEY", false) || !isInEEA;
    }

}
