/*
 * Maps each launcher sound role to a raw resource id. Both the preload list in
 * SoundPoolSystemPlayer and every play request in LauncherAudioManager go through these getters,
 * so the resource id is the key used to look up a loaded sample. Two roles that return the same id
 * share one loaded sample.
 */
package com.amazon.tv.audio;

import com.amazon.bueller.launcher.R;

public class SoundIdUtils {

    private static final int BOOTUP_SOUND = R.raw.e_boot_up_v1d;
    private static final int NAV_SOUND = R.raw.e_menu_nav_forward_v6c;
    private static final int NAV_BACK_SOUND = R.raw.e_menu_nav_backward_v6b;
    private static final int NAV_SELECT_SOUND = R.raw.e_menu_select_v7c;
    private static final int VOICE_SEARCH_ON = R.raw.e_mics_on_v5;
    private static final int VOICE_SEARCH_OFF = R.raw.e_mics_off_v5;
    private static final int VOICE_RESULTS = R.raw.e_results_delivered_v5;
    private static final int SYSTEM_ERROR = R.raw.e_error_v2b;
    private static final int SYSTEM_SUCCESS = R.raw.system_success;

    public static int getBootupSoundId() {
        return BOOTUP_SOUND;
    }

    public static int getNavSoundId() {
        return NAV_SOUND;
    }

    public static int getBackNavSoundId() {
        return NAV_BACK_SOUND;
    }

    public static int getNavSelectSoundId() {
        return NAV_SELECT_SOUND;
    }

    public static int getVoiceSearchOnId() {
        return VOICE_SEARCH_ON;
    }

    public static int getVoiceSearchOffId() {
        return VOICE_SEARCH_OFF;
    }

    public static int getVoiceSearchResultsDeliveredId() {
        return VOICE_RESULTS;
    }

    public static int getSystemErrorId() {
        return SYSTEM_ERROR;
    }

    public static int getSystemSuccessId() {
        return SYSTEM_SUCCESS;
    }
}
