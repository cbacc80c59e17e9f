/*
 * Shows one checkbox per low-frequency and high-frequency tag type and keeps their states in step
 * with the tag entries held by ProfileManager. onCreate inflates the preference layout, binds each
 * checkbox by key, wires the listeners, then loadProfiles copies each entry's enabled flag into
 * its checkbox and derives the two "all" boxes. Clicking an "all" box sets every box in its group,
 * while changing a single box schedules a delayed recheck of its group's "all" box. Nothing is
 * written back until the host activity calls handleBack, which runs saveProfiles and then finishes
 * the activity.
 */
package com.garrobex.serialdevicemanager.settings;

import app.DimenIds;

import app.device.config.AppLog;
import app.device.config.SioDevice;
import app.device.config.DeviceRegistry;
import app.device.config.InstanceHolder;

import profiles.ProfileManager;
import profiles.TagEntry;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;

import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import java.util.ArrayList;

/**
 * Must be hosted by NF4ContactlessConfigSettingsActivitySDM, because onViewCreated casts the
 * activity to that type to register itself as its BackHandler. It is also the change listener for
 * every single-tag checkbox.
 */
public class NF4PacsSettingsFragment extends PreferenceFragment implements NF4ContactlessConfigSettingsActivitySDM.BackHandler, Preference.OnPreferenceChangeListener{

    /**
     * allLf and allHf are not tied to any tag entry. Their state is derived from the entries on
     * load and from the group's checkboxes after a single change, and clicking one of them sets
     * its whole group.
     */
    CheckBoxPreference allLf;
    CheckBoxPreference allHf;
    /**
     * The 27 low-frequency boxes from rusco to isonas form the set that setLfChecked writes,
     * isAllLfChecked reads and onPreferenceChange routes to lfRunnable.
     */
    CheckBoxPreference rusco;
    CheckBoxPreference hitag1;
    CheckBoxPreference hitag2;
    CheckBoxPreference em4x50;
    CheckBoxPreference t55x7;
    CheckBoxPreference fdxB;
    CheckBoxPreference em4026;
    CheckBoxPreference hitagU;
    CheckBoxPreference em4305;
    CheckBoxPreference hidProx;
    CheckBoxPreference hdxTiris;
    CheckBoxPreference cotag;
    CheckBoxPreference ioProx;
    CheckBoxPreference indala;
    CheckBoxPreference nexwatch;
    CheckBoxPreference awid;
    CheckBoxPreference gProx;
    CheckBoxPreference pyramid;
    CheckBoxPreference keri;
    CheckBoxPreference deister;
    CheckBoxPreference cardax;
    CheckBoxPreference nedap;
    CheckBoxPreference pac;
    CheckBoxPreference idTeck;
    CheckBoxPreference ultraprox;
    CheckBoxPreference ict;
    CheckBoxPreference isonas;

    /**
     * High-frequency boxes. nfcPeerPeer and ble are loaded and saved like the others, but
     * setHfChecked and isAllHfChecked leave them out, so allHf neither sets them nor depends on
     * them.
     */
    CheckBoxPreference a14443a;
    CheckBoxPreference a14443b;
    CheckBoxPreference a15693;
    CheckBoxPreference legic;
    CheckBoxPreference hidIclass;
    CheckBoxPreference felica;
    CheckBoxPreference srx;
    CheckBoxPreference nfcPeerPeer;
    CheckBoxPreference ble;
    CheckBoxPreference topaz;
    CheckBoxPreference cts256512;

    /**
     * Resolved in onCreate from the deviceAddress argument through DeviceRegistry and
     * InstanceHolder.
     */
    SioDevice device;
    String deviceAddress;
    DeviceHandler deviceHandler;

    /**
     * Writes each checkbox's state into the matching TagEntry as 1 for checked and 0 for
     * unchecked. It reloads the store first, so it updates the entries ProfileManager holds now
     * rather than the list read in loadProfiles. Types not named in the switch keep their current
     * value. The cases must stay in step with loadProfiles, since both map the same type strings
     * to the same fields, including pairs such as LFTAG_EM4102 to rusco, LFTAG_HONEYTAG to
     * nexwatch, LFTAG_AT5555 to t55x7 and HFTAG_MIFARE to a14443a.
     */
    private void saveProfiles(){
        ProfileManager lfProfileManager = ProfileManager.getInstance(getActivity());
        lfProfileManager.load();
        ArrayList<TagEntry> lfTagEntries = lfProfileManager.profileStore.getTagEntries();

        // With a null or empty list, nothing is written and only a log line is produced.
        if (lfTagEntries != null && lfTagEntries.size() > 0) {
            for (TagEntry tagEntry : lfTagEntries) {
                switch (tagEntry.getTagType()) {

                    // The ternary turns the boolean checkbox state into the integer flag TagEntry
                    // stores, the same 1/0 that loadProfiles compares against.
                    case "LFTAG_EM4102":
                        tagEntry.setEnabled(rusco.isChecked()?1:0);
                        break;

                    case "LFTAG_EM4150":
                        tagEntry.setEnabled(em4x50.isChecked()?1:0);
                        break;

                    case "LFTAG_HITAG1S":
                        tagEntry.setEnabled(hitag1.isChecked()?1:0);
                        break;

                    case "LFTAG_HITAGU":
                        tagEntry.setEnabled(hitagU.isChecked()?1:0);
                        break;

                    case "LFTAG_HITAG2":
                        tagEntry.setEnabled(hitag2.isChecked()?1:0);
                        break;

                    case "LFTAG_ISOFDX":
                        tagEntry.setEnabled(fdxB.isChecked()?1:0);
                        break;

                    case "LFTAG_EM4026":
                        tagEntry.setEnabled(em4026.isChecked()?1:0);
                        break;

                    case "LFTAG_IOPROX":
                        tagEntry.setEnabled(ioProx.isChecked()?1:0);
                        break;

                    case "LFTAG_HIDPROX":
                        tagEntry.setEnabled(hidProx.isChecked()?1:0);
                        break;

                    case "LFTAG_PAC":
                        tagEntry.setEnabled(pac.isChecked()?1:0);
                        break;

                    case "LFTAG_AWID":
                        tagEntry.setEnabled(awid.isChecked()?1:0);
                        break;

                    case "LFTAG_INDITAG":
                        tagEntry.setEnabled(indala.isChecked()?1:0);
                        break;

                    case "LFTAG_COTAG":
                        tagEntry.setEnabled(cotag.isChecked()?1:0);
                        break;

                    case "LFTAG_PYRAMID":
                        tagEntry.setEnabled(pyramid.isChecked()?1:0);
                        break;

                    case "LFTAG_AT5555":
                        tagEntry.setEnabled(t55x7.isChecked()?1:0);
                        break;

                    case "LFTAG_ISONAS":
                        tagEntry.setEnabled(isonas.isChecked()?1:0);
                        break;

                    case "LFTAG_ICT":
                        tagEntry.setEnabled(ict.isChecked()?1:0);
                        break;

                    case "LFTAG_GPROX":
                        tagEntry.setEnabled(gProx.isChecked()?1:0);
                        break;

                    case "LFTAG_EM4305":
                        tagEntry.setEnabled(em4305.isChecked()?1:0);
                        break;

                    case "LFTAG_KERI":
                        tagEntry.setEnabled(keri.isChecked()?1:0);
                        break;

                    case "LFTAG_TIRIS":
                        tagEntry.setEnabled(hdxTiris.isChecked()?1:0);
                        break;

                    case "LFTAG_ULTRAPROX":
                        tagEntry.setEnabled(ultraprox.isChecked()?1:0);
                        break;

                    case "LFTAG_IDTECK":
                        tagEntry.setEnabled(idTeck.isChecked()?1:0);
                        break;

                    case "LFTAG_DEISTER":
                        tagEntry.setEnabled(deister.isChecked()?1:0);
                        break;

                    case "LFTAG_HONEYTAG":
                        tagEntry.setEnabled(nexwatch.isChecked()?1:0);
                        break;

                    case "LFTAG_NEDAP":
                        tagEntry.setEnabled(nedap.isChecked()?1:0);
                        break;

                    case "LFTAG_CARDAX":
                        tagEntry.setEnabled(cardax.isChecked()?1:0);
                        break;

                    case "HFTAG_MIFARE":
                        tagEntry.setEnabled(a14443a.isChecked()?1:0);
                        break;

                    case "HFTAG_HIDICLASS":
                        tagEntry.setEnabled(hidIclass.isChecked()?1:0);
                        break;

                    case "HFTAG_SRX":
                        tagEntry.setEnabled(srx.isChecked()?1:0);
                        break;

                    case "HFTAG_ISO14443B":
                        tagEntry.setEnabled(a14443b.isChecked()?1:0);
                        break;

                    case "HFTAG_TOPAZ":
                        tagEntry.setEnabled(topaz.isChecked()?1:0);
                        break;

                    case "HFTAG_FELICA":
                        tagEntry.setEnabled(felica.isChecked()?1:0);
                        break;

                    case "HFTAG_NFCP2P":
                        tagEntry.setEnabled(nfcPeerPeer.isChecked()?1:0);
                        break;

                    case "HFTAG_ISO15693":
                        tagEntry.setEnabled(a15693.isChecked()?1:0);
                        break;

                    case "HFTAG_LEGIC":
                        tagEntry.setEnabled(legic.isChecked()?1:0);
                        break;

                    case "HFTAG_CTS":
                        tagEntry.setEnabled(cts256512.isChecked()?1:0);
                        break;

                    case "HFTAG_BLE":
                        tagEntry.setEnabled(ble.isChecked()?1:0);
                        break;
                }

                // save is called inside the loop after each entry is updated, so the store is
                // saved once per entry rather than once after the loop.
                lfProfileManager.save();
            }
        } else AppLog.LOG.log("SettingsFragment.saveProfile no profiles!!!\n");
    }

        /**
         * Reached through the BackHandler registered in onViewCreated. In the code shown, this is
         * the only path that calls saveProfiles, so leaving the screen any other way keeps the
         * checkbox changes out of the profile store. Saving runs before finish so the store is
         * updated before the screen closes.
         */
        @Override
        public void handleBack() {
            saveProfiles();
            getActivity().finish();
        }


    /**
     * This is the way to create the fragment. onCreate reads deviceAddress from the arguments
     * bundle, and an instance built without arguments gets a null bundle there and throws.
     */
    public static NF4PacsSettingsFragment newInstance(String deviceAddress) {
        NF4PacsSettingsFragment f = new NF4PacsSettingsFragment();
        Bundle args = new Bundle();
        args.putString("deviceAddress", deviceAddress);
        f.setArguments(args);

        return f;
    }

    /**
     * The order matters here. The preference resource must be inflated before findPreference can
     * bind any box, and every field must be bound and wired before loadProfiles calls setChecked
     * on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The address comes from newInstance, and it is used here only to look up device.
        deviceAddress = args.getString("deviceAddress");
        device = DeviceRegistry.getInstance().getDeviceByAddress(deviceAddress);
        deviceHandler = InstanceHolder.getInstance().getBluetoothSppHandler();

        // Every key passed to findPreference must exist in this resource. A missing key yields
        // null, and the listener call on that field below throws.
        addPreferencesFromResource(DimenIds.nf4PacsSettings);
        allLf = (CheckBoxPreference) findPreference("pref_sdm_nf4_all_lf");
        allHf = (CheckBoxPreference) findPreference("pref_sdm_nf4_all_hf");
        rusco = (CheckBoxPreference) findPreference("pref_sdm_nf4_rusco");
        hitag1 = (CheckBoxPreference) findPreference("pref_sdm_nf4_hitag1");
        hitag2 = (CheckBoxPreference) findPreference("pref_sdm_nf4_hitag2");
        em4x50 = (CheckBoxPreference) findPreference("pref_sdm_nf4_em4x50");
        t55x7 = (CheckBoxPreference) findPreference("pref_sdm_nf4_t55x7");
        fdxB = (CheckBoxPreference) findPreference("pref_sdm_nf4_fdx_b");
        em4026 = (CheckBoxPreference) findPreference("pref_sdm_nf4_em4026");
        hitagU = (CheckBoxPreference) findPreference("pref_sdm_nf4_hitagu");
        em4305 = (CheckBoxPreference) findPreference("pref_sdm_nf4_em4305");
        hidProx = (CheckBoxPreference) findPreference("pref_sdm_nf4_hid_prox");
        hdxTiris = (CheckBoxPreference) findPreference("pref_sdm_nf4_hdx_tiris");
        cotag = (CheckBoxPreference) findPreference("pref_sdm_nf4_cotag");
        ioProx = (CheckBoxPreference) findPreference("pref_sdm_nf4_io_prox");
        indala = (CheckBoxPreference) findPreference("pref_sdm_nf4_indala");
        nexwatch = (CheckBoxPreference) findPreference("pref_sdm_nf4_nexwatch");
        awid = (CheckBoxPreference) findPreference("pref_sdm_nf4_awid");
        gProx = (CheckBoxPreference) findPreference("pref_sdm_nf4_g_prox");
        pyramid = (CheckBoxPreference) findPreference("pref_sdm_nf4_pyramid");
        keri = (CheckBoxPreference) findPreference("pref_sdm_nf4_keri");
        deister = (CheckBoxPreference) findPreference("pref_sdm_nf4_deister");
        cardax = (CheckBoxPreference) findPreference("pref_sdm_nf4_cardax");
        nedap = (CheckBoxPreference) findPreference("pref_sdm_nf4_nedap");
        pac = (CheckBoxPreference) findPreference("pref_sdm_nf4_pac");
        idTeck = (CheckBoxPreference) findPreference("pref_sdm_nf4_id_teck");
        ultraprox = (CheckBoxPreference) findPreference("pref_sdm_nf4_ultraprox");
        ict = (CheckBoxPreference) findPreference("pref_sdm_nf4_ict");
        isonas = (CheckBoxPreference) findPreference("pref_sdm_nf4_isonas");

        a14443a = (CheckBoxPreference) findPreference("pref_sdm_nf4_14443a");
        a14443b = (CheckBoxPreference) findPreference("pref_sdm_nf4_14443b");
        a15693 = (CheckBoxPreference) findPreference("pref_sdm_nf4_15693");
        legic = (CheckBoxPreference) findPreference("pref_sdm_nf4_legic");
        hidIclass = (CheckBoxPreference) findPreference("pref_sdm_nf4_hid_iclass");
        felica = (CheckBoxPreference) findPreference("pref_sdm_nf4_felica");
        srx = (CheckBoxPreference) findPreference("pref_sdm_nf4_srx");
        nfcPeerPeer = (CheckBoxPreference) findPreference("pref_sdm_nf4_nfc_peer_peer");
        ble = (CheckBoxPreference) findPreference("pref_sdm_nf4_ble");
        topaz = (CheckBoxPreference) findPreference("pref_sdm_nf4_topaz");
        cts256512 = (CheckBoxPreference) findPreference("pref_sdm_nf4_cts_256_512");


        // setChecked called from code does not invoke these change listeners, so the loading and
        // group setting that follow do not post recheck runnables.
        rusco.setOnPreferenceChangeListener(this);
        hitag1.setOnPreferenceChangeListener(this);
        hitag2.setOnPreferenceChangeListener(this);
        em4x50.setOnPreferenceChangeListener(this);
        t55x7.setOnPreferenceChangeListener(this);
        fdxB.setOnPreferenceChangeListener(this);
        em4026.setOnPreferenceChangeListener(this);
        hitagU.setOnPreferenceChangeListener(this);
        em4305.setOnPreferenceChangeListener(this);
        hidProx.setOnPreferenceChangeListener(this);
        hdxTiris.setOnPreferenceChangeListener(this);
        cotag.setOnPreferenceChangeListener(this);
        ioProx.setOnPreferenceChangeListener(this);
        indala.setOnPreferenceChangeListener(this);
        nexwatch.setOnPreferenceChangeListener(this);
        awid.setOnPreferenceChangeListener(this);
        gProx.setOnPreferenceChangeListener(this);
        pyramid.setOnPreferenceChangeListener(this);
        keri.setOnPreferenceChangeListener(this);
        deister.setOnPreferenceChangeListener(this);
        cardax.setOnPreferenceChangeListener(this);
        nedap.setOnPreferenceChangeListener(this);
        pac.setOnPreferenceChangeListener(this);
        idTeck.setOnPreferenceChangeListener(this);
        ultraprox.setOnPreferenceChangeListener(this);
        ict.setOnPreferenceChangeListener(this);
        isonas.setOnPreferenceChangeListener(this);

        a14443a.setOnPreferenceChangeListener(this);
        a14443b.setOnPreferenceChangeListener(this);
        a15693.setOnPreferenceChangeListener(this);
        legic.setOnPreferenceChangeListener(this);
        hidIclass.setOnPreferenceChangeListener(this);
        felica.setOnPreferenceChangeListener(this);
        srx.setOnPreferenceChangeListener(this);
        nfcPeerPeer.setOnPreferenceChangeListener(this);
        ble.setOnPreferenceChangeListener(this);
        topaz.setOnPreferenceChangeListener(this);
        cts256512.setOnPreferenceChangeListener(this);

        // These are click listeners rather than change listeners. By the time onPreferenceClick
        // runs, the checkbox has already toggled, so isChecked gives the new state to apply to the
        // group.
        allLf.setOnPreferenceClickListener(preference -> onAllLfClick(preference));
        allHf.setOnPreferenceClickListener(preference -> onAllHfClick(preference));

        loadProfiles();
    }

    /**
     * Copies the master box's new state onto all 27 LF boxes. For example, clicking an unchecked
     * all-LF box leaves it checked and calls setLfChecked(true). Returning true marks the click as
     * handled.
     */
    private boolean onAllLfClick(Preference preference) {
//        pref_sdm_nf4_all_lf
        CheckBoxPreference cb = (CheckBoxPreference) preference;

        setLfChecked(cb.isChecked());

        return true;
    }

    /**
     * Sets every LF box from code. Because setChecked does not call the change listener, no
     * lfRunnable is posted, and allLf keeps the state the user just gave it.
     */
    private void setLfChecked(boolean checked){
        rusco. setChecked(checked);
         hitag1. setChecked(checked);
         hitag2. setChecked(checked);
         em4x50. setChecked(checked);
         t55x7. setChecked(checked);
         fdxB. setChecked(checked);
         em4026. setChecked(checked);
         hitagU. setChecked(checked);
         em4305. setChecked(checked);
         hidProx. setChecked(checked);
         hdxTiris. setChecked(checked);
         cotag. setChecked(checked);
         ioProx. setChecked(checked);
         indala. setChecked(checked);
         nexwatch. setChecked(checked);
         awid. setChecked(checked);
         gProx. setChecked(checked);
         pyramid. setChecked(checked);
         keri. setChecked(checked);
         deister. setChecked(checked);
         cardax. setChecked(checked);
         nedap. setChecked(checked);
         pac. setChecked(checked);
         idTeck. setChecked(checked);
         ultraprox. setChecked(checked);
         ict. setChecked(checked);
         isonas. setChecked(checked);
    }

    /**
     * Sets only the nine HF boxes that count toward allHf, leaving nfcPeerPeer and ble as they
     * are.
     */
    private void setHfChecked(boolean checked){
        a14443a.setChecked(checked);
        a14443b.setChecked(checked);
        a15693.setChecked(checked);
        legic.setChecked(checked);
        hidIclass.setChecked(checked);
        felica.setChecked(checked);
        srx.setChecked(checked);
        topaz.setChecked(checked);
        cts256512.setChecked(checked);
    }

    /**
     * Same as onAllLfClick, applied to the HF group through setHfChecked.
     */
    private boolean onAllHfClick(Preference preference) {
        CheckBoxPreference cb = (CheckBoxPreference) preference;
        setHfChecked(cb.isChecked());
        return true;
    }

    /**
     * Reloads the store and copies each entry's enabled flag into its checkbox, treating only the
     * value 1 as checked. A value of 0, 2 or anything else gives an unchecked box, which
     * saveProfiles later writes back as 0. Types not in the switch are ignored, and a box with no
     * matching entry keeps the state it had after inflation.
     */
    private void loadProfiles(){
        ProfileManager lFProfileManager = ProfileManager.getInstance(getActivity());
        lFProfileManager.load();

        ArrayList<TagEntry> tagEntries = lFProfileManager.profileStore.getTagEntries();

        // With no entries, the boxes and both master boxes keep their inflated states and only a
        // log line records it.
        if (tagEntries != null && tagEntries.size() > 0) {
            for (TagEntry tagEntry : tagEntries) {
                switch (tagEntry.getTagType()) {

                    case "LFTAG_EM4102":
                        rusco.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_EM4150":
                        em4x50.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_HITAG1S":
                        hitag1.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_HITAGU":
                        hitagU.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_HITAG2":
                        hitag2.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_ISOFDX":
                        fdxB.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_EM4026":
                        em4026.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_IOPROX":
                        ioProx.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_HIDPROX":
                        hidProx.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_PAC":
                        pac.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_AWID":
                        awid.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_INDITAG":
                        indala.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_COTAG":
                        cotag.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_PYRAMID":
                        pyramid.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_AT5555":
                        t55x7.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_ISONAS":
                        isonas.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_ICT":
                        ict.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_GPROX":
                        gProx.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_EM4305":
                        em4305.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_KERI":
                        keri.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_TIRIS":
                        hdxTiris.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_ULTRAPROX":
                        ultraprox.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_IDTECK":
                        idTeck.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_DEISTER":
                        deister.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_HONEYTAG":
                        nexwatch.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_NEDAP":
                        nedap.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "LFTAG_CARDAX":
                        cardax.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "HFTAG_MIFARE":
                        a14443a.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "HFTAG_HIDICLASS":
                        hidIclass.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "HFTAG_SRX":
                        srx.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "HFTAG_ISO14443B":
                        a14443b.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "HFTAG_TOPAZ":
                        topaz.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "HFTAG_FELICA":
                        felica.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "HFTAG_NFCP2P":
                        nfcPeerPeer.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "HFTAG_ISO15693":
                        a15693.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "HFTAG_LEGIC":
                        legic.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "HFTAG_CTS":
                        cts256512.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;

                    case "HFTAG_BLE":
                        ble.setChecked(tagEntry.getEnabled() == 1 ? true : false);
                        break;
                }
            }
            // The master boxes are derived from the entries, not from the checkboxes, so entry
            // types without a checkbox still count. For example, an LFTAG entry with enabled 0 and
            // no case in the switch leaves allLf unchecked even if every visible LF box is
            // checked.
            allLf.setChecked(isAllLfEnabled(tagEntries));
            allHf.setChecked(isAllHfEnabled(tagEntries));
        } else AppLog.LOG.log("SettingsFragment.initNF4PacsPref no profiles!!!\n");
    }

    /**
     * Returns true when every entry whose type contains LFTAG has enabled exactly 1. A null or
     * empty list, or one with no LF entries, also gives true, because the loop finds no mismatch.
     * For example, LFTAG_PAC=1, LFTAG_KERI=0 and HFTAG_FELICA=0 return false at LFTAG_KERI, and
     * the HF entry plays no part.
     */
    private boolean isAllLfEnabled(ArrayList<TagEntry> tags){
        if (tags != null && tags.size() > 0) {
            for (TagEntry tag : tags) {
                if (tag.getTagType().contains("LFTAG")) {
                    if (tag.getEnabled() != 1) {
                        return false; // If any value is not equal to 1, return false
                    }
                }
            }
        }
        return true; // If all values are 1, return true
    }

    /**
     * Applies the same rule to types containing HFTAG, but skips any such type that also contains
     * BLE or NFC, matching the boxes left out of setHfChecked and isAllHfChecked. For example,
     * HFTAG_BLE=0 and HFTAG_NFCP2P=0, with every other HF entry at 1, still return true.
     */
    private boolean isAllHfEnabled(ArrayList<TagEntry> tags){
        if (tags != null && tags.size() > 0) {
            for (TagEntry tag : tags) {
                if (tag.getTagType().contains("HFTAG")) {
                    if(tag.getTagType().contains("BLE") || tag.getTagType().contains("NFC"))
                        continue;
                    else {
                        if (tag.getEnabled() != 1) {
                            return false; // If any value is not equal to 1, return false
                        }
                    }
                }
            }
        }
        return true; // If all values are 1, return true
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment, and the runnables posted to it run on that thread.
     */
    Handler handler = new Handler();

    /**
     * Recomputes allLf from the LF boxes as they are now. It is posted from onPreferenceChange, so
     * it runs after the toggled box has taken its new value.
     */
    Runnable lfRunnable = new Runnable() {
        @Override
        public void run() {
            allLf.setChecked(isAllLfChecked());
        }
    };

    /**
     * Recomputes allHf from the nine counted HF boxes, posted the same way as lfRunnable.
     */
    Runnable hfRunnable = new Runnable() {
        @Override
        public void run() {
            allHf.setChecked(isAllHfChecked());
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((NF4ContactlessConfigSettingsActivitySDM) getActivity()).setBackHandler(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof CheckBoxPreference){
            // Keys are matched with contains, so any key containing one of these strings takes the
            // LF branch.
            if (preference.getKey().contains("pref_sdm_nf4_rusco") || preference.getKey().contains("pref_sdm_nf4_hitag1")
            || preference.getKey().contains("pref_sdm_nf4_hitag2") || preference.getKey().contains("pref_sdm_nf4_em4x50")
            || preference.getKey().contains("pref_sdm_nf4_t55x7") || preference.getKey().contains("pref_sdm_nf4_fdx_b")
            || preference.getKey().contains("pref_sdm_nf4_em4026") || preference.getKey().contains("pref_sdm_nf4_hitagu")
            || preference.getKey().contains("pref_sdm_nf4_em4305") || preference.getKey().contains("pref_sdm_nf4_hid_prox")
            || preference.getKey().contains("pref_sdm_nf4_hdx_tiris") || preference.getKey().contains("pref_sdm_nf4_cotag")
            || preference.getKey().contains("pref_sdm_nf4_io_prox") || preference.getKey().contains("pref_sdm_nf4_indala")
            || preference.getKey().contains("pref_sdm_nf4_nexwatch") || preference.getKey().contains("pref_sdm_nf4_awid")
            || preference.getKey().contains("pref_sdm_nf4_g_prox") || preference.getKey().contains("pref_sdm_nf4_pyramid")
            || preference.getKey().contains("pref_sdm_nf4_keri") || preference.getKey().contains("pref_sdm_nf4_deister")
            || preference.getKey().contains("pref_sdm_nf4_cardax") || preference.getKey().contains("pref_sdm_nf4_nedap")
            || preference.getKey().contains("pref_sdm_nf4_pac") || preference.getKey().contains("pref_sdm_nf4_id_teck")
            || preference.getKey().contains("pref_sdm_nf4_ultraprox") || preference.getKey().contains("pref_sdm_nf4_ict")
            || preference.getKey().contains("pref_sdm_nf4_isonas") || preference.getKey().contains("pref_sdm_nf4_deister")){
                handler.postDelayed(lfRunnable, 500); // Delay of 500 milliseconds
                return true;
            } else if (preference.getKey().contains("pref_sdm_nf4_14443a") || preference.getKey().contains("pref_sdm_nf4_14443b")
            || preference.getKey().contains("pref_sdm_nf4_15693") || preference.getKey().contains("pref_sdm_nf4_legic")
            || preference.getKey().contains("pref_sdm_nf4_hid_iclass") || preference.getKey().contains("pref_sdm_nf4_felica")
            || preference.getKey().contains("pref_sdm_nf4_srx") || preference.getKey().contains("pref_sdm_nf4_nfc_peer_peer")
            || preference.getKey().contains("pref_sdm_nf4_ble") || preference.getKey().contains("pref_sdm_nf4_topaz")
            || preference.getKey().contains("pref_sdm_nf4_cts_256_512")){
                // Toggling nfcPeerPeer or ble also posts hfRunnable, but isAllHfChecked ignores
                // both, so allHf does not change because of them.
                handler.postDelayed(hfRunnable, 500); // Delay of 500 milliseconds
                return true;
            }
        }
        return false;
    }

    /**
     * True only when all 27 LF boxes are checked, which is the same set setLfChecked writes.
     * Adding an LF tag means updating the field, its binding and listener in onCreate, both
     * switches, setLfChecked, this method and the key list in onPreferenceChange together.
     */
    private boolean isAllLfChecked() {
        return rusco.isChecked() && hitag1.isChecked() && hitag2.isChecked() &&
                em4x50.isChecked() && t55x7.isChecked() && fdxB.isChecked() &&
                em4026.isChecked() && hitagU.isChecked() && em4305.isChecked() &&
                hidProx.isChecked() && hdxTiris.isChecked() && cotag.isChecked() &&
                ioProx.isChecked() && indala.isChecked() && nexwatch.isChecked() &&
                awid.isChecked() && gProx.isChecked() && pyramid.isChecked() &&
                keri.isChecked() && deister.isChecked() && cardax.isChecked() &&
                nedap.isChecked() && pac.isChecked() && idTeck.isChecked() &&
                ultraprox.isChecked() && ict.isChecked() && isonas.isChecked();
    }

    /**
     * Checks the nine HF boxes without nfcPeerPeer and ble, mirroring setHfChecked and the BLE/NFC
     * skip in isAllHfEnabled.
     */
    private boolean isAllHfChecked() {
        return a14443a.isChecked() && a14443b.isChecked() && a15693.isChecked() &&
                legic.isChecked() && hidIclass.isChecked() && felica.isChecked() &&
                srx.isChecked() && topaz.isChecked() && cts256512.isChecked();
    }
}
