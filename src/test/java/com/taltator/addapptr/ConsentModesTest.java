/*
 * Checks the consent modes that ConsentHelper accepts: a fixed IAB consent string,
 * ConsentAutomatic reading the string from shared preferences, and ManagedConsent with its consent
 * dialog. consentString builds encoded strings in which only the allowed purpose ids vary.
 * downloadEnglishList and presentDialog start background work and then pump the main looper
 * through FakeServer.awaitMain until their result is ready. setUp clears every served body and
 * delay, and initializes SharedPreferencesHelper before any consent is configured.
 */
package com.taltator.addapptr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Switch;

import com.taltator.addapptr.ad.RecordingListener;
import com.taltator.addapptr.ad.banners.InneractiveBanner;
import com.taltator.addapptr.consent.IABVendorlistProvider;
import com.taltator.addapptr.consent.Purpose;
import com.taltator.addapptr.consent.tool.consent.VendorConsentDecoder;
import com.taltator.addapptr.consent.tool.consent.VendorConsentEncoder;
import com.taltator.addapptr.consent.tool.consent.implementation.v1.VendorConsentBuilder;
import com.taltator.addapptr.module.SharedPreferencesHelper;
import com.taltator.addapptr.module.TargetingInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ConsentModesTest {

    private Activity activity;
    /**
     * Default shared preferences, where the IABConsent_ keys are read from and saved to.
     */
    private SharedPreferences preferences;
    /**
     * Each ManagedConsent that asked its delegate for a user interface, in order.
     */
    private final List<ManagedConsent> askedForUserInterface = new ArrayList<>();
    private final ManagedConsent.ManagedConsentDelegate delegate = new ManagedConsent.ManagedConsentDelegate() {
        @Override
        public void managedConsentNeedsUserInterface(ManagedConsent managedConsent) {
            askedForUserInterface.add(managedConsent);
        }
    };
    /**
     * Set by the runnable given to presentConsentDialog once saving completes.
     */
    private boolean completed;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferencesHelper.init(activity);
        FakeServer.reset();
    }

    /**
     * Creation and update times, language, vendor list version 3, max vendor id 8 and an empty
     * vendor bit field are fixed, so only the purposes differ; consentString(1, 3) allows purposes
     * 1 and 3.
     */
    static String consentString(Integer... purposeIds) {
        return VendorConsentEncoder.toBase64String(new VendorConsentBuilder()
                .withConsentRecordCreatedOn(1000L).withConsentRecordLastUpdatedOn(2000L)
                .withConsentLanguage("EN").withVendorListVersion(3)
                .withAllowedPurposeIds(new HashSet<>(Arrays.asList(purposeIds)))
                .withMaxVendorId(8).withVendorEncodingType(0).withBitField(new HashSet<Integer>()).build());
    }

    @Test
    public void consentStringAndConsentAutomaticAnswerFromPurposeOne() {
        String allowing = consentString(1, 3);
        // The consent string beats the simple consent: purpose 1 allowed gives OBTAINED despite
        // WITHHELD, a string without purpose 1 gives WITHHELD despite OBTAINED, and an unparsable
        // string gives UNKNOWN.
        ConsentHelper.configure(activity, true, AATKit.Consent.WITHHELD, new ConsentString(allowing));
        assertEquals(AATKit.Consent.OBTAINED, ConsentHelper.getConsentForNetwork(AdNetwork.INNERACTIVE));
        assertEquals(allowing, ConsentHelper.getConsentString());
        ConsentHelper.configure(activity, true, AATKit.Consent.OBTAINED, new ConsentString(consentString(2)));
        assertEquals(AATKit.Consent.WITHHELD, ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE));
        ConsentHelper.configure(activity, true, AATKit.Consent.OBTAINED, new ConsentString("not a consent"));
        assertEquals(AATKit.Consent.UNKNOWN, ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE));

        // ConsentAutomatic reads the stored IABConsent_ConsentString each time it is asked, so
        // writing it afterwards turns UNKNOWN into OBTAINED.
        ConsentHelper.configure(activity, true, AATKit.Consent.OBTAINED, new ConsentAutomatic());
        assertEquals(AATKit.Consent.UNKNOWN, ConsentHelper.getConsentForNetwork(AdNetwork.INLOCO));
        preferences.edit().putString("IABConsent_ConsentString", allowing).commit();
        assertEquals(AATKit.Consent.OBTAINED, ConsentHelper.getConsentForNetwork(AdNetwork.INLOCO));
        assertEquals(allowing, ConsentHelper.getConsentString());
    }

    @Test
    public void storedConsentStringRestoresThePurposeSwitches() throws Exception {
        // The downloaded list has five purposes; the switches for the two allowed by the stored
        // string come back on, in list order.
        ConsentHelper.configure(activity, true, AATKit.Consent.UNKNOWN, new ConsentString(consentString(1, 3)));
        List<Boolean> enabled = new ArrayList<>();
        for (Purpose purpose : downloadEnglishList().getPurposes()) {
            enabled.add(purpose.isEnabled());
        }
        assertEquals(Arrays.asList(true, false, true, false, false), enabled);
    }

    /**
     * The delegate keeps the list handed to onVendorlistReady. awaitMain gives up after five
     * seconds, and ready.get(0) then throws if nothing has arrived.
     */
    private IABVendorlistProvider.IABConsentData downloadEnglishList() throws Exception {
        final List<IABVendorlistProvider.IABConsentData> ready = new ArrayList<>();
        new IABVendorlistProvider(new IABVendorlistProvider.SimpleDelegate(activity) {
            @Override
            public void onVendorlistReady(IABVendorlistProvider.IABConsentData consentData) {
                ready.add(consentData);
            }
        }).downloadTranslatedVendorlist("en", false);
        FakeServer.awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ready.isEmpty();
            }
        });
        return ready.get(0);
    }

    @Test
    public void managedConsentAsksForUserInterfaceUntilSavedAndPicksTheDialogLanguage() {
        ManagedConsent managedConsent = new ManagedConsent(delegate);
        // With nothing saved, configuring asks the delegate once and leaves consent UNKNOWN until
        // the user decides.
        ConsentHelper.configure(activity, true, AATKit.Consent.UNKNOWN, managedConsent);
        assertEquals(Collections.singletonList(managedConsent), askedForUserInterface);
        assertEquals(AATKit.Consent.UNKNOWN, ConsentHelper.getConsentForNetwork(AdNetwork.INNERACTIVE));

        // A German default locale picks de. Once the supported languages are limited to French and
        // English, German is not among them and en is picked. The finally restores the JVM-wide
        // default for later tests.
        Locale deviceLocale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            assertEquals("de", managedConsent.getDialogLanguage());
            managedConsent.setSupportedLanguages(Arrays.asList(ManagedConsent.Language.FRENCH, ManagedConsent.Language.ENGLISH));
            assertEquals("en", managedConsent.getDialogLanguage());
        } finally {
            Locale.setDefault(deviceLocale);
        }
    }

    /**
     * Robolectric records started activities instead of launching them, so the ConsentActivity is
     * built from the recorded intent and then awaited until its list has an adapter.
     */
    private ConsentActivity presentDialog(ManagedConsent managedConsent) throws Exception {
        managedConsent.presentConsentDialog(activity, new Runnable() {
            @Override
            public void run() {
                completed = true;
            }
        });
        Intent intent = shadowOf(activity).getNextStartedActivity();
        final ConsentActivity consentActivity = Robolectric.buildActivity(ConsentActivity.class, intent).setup().get();
        FakeServer.awaitMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return consentList(consentActivity).getAdapter() != null;
            }
        });
        return consentActivity;
    }

    private static ListView consentList(Activity consentActivity) {
        return consentActivity.findViewById(R.id.consentListView);
    }

    private static View row(Activity consentActivity, int position) {
        ListView listView = consentList(consentActivity);
        return listView.getAdapter().getView(position, null, listView);
    }

    /**
     * Number of entries in the list of the dialog opened last.
     */
    private static int shownListSize() {
        ListView listView = ShadowDialog.getLatestDialog().findViewById(R.id.cmp_list_view);
        return listView.getAdapter().getCount();
    }

    @Test
    public void consentDialogListsPurposesAndFeaturesWithTheirVendors() throws Exception {
        ConsentActivity consentActivity = presentDialog(new ManagedConsent(delegate));
        // Nine rows, and the entry at position 5 is Other ad partners.
        assertEquals(9, consentList(consentActivity).getAdapter().getCount());
        assertEquals("Other ad partners", ((Purpose) consentList(consentActivity).getAdapter().getItem(5)).getName());

        // Details of row 0 list 2 entries, row 6 lists 1, and the vendors button lists 3. Row 5
        // puts its 11 non-IAB vendors in a list inside the dialog's custom frame.
        row(consentActivity, 0).findViewById(R.id.detailsButton).performClick();
        assertEquals(2, shownListSize());
        row(consentActivity, 6).findViewById(R.id.detailsButton).performClick();
        assertEquals(1, shownListSize());
        consentActivity.findViewById(R.id.vendorsButton).performClick();
        assertEquals(3, shownListSize());
        row(consentActivity, 5).findViewById(R.id.detailsButton).performClick();
        ListView nonIABVendors = (ListView) ((FrameLayout) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(11, nonIABVendors.getAdapter().getCount());
    }

    @Test
    public void savingStoresTheSwitchesAndTheNonIABChoiceReachesTheNetworks() throws Exception {
        ConsentActivity consentActivity = presentDialog(new ManagedConsent(delegate));
        ((Switch) row(consentActivity, 1).findViewById(R.id.purposeSwitch)).setChecked(false);
        ((Switch) row(consentActivity, 5).findViewById(R.id.purposeSwitch)).setChecked(false);
        // Saving finishes the activity, runs the completion runnable and writes the consent string
        // together with its parsed purpose and vendor forms. Row 1 switched off leaves purpose 2
        // not allowed.
        consentActivity.findViewById(R.id.saveButton).performClick();

        assertTrue(consentActivity.isFinishing());
        assertTrue(completed);
        assertFalse(VendorConsentDecoder.fromBase64String(preferences.getString("IABConsent_ConsentString", null)).isPurposeAllowed(2));
        assertEquals("101110000000000000000000", preferences.getString("IABConsent_ParsedPurposeConsents", null));
        assertEquals("01001001", preferences.getString("IABConsent_ParsedVendorConsents", null));

        // Once a decision is saved, a new ManagedConsent asks for no user interface, and InLoco
        // gets the OBTAINED answer. Inneractive is still refused because row 5, Other ad partners,
        // was switched off.
        ConsentHelper.configure(activity, true, AATKit.Consent.OBTAINED, new ManagedConsent(delegate));
        assertTrue(askedForUserInterface.isEmpty());
        assertEquals(AATKit.Consent.OBTAINED, ConsentHelper.getConsentForNetwork(AdNetwork.INLOCO));
        InneractiveBanner banner = new InneractiveBanner();
        RecordingListener listener = RecordingListener.on(banner);
        assertFalse(banner.load(activity, "spot", BannerSize.Banner320x53, new TargetingInformation(null)));
        assertEquals("failed: GDPR consent witheld. Inneractive ads will not load.", listener.events.get(0));
        // The static completion hook is cleared after it has run.
        assertNull(ConsentActivity.onCompletion);
    }
}
