/*
 * Holds the built-in notification sounds as three parallel arrays of display name, sound id and
 * raw resource id, and builds a cached list of OrgNotificationSound from them on first use. Each
 * public method calls createSounds first, so the list is built once and reused. Lookups by id scan
 * the list in order: soundIdToName gives a name and soundIdPosition gives an index.
 */
package com.obledor.smartphone;

import java.util.ArrayList;
import java.util.List;

public class NotificationSounds {
    /**
     * NAMES, IDS and RESOURCES are read at the same index to build one sound, so all three must
     * keep the same length and order.
     */
    public static final String[] NAMES = {
        "Applause 1",
        "Applause 2",
        "Applause 3",
        "Basso",
        "Bells 1",
        "Bells 2",
        "Bells 3",
        "Bells 4",
        "Bells 5",
        "Bells 6",
        "Bird 1",
        "Bird 2",
        "Bird 3",
        "Churce",
        "Crow",
        "Ding Dong",
        "Drums",
        "Frog",
        "Glass",
        "Gong 1",
        "Gong 2",
        "Harp",
        "Marimba 1",
        "Military 1",
        "Owl",
        "Peacock 1",
        "Peacock 2",
        "Ping",
        "Purr",
        "Rooster",
        "Siren 1",
        "Siren 2",
        "Siren 3",
        "Siren 4",
        "Submarine",
        "Tink Tink",
        "Trolley Bell",
        "Trumpet 1",
        "Trumpet 2",
        "Trumpet 3",
        "Trumpet 4",
        "Trumpet 5",
        "Trumpet 6",
        "Whistle 1",
        "Whistle 2",
        "No sound",
    };

    /**
     * Ids are not contiguous, so a sound's list position does not always equal its id minus one;
     * id 36 sits at index 34.
     */
    public static final int[] IDS = {
        1,
        2,
        3,
        4,
        5,
        6,
        7,
        8,
        9,
        10,
        11,
        12,
        13,
        14,
        15,
        16,
        17,
        18,
        19,
        20,
        21,
        22,
        23,
        24,
        25,
        26,
        27,
        28,
        29,
        30,
        31,
        32,
        33,
        34,
        36,
        37,
        38,
        39,
        40,
        41,
        42,
        43,
        44,
        45,
        46,
        47,
    };

    public static final int[] RESOURCES = {
        R.raw.applause1,
        R.raw.applause2,
        R.raw.applause3,
        R.raw.basso,
        R.raw.bells1,
        R.raw.bells2,
        R.raw.bells3,
        R.raw.bells4,
        R.raw.bells5,
        R.raw.bells6,
        R.raw.bird1,
        R.raw.bird2,
        R.raw.bird3,
        R.raw.churce,
        R.raw.crow,
        R.raw.dingdong,
        R.raw.drums,
        R.raw.frog,
        R.raw.glass1,
        R.raw.gong1,
        R.raw.gong2,
        R.raw.harp,
        R.raw.marimba1,
        R.raw.military1,
        R.raw.owl,
        R.raw.peacock1,
        R.raw.peacock2,
        R.raw.ping,
        R.raw.purr,
        R.raw.rooster,
        R.raw.siren1,
        R.raw.siren2,
        R.raw.siren3,
        R.raw.siren4,
        R.raw.submarine,
        R.raw.tinktink,
        R.raw.trolleybell,
        R.raw.trumpet1,
        R.raw.trumpet2,
        R.raw.trumpet3,
        R.raw.trumpet4,
        R.raw.trumpet5,
        R.raw.trumpet6,
        R.raw.whistle1,
        R.raw.whistle2,
        R.raw.none,
    };
    
    private static List<OrgNotificationSound> sounds;

    /**
     * Returns at once if the list already exists. The loop length comes from IDS, so a shorter
     * NAMES or RESOURCES array would throw ArrayIndexOutOfBoundsException.
     */
    private static void createSounds() {
        if (sounds != null) 
            return;
        
        sounds = new ArrayList<OrgNotificationSound>();
        
        for (int i = 0; i < IDS.length; i++) {
            OrgNotificationSound sound = new OrgNotificationSound(IDS[i], RESOURCES[i], NAMES[i]);
            sounds.add(sound);
        }
    }
    
    /**
     * Returns the cached list itself, so changes a caller makes to it also affect later lookups.
     */
    public static List<OrgNotificationSound> getSounds() {
        createSounds();
        return sounds;
    }
    
    /**
     * Returns the name of the first sound with the given id, or an empty string when no sound has
     * it.
     */
    public static String soundIdToName(int soundId) {
        createSounds();
        for (OrgNotificationSound sound : sounds) {
            if (sound.getSoundId() == soundId)
                return sound.getName();
        }
        return "";
    }
    
    /**
     * Returns the zero-based list index for the id, e.g. 5 gives 4 and 36 gives 34, or -1 when no
     * sound has it.
     */
    public static int soundIdPosition(int soundId) {
        createSounds();
        int i = 0;
        for (OrgNotificationSound sound : sounds) {
            if (sound.getSoundId() == soundId)
                return i;
            i++;
        }
        return -1;
    }
}
