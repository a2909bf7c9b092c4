/*
 * Keeps the game's global settings and the active player profile in memory and saves them with
 * Java object serialization to app-private files. Settings go to "main.dat" and each profile to
 * "<slot>.dat" for slots 0 to 6, with one ".bk0" backup copied from the old file before each save
 * and tried when the main file fails to load. A compact byte format for profiles is also provided,
 * with a precomputed length. The online part is driven by repeated processOnlineRequest calls: it
 * sends the current profile through Hub.Net, retries failures after a timer, and restores profiles
 * returned by an emergency request. When the server reports a name clash it opens a text prompt,
 * and processQueries handles the reply.
 */
package evvadex.huntress;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.Utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Some methods reach their own data through Hub.Data instead of this, e.g.
 * restoreProfilesFromServer calls Hub.Data.isProfileExist and processQueries calls
 * Hub.Data.saveAll.
 */
public class DataHolder {
    /**
     * With 1, each save copies "<name>.dat" to "<name>.bk0" before overwriting it, and loading
     * falls back to "<name>.bk0" when "<name>.dat" yields nothing usable.
     */
    private static final int BACKUPS_NUM = 1;
    public static final int GAME_MODE_CAMPAIGN = 0;
    public static final int GAME_MODE_SURVIVAL = 1;
    /**
     * Id given to Utils.launchQueryTextBox for the profile-name prompt; processQueries acts only
     * on this id.
     */
    public static final int DLGNAME_YES = 100;
    public static final int DLGNAME_NO = 102;
    /**
     * currentSlot here decides which "<slot>.dat" saveAll writes; -1 means no profile is selected.
     */
    private SaveData mMainData = new SaveData();
    /**
     * loadProfile fills this object in place through copyProfile, while restoreProfilesFromServer
     * replaces it with a server profile.
     */
    private SaveDataProfile mProfileData = new SaveDataProfile();
    /**
     * Scratch list of file names refilled by each load and backup method before use: index 0 gets
     * "<name>.dat", indexes 1..BACKUPS_NUM get "<name>.bk0" and so on, the rest are cleared.
     */
    private String _fnames[] = {
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    };
    /**
     * Refreshed from the requester status on every processOnlineRequest call.
     */
    private boolean mRequestInProgress = false;
    /**
     * True while the name prompt is open; it freezes processOnlineRequest and is reported by
     * isDlgActive.
     */
    private boolean mWaitingUserName = false;
    /**
     * Slot the last initial request was sent for; a name-clash reply is acted on only if this is
     * still the current slot.
     */
    private int mInitialReqSlotIndex = -1;
    /**
     * Set when an initial request could not be sent or failed; cleared when one is sent.
     */
    private boolean mNeedNewInitReq = false;
    private boolean mRequestIsInitial = false;
    /**
     * Server-suggested unique name, reused as the default text whenever the prompt has to be shown
     * again.
     */
    private String mPrevSentName = "";
    /**
     * While true, processOnlineRequest does not resend a pending initial request.
     */
    private boolean mInitReqLocked = false;
    /**
     * Counted down by Hub.TimeQuantum; a pending retry waits until it reaches zero or below.
     */
    private float mRepeatReqTimer = 0.0f;

    public void doInitialOnlineRequest() {
        // A busy requester cannot take a new request, so only the flag is set and
        // processOnlineRequest resends later.
        if (Hub.Net.getStatus() == OnlineRequester.STATUS_BUSY) {
            mNeedNewInitReq = true;
        } else {
            // broadcast of initial data request
            if ((mMainData.currentSlot != -1) && (!mWaitingUserName)) {
                // Sent only when a slot is chosen and no name prompt is open; otherwise nothing is
                // sent and the pending flag keeps its value.
                Hub.Net.sendRequestProfile(mProfileData);
                mInitialReqSlotIndex = mMainData.currentSlot;
                mRequestIsInitial = true;
                mWaitingUserName = false;
                mNeedNewInitReq = false;
            }
            // Clearing the timer lets a pending retry go out at the next retry check instead of
            // waiting out an old delay.
            mRepeatReqTimer = 0.0f;
        }
    }

    public boolean isDlgActive() {
        return mWaitingUserName;
    }

    public void setInitReqLocked(boolean irl) {
        mInitReqLocked = irl;
    }

    public void processOnlineRequest() {
        // While the name prompt is open the requester is not polled and the retry timer does not
        // run.
        if (!mWaitingUserName) {
            mRepeatReqTimer -= Hub.TimeQuantum;
            Hub.Net.processRequest();
            mRequestInProgress = (Hub.Net.getStatus() == OnlineRequester.STATUS_BUSY);
            // Results are acted on only once the requester is idle, and only for an initial
            // request or an emergency request for all profiles.
            if ((!mRequestInProgress) && (mRequestIsInitial || (Hub.Net.getReqType() == OnlineRequester.REQTYPE_EMERGENCY_ALL_PROFILES))) {
                switch (Hub.Net.getStatus()) {
                    case OnlineRequester.STATUS_FAILED:
                        // request failed, retry later
                        mNeedNewInitReq = true;
                        // Example: with Hub.TimeQuantum at 0.5, the timer needs 20 later calls to
                        // run down from 10.0 before a retry.
                        mRepeatReqTimer = 10.0f;
                        break;

                    case OnlineRequester.STATUS_SUCCESS_EMERGENCY:
                        // Clearing the initial flag stops this result from being handled again on
                        // the next call.
                        restoreProfilesFromServer();
                        mRequestIsInitial = false;
                        break;

                    case OnlineRequester.STATUS_SUCCESS_NEWNAME: {
                        // profile name is already taken online
                        if (mMainData.currentSlot == mInitialReqSlotIndex) {
                            // The server-proposed name becomes the prompt's default text and is
                            // kept for later reprompts in processQueries.
                            String corrName = Hub.Net.getUniqName();
                            BaseGameLevel curGame = Hub.Levels.get(Hub.Levels.getActiveGameName());
                            if (curGame != null) {
                                // The GUI stays disabled until processQueries accepts a valid
                                // name.
                                curGame.setAllGuiEnabled(false);
                            }
                            mPrevSentName = corrName;
                            Utils.launchQueryTextBox("Profile named " + mProfileData.name + " is already exists in online profiles, please type different unique name.", corrName, DataHolder.DLGNAME_YES);
                            // Setting this freezes processOnlineRequest until processQueries
                            // clears it.
                            mWaitingUserName = true;
                            mRequestIsInitial = false;
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Resend only when a retry is pending, not locked by setInitReqLocked, and the
                // failure delay has run out.
                if ((mNeedNewInitReq) && (!mInitReqLocked) && (mRepeatReqTimer <= 0.0f)) {
                    doInitialOnlineRequest();
                }
            }
        }
    }

    /**
     * Takes the profiles returned by the server and saves each one whose name matches no local
     * slot. It saves into the first slot that holds no profile, none when all are taken, and makes
     * it the current profile; a profile with a name already present locally is skipped.
     */
    private void restoreProfilesFromServer() {
        SaveDataProfile[] profiles = new SaveDataProfile[7]; // specially preallocate at least MAX_PROFILE_SLOTS profiles
        for (int i = 0; i < profiles.length; ++i) {
            profiles[i] = new SaveDataProfile();
        }
        // getProfiles fills the preallocated objects and returns how many hold server data; only
        // those are inspected below.
        int profCnt = Hub.Net.getProfiles(profiles);
        // inspect current profile names
        SaveDataProfile profile = new SaveDataProfile();
        String[] existing_names = {
                "",
                "",
                "",
                "",
                "",
                "",
                ""
        };
        int n = 0;
        // Slots 0 to 6 are checked (i - 1); files that fail to load or hold an empty name add
        // nothing to the list.
        for (int i = 1; i <= 7; ++i) {
            if (Hub.Data.isProfileExist(i - 1) && Hub.Data.inspectProfileData(i - 1, profile) &&
                    profile.name.length() > 0) {
                existing_names[n] = profile.name;
                ++n;
            }
        }

        for (int i = 0; i < profCnt; ++i) {
            boolean existing = false;
            for (int j = 0; j < n; ++j) {
                if (existing_names[j].equals(profiles[i].name)) {
                    existing = true;
                    break;
                }
            }
            int slot = 0;
            // Free slot means no "<slot>.dat" file. Because saveProfile creates that file, each
            // saved profile takes the next free slot. Example: with slots 0 and 1 used, two new
            // server profiles go to 2 and 3.
            while (slot < 7 && isProfileExist(slot)) {
                ++slot;
            }
            if (!existing && slot < 7) {
                // saveProfile writes mProfileData, so the server profile must become the current
                // profile and slot first; the last one saved stays current.
                mProfileData = profiles[i];
                mMainData.currentSlot = slot;
                // saveProfile also overwrites the profile's view from the current userExit state
                // before writing.
                saveProfile(slot);
            }
        }

        ((MenuLevel) Hub.Levels.get("menu")).showProfilesPage();
    }

    public void processQueries(int qIndex) {
        // Replies from other dialogs, or arriving while no name is awaited, are ignored.
        if ((mWaitingUserName) && (qIndex == DLGNAME_YES)) {
            BaseGameLevel curGame = Hub.Levels.get(Hub.Levels.getActiveGameName());
            // An empty answer re-opens the prompt with the previous suggestion, at the else branch
            // below.
            if (Hub.Processor.getThread().getLastQueryValue().length() != 0) {
                // check for profile name to exist
                SaveDataProfile oProfileData = new SaveDataProfile();
                boolean exist = false;
                // Every slot 0 to 6 is compared, including the current one, so re-entering the
                // current profile's own name counts as taken.
                for (int i = 0; i < 7; ++i) {
                    if (Hub.Data.inspectProfileData(i, oProfileData)) {
                        if (oProfileData.name.equals(Hub.Processor.getThread().getLastQueryValue())) {
                            exist = true;
                        }
                    }
                }
                if (exist) {
                    if (curGame != null) {
                        curGame.setAllGuiEnabled(false);
                    }
                    Utils.launchQueryTextBox("Profile named " + Hub.Processor.getThread().getLastQueryValue() + " is already exists, please type different unique name.", mPrevSentName, DataHolder.DLGNAME_YES);
                } else {
                    // The accepted name is saved at once, and the initial request is resent so the
                    // server checks it again.
                    mProfileData.name = Hub.Processor.getThread().getLastQueryValue();
                    Hub.Data.saveAll();
                    mWaitingUserName = false;
                    if (curGame != null) {
                        curGame.setAllGuiEnabled(true);
                    }
                    doInitialOnlineRequest();
                    // The profiles page is refreshed only when the menu level is the active one.
                    if (curGame == Hub.Levels.get("menu")) {
                        ((MenuLevel) curGame).showProfilesPage();
                    }
                }
            } else {
                // The GUI is disabled again because the prompt is re-opened.
                if (curGame != null) {
                    curGame.setAllGuiEnabled(false);
                }
                Utils.launchQueryTextBox("Profile name cannot be empty, please type different unique name.", mPrevSentName, DataHolder.DLGNAME_YES);
            }
        }
    }

    /**
     * Saved as a Java serialized object; serialVersionUID is fixed so files written earlier still
     * load while the class stays compatible.
     */
    public static class SaveData implements Serializable {
        private static final long serialVersionUID = 1L;
        public int currentSlot = -1;
        public int gameMode = DataHolder.GAME_MODE_CAMPAIGN;
        /**
         * When false, saveProfile records the active level in the profile and writes its state to
         * "game.dat", and loadProfile(…, true) restores it.
         */
        public boolean userExit = true;
        /**
         * loadMain clamps this to 0..15 before passing it to Hub.Sound.
         */
        public int AudioVolume = 0;
        public boolean AudioOn = true;
    }

    /**
     * Saved whole by Java serialization to "<slot>.dat", and also packable into the byte format of
     * serializeProfileInplace.
     */
    public static class SaveDataProfile implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Name of the level to resume: "help" for a new profile, the active level when saved with
         * userExit false, and empty otherwise.
         */
        public String view = "";
        /**
         * An empty name marks a profile as invalid: loading treats it as a failed file and
         * saveProfile refuses to write it.
         */
        public String name = "";
        public int timestamp = 0; // unix timestamp
        public int level = 0;
        public int portals_passed = 0;
        public int camp_score = 0;
        public int surv_score = 0;
        public int bang = 0;
        public int old_bang = 0;
        /**
         * Fixed at 16 bytes; the byte format and the copy and compare methods all take its length
         * from this array.
         */
        public byte[] imei = new byte[16]; // imei of each profile
    }

    /**
     * Resets every field to its default; imei is zeroed in place, so the same array object is
     * kept.
     */
    public void clearProfile(SaveDataProfile dataProfile) {
        dataProfile.view = "";
        dataProfile.name = "";
        dataProfile.timestamp = 0;
        dataProfile.level = 0;
        dataProfile.portals_passed = 0;
        dataProfile.camp_score = 0;
        dataProfile.surv_score = 0;
        dataProfile.bang = 0;
        dataProfile.old_bang = 0;
        for (int i = 0; i < dataProfile.imei.length; ++i) {
            dataProfile.imei[i] = 0;
        }
    }

    /**
     * Copies sd2 into sd1. imei is copied byte by byte into sd1's own array, so the two objects
     * never share it; sd2.imei must be at least as long as sd1.imei.
     */
    public void copyProfile(SaveDataProfile sd1, SaveDataProfile sd2) {
        sd1.view = sd2.view;
        sd1.name = sd2.name;
        sd1.timestamp = sd2.timestamp;
        sd1.level = sd2.level;
        sd1.portals_passed = sd2.portals_passed;
        sd1.camp_score = sd2.camp_score;
        sd1.surv_score = sd2.surv_score;
        sd1.bang = sd2.bang;
        sd1.old_bang = sd2.old_bang;
        // copy all others fields here used for serialization
        for (int i = 0; i < sd1.imei.length; ++i) {
            sd1.imei[i] = sd2.imei[i];
        }
    }

    /**
     * True only when every field, including each imei byte, is equal; the first difference returns
     * false.
     */
    public boolean compareProfile(SaveDataProfile sd1, SaveDataProfile sd2) {
        if (!sd1.view.equals(sd2.view)) {
            return false;
        }
        if (!sd1.name.equals(sd2.name)) {
            return false;
        }
        if (sd1.timestamp != sd2.timestamp) {
            return false;
        }
        if (sd1.level != sd2.level) {
            return false;
        }
        if (sd1.portals_passed != sd2.portals_passed) {
            return false;
        }
        if (sd1.camp_score != sd2.camp_score) {
            return false;
        }
        if (sd1.surv_score != sd2.surv_score) {
            return false;
        }
        if (sd1.old_bang != sd2.old_bang) {
            return false;
        }
        if (sd1.bang != sd2.bang) {
            return false;
        }
        // The loop runs over sd1's imei length, so sd2.imei must be at least as long.
        for (int i = 0; i < sd1.imei.length; ++i) {
            if (sd1.imei[i] != sd2.imei[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies every SaveData field from sd2 into sd1.
     */
    public void copyMainData(SaveData sd1, SaveData sd2) {
        sd1.currentSlot = sd2.currentSlot;
        sd1.gameMode = sd2.gameMode;
        sd1.userExit = sd2.userExit;
        sd1.AudioVolume = sd2.AudioVolume;
        sd1.AudioOn = sd2.AudioOn;
    }

    /**
     * True only when all five SaveData fields are equal.
     */
    public boolean compareMainData(SaveData sd1, SaveData sd2) {
        if (sd1.currentSlot != sd2.currentSlot) {
            return false;
        }
        if (sd1.gameMode != sd2.gameMode) {
            return false;
        }
        if (sd1.userExit != sd2.userExit) {
            return false;
        }
        if (sd1.AudioVolume != sd2.AudioVolume) {
            return false;
        }
        if (sd1.AudioOn != sd2.AudioOn) {
            return false;
        }

        return true;
    }

    public byte[] serializeProfile(SaveDataProfile sd) {
        // packed data:
        // byte view_length;
        // byte[] view; /* string without attached \0 */
        // byte name_length;
        // byte[] name; /* string without attached \0 */
        // int x4 timestamp; /* unix timestamp */
        // byte level;
        // byte portals_passed;
        // int x4 camp_score;
        // int x4 surv_score;
        // byte bang;
        // byte old_bang;
        // byte[] imei;
        // calculate adequate size of data based on structure
        int arr_size = getProfileDataLen(sd);
        // The array is sized exactly, so the in-place writer cannot fail on length here.
        byte[] arr = new byte[arr_size];
        serializeProfileInplace(sd, arr, 0);

        return arr;
    }

    public int getProfileDataLen(SaveDataProfile sd) {
        int arr_size;
        if (sd == null) {
            arr_size = 0;
        } else {
            // Each character takes two bytes, plus 34 fixed bytes. Example: view "menu" and name
            // "Ann" give 8 + 6 + 34 = 48.
            arr_size = sd.name.length() * 2 + 1 + 1 + sd.view.length() * 2 + 4 + 1 + 1 + 4 + 4 + 1 + 1 + 16;
        }
        return arr_size;
    }

    /**
     * Writes the packed profile into arr starting at index from and returns false, writing
     * nothing, when arr is null or too short; the caller advances by getProfileDataLen to pack the
     * next one.
     */
    public boolean serializeProfileInplace(SaveDataProfile sd, byte[] arr, int from) {
        if (arr == null) {
            return false;
        }
        int arr_size = getProfileDataLen(sd);
        // fill-up serialized data
        if (arr.length < arr_size + from) {
            return false;
        }
        int marker = from;
        // Lengths are stored in one signed byte, which deserializeProfile rejects when negative,
        // so only strings up to 127 characters round-trip.
        byte len = (byte) sd.view.length();
        arr[marker++] = len;
        for (int i = 0; i < len; ++i) {
            // The return value of charIntoByteArr moves the write position, matching the two bytes
            // per character counted by getProfileDataLen.
            marker += Utils.charIntoByteArr(sd.view.charAt(i), arr, marker);
        }

        len = (byte) sd.name.length();
        arr[marker++] = len;
        for (int i = 0; i < len; ++i) {
            marker += Utils.charIntoByteArr(sd.name.charAt(i), arr, marker);
        }

        marker += Utils.intIntoByteArr(sd.timestamp, arr, marker);
        // level, portals_passed, bang and old_bang keep only their low byte and are read back
        // signed: e.g. level 130 is stored and read back as -126.
        arr[marker++] = (byte) sd.level;
        arr[marker++] = (byte) sd.portals_passed;
        marker += Utils.intIntoByteArr(sd.camp_score, arr, marker);
        marker += Utils.intIntoByteArr(sd.surv_score, arr, marker);
        arr[marker++] = (byte) sd.bang;
        arr[marker++] = ((byte) sd.old_bang);

        for (int i = 0; i < sd.imei.length; ++i) {
            arr[marker++] = sd.imei[i];
        }

        return true;
    }

    /**
     * @param sd   data to fill
     * @param arr  compacted data to
     * @param from byte number to start from
     * @return true on success
     */
    public boolean deserializeProfile(SaveDataProfile sd, byte[] arr, int from) {
        // Every size check happens before any field of sd is written, so on false sd is left
        // unchanged.
        if ((arr == null) || (sd == null) || (arr.length == 0)) {
            return false;
        }
        if ((from < 0) || (from >= arr.length)) {
            return false;
        }
        // analyze data size
        int view_len = arr[from];
        if (view_len < 0) {
            return false;
        }
        // The name length byte follows the view characters. Example: from 0 with view length 4
        // puts it at index 1 + 8 = 9.
        int name_len_pos = from + 1 + view_len * 2;
        if (name_len_pos >= arr.length) {
            return false;
        }
        int name_len = arr[name_len_pos];
        if (name_len < 0) {
            return false;
        }
        // Same total as getProfileDataLen, but built from the stored lengths so a short array is
        // rejected before reading.
        int arr_size = view_len * 2 + 1 + 1 + name_len * 2 + 4 + 1 + 1 + 4 + 4 + 1 + 1 + 16;
        if (arr.length < arr_size + from) {
            return false;
        }
        int marker = from;
        int len = arr[marker++];
        char[] nm = new char[len];
        for (int i = 0; i < len; ++i) {
            nm[i] = Utils.charFromByteArr(arr, marker);
            marker += 2;
        }
        sd.view = new String(nm);
        len = arr[marker++];
        nm = new char[len];
        for (int i = 0; i < len; ++i) {
            nm[i] = Utils.charFromByteArr(arr, marker);
            marker += 2;
        }
        sd.name = new String(nm);
        sd.timestamp = Utils.intFromByteArr(arr, marker);
        marker += 4;
        // Single-byte fields come back sign-extended, so stored values above 127 read as negative.
        sd.level = arr[marker++];
        sd.portals_passed = arr[marker++];
        sd.camp_score = Utils.intFromByteArr(arr, marker);
        marker += 4;
        sd.surv_score = Utils.intFromByteArr(arr, marker);
        marker += 4;
        sd.bang = arr[marker++];
        sd.old_bang = arr[marker++];

        for (int i = 0; i < sd.imei.length; ++i) {
            sd.imei[i] = arr[marker++];
        }

        return true;
    }

    /**
     * Returns true only when writeObject succeeded; open and close errors are swallowed, and the
     * streams are closed even after a failed write.
     */
    private boolean writeObjectSimply(String filename, Object data) {
        boolean result = false;
        FileOutputStream fs = null;
        try {
            fs = Hub.MainContext.openFileOutput(filename, Context.MODE_PRIVATE);
        } catch (Exception e) {
        }
        // A file that cannot be opened means nothing is written and false is returned.
        if (fs != null) {
            ObjectOutputStream os = null;
            try {
                os = new ObjectOutputStream(fs);
            } catch (Exception e1) {
            }
            if (os != null) {
                try {
                    os.writeObject(data);
                    result = true;
                } catch (Exception e2) {
                }

                try {
                    os.flush();
                    os.close();
                } catch (Exception e3) {
                }
            }
            try {
                fs.flush();
                fs.close();
            } catch (Exception e4) {
            }
        }
        return result;
    }

    /**
     * Returns null when the file is missing, unreadable or cannot be deserialized; callers check
     * the type of a non-null result themselves.
     */
    public Object loadObjectSimply(String filename) {
        Object pd = null;
        FileInputStream fs = null;
        try {
            fs = Hub.MainContext.openFileInput(filename);
        } catch (Exception ex) {
        }
        if (fs != null) {
            ObjectInputStream os = null;
            try {
                os = new ObjectInputStream(fs);
            } catch (Exception ex1) {
            }
            if (os != null) {
                try {
                    pd = os.readObject();
                } catch (Exception ex2) {
                }
                try {
                    os.close();
                } catch (Exception ex3) {
                }
            }
            try {
                fs.close();
            } catch (Exception ex4) {
            }
        }
        return pd;
    }

    /**
     * Writes raw bytes, replacing any earlier content; true only if the write call did not throw.
     */
    private boolean writeDataSimply(String filename, byte[] data) {
        boolean written = false;
        FileOutputStream fs = null;
        try {
            fs = Hub.MainContext.openFileOutput(filename, Context.MODE_PRIVATE);
        } catch (Exception e) {
        }
        if (fs != null) {
            try {
                fs.write(data);
                written = true;
            } catch (Exception e2) {
            }

            try {
                fs.flush();
                fs.close();
            } catch (Exception e3) {
            }
        }
        return written;
    }

    /**
     * Makes up to three attempts, each writing the file and reading it back in full; true once the
     * bytes read equal data, false after three mismatches or errors.
     */
    private boolean writeDataWithCheck(String filename, byte[] data) {
        boolean result = false;
        for (int i = 0; i < 3; ++i) {
            boolean written;
            boolean read;
            // open output stream
            FileOutputStream fs = null;
            try {
                fs = Hub.MainContext.openFileOutput(filename, Context.MODE_PRIVATE);
            } catch (Exception e) {
            }
            if (fs != null) {
                // write file data
                written = false;
                try {
                    fs.write(data);
                    written = true;
                } catch (Exception e2) {
                }
                // close stream
                try {
                    fs.close();
                } catch (Exception e3) {
                }
                if (written) {
                    // open input stream
                    FileInputStream fis;
                    int sz = 0;
                    try {
                        fis = Hub.MainContext.openFileInput(filename);
                        // available() gives the size used for the read-back buffer.
                        sz = fis.available();
                    } catch (Exception e4) {
                        fis = null;
                    }
                    if (fis != null) {
                        // read file data to compare with input
                        byte[] compare_data = new byte[sz];
                        read = false;
                        try {
                            fis.read(compare_data);
                            read = true;
                        } catch (Exception e5) {
                        }
                        if (read) {
                            // Arrays.equals also fails on a length difference, so a short read
                            // counts as a mismatch.
                            result = Arrays.equals(compare_data, data);

                            compare_data = null;
                        }
                        // close stream
                        try {
                            fis.close();
                        } catch (Exception e6) {
                        }
                    }
                }
            }
            if (result) {
                break;
            }
        }
        return result;
    }

    /**
     * Fills mMainData from "main.dat" or, failing that, its backup, then applies the loaded volume
     * and mute state to Hub.Sound.
     */
    public boolean loadMain() {
        String name = "main";
        for (int i = 0; i < _fnames.length; ++i) {
            _fnames[i] = "";
        }
        _fnames[0] = name + ".dat";
        for (int i = 1; i <= BACKUPS_NUM; ++i) {
            _fnames[i] = name + ".bk" + (i - 1);
        }

        boolean res = false;
        int c = 0;
        do {
            if (c > 0) {
                Hub.Log("Trying to load " + _fnames[c] + " after read error");
            }

            // A missing or unreadable file, or an object of another type, leaves res false, so the
            // next name is tried.
            Object o = loadObjectSimply(_fnames[c]);
            if (o != null) {
                if (o instanceof SaveData) {
                    SaveData md = (SaveData) o;
                    res = true;
                    copyMainData(mMainData, md);
                    // Clamping keeps a corrupt value in 0..15: e.g. 20 becomes 15 and -3 becomes
                    // 0.
                    if (mMainData.AudioVolume < 0) {
                        mMainData.AudioVolume = 0;
                    }
                    if (mMainData.AudioVolume > 15) {
                        mMainData.AudioVolume = 15;
                    }
                    Hub.AudioVolume = mMainData.AudioVolume;
                    Hub.Sound.setOverallVolume(Hub.AudioVolume);
                    Hub.Sound.mute(!mMainData.AudioOn);
                }
            }

            if ((res) && (c > 0)) {
                Hub.Log("Load from " + _fnames[c] + " succeed!");
            }
            // next cycle params
            if (!res) {
                c++;
            }
        } while ((!res) && (c <= BACKUPS_NUM + 1));
        if ((c > (BACKUPS_NUM + 1)) && (c <= BACKUPS_NUM + 1)) {
            moveFileBackups(name, c - 1);
        }
        // Hub.ResetTimer is called after loading whether or not a file was found.
        Hub.ResetTimer();

        return res;
    }

    /**
     * Loads slot "<slot>.dat" into mProfileData; with load_game it may also restore level state
     * from "game.dat".
     */
    public boolean loadProfile(int slot, boolean load_game) {
        return loadProfileInternal(slot, load_game, mProfileData);
    }

    /**
     * Reads a slot into the given object without touching mProfileData or level state, e.g. to
     * check names.
     */
    public boolean inspectProfileData(int slot, SaveDataProfile oProfileData) {
        return loadProfileInternal(slot, false, oProfileData);
    }

    /**
     * Tries "<slot>.dat", then its backup; a file that loads but holds an empty name is logged and
     * counts as a failure.
     */
    private boolean loadProfileInternal(int slot, boolean load_game, SaveDataProfile profile) {
        String name = "" + slot;
        for (int i = 0; i < _fnames.length; ++i) {
            _fnames[i] = "";
        }
        _fnames[0] = name + ".dat";
        for (int i = 1; i <= BACKUPS_NUM; ++i) {
            _fnames[i] = name + ".bk" + (i - 1);
        }
        boolean res = false;
        int c = 0;
        do {
            if (c > 0) {
                Hub.Log("Trying to load " + _fnames[c] + " after read error");
            }

            Object od = loadObjectSimply(_fnames[c]);
            if ((od != null) && (od instanceof SaveDataProfile)) {
                SaveDataProfile pd = (SaveDataProfile) od;
                if (pd.name.length() > 0) {
                    // profile is filled only from a valid file, so on false it keeps its previous
                    // contents.
                    copyProfile(profile, pd);
                    res = true;
                    if (load_game) {
                        Object load_data = loadObjectSimply("game.dat");
                        if (load_data != null) {
                            try {
                                // Level state is restored only when the last save kept it
                                // (userExit false) and the saved view names a level other than
                                // "menu"; any exception from that step is swallowed and the load
                                // still succeeds.
                                if ((!getMainData().userExit) && (profile.view.length() > 0) &&
                                        (!profile.view.equals("menu"))) {
                                    Hub.Levels.loadGameData(profile.view,
                                            load_data);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    Hub.Log("ERROR load: Slot " + slot + " has profile with empty name");
                }
            }

            if ((res) && (c > 0)) {
                Hub.Log("Load from " + _fnames[c] + " succeed!");
            }
            // next cycle params
            if (!res) {
                c++;
            }
        } while ((!res) && (c <= BACKUPS_NUM + 1));
        if ((c > (BACKUPS_NUM + 1)) && (c <= BACKUPS_NUM + 1)) {
            moveFileBackups("" + slot, c - 1);
        }

        return res;
    }

    public boolean saveMain() {
        String name = "main";
        // save old data as backups
        prepareFileBackups(name);

        // The current volume and mute state are copied from Hub into mMainData just before
        // writing, so "main.dat" reflects them.
        mMainData.AudioVolume = Hub.AudioVolume;
        mMainData.AudioOn = !Hub.Sound.isMuted();
        return writeObjectSimply(name + ".dat", mMainData);
    }

    /**
     * Returns 0 on success, 1 for a slot outside 0..6 or an empty profile name, 2 when writing
     * "<slot>.dat" fails.
     */
    public int saveProfile(int slot) {
        int result;
        if ((slot < 0) || (slot >= 7)) {
            result = 1;
        } else {
            if (mProfileData.name.length() == 0) {
                result = 1;
            } else {
                String name = "" + slot;
                // The profile remembers the active level only while the player has not exited, so
                // a later load can resume it.
                if (!mMainData.userExit) {
                    mProfileData.view = Hub.Levels.getActiveGameName();
                } else {
                    mProfileData.view = "";
                }
                // save old data as backups
                prepareFileBackups(name);
                if (writeObjectSimply(name + ".dat", mProfileData)) {
                    if (!mMainData.userExit) {
                        // "game.dat" is one file shared by all slots and is written only after the
                        // profile file succeeds; a failure here does not change the result.
                        Object so = Hub.Levels.getSaveGameData(mProfileData.view);
                        if (so != null) {
                            writeObjectSimply("game.dat", so);
                        }
                    }
                    result = 0;
                } else {
                    result = 2;
                }
            }
        }
        return result;
    }

    /**
     * Copies "<name>.dat" into "<name>.bk0" so the next write can overwrite the main file; returns
     * true only if BACKUPS_NUM copies succeeded.
     */
    private boolean prepareFileBackups(String name) {
        FileInputStream fs = null;
        int ret = 0;
        for (int i = 0; i < _fnames.length; ++i) {
            _fnames[i] = "";
        }
        _fnames[0] = name + ".dat";
        for (int i = 1; i <= BACKUPS_NUM; ++i) {
            _fnames[i] = name + ".bk" + (i - 1);
        }
        int c = 0;
        do {
            boolean wok = false;
            boolean ok = false;
            int size = 0;
            try {
                fs = Hub.MainContext.openFileInput(_fnames[c]);
                size = fs.available();
                ok = true;
            } catch (Exception e) {
            }
            if (ok) {
                // The whole file is read into memory using the size from available().
                byte[] data = new byte[size];
                boolean rok = false;
                try {
                    fs.read(data);
                    fs.close();
                    rok = true;
                } catch (Exception e2) {
                }
                if (rok) {
                    wok = writeDataSimply(_fnames[c + 1], data);
                }
            }
            // next iteration
            if (wok) {
                ret++;
            }
            // Counting down from 0, the loop body runs once.
            c--;
        } while (c >= 0);
        return (ret == BACKUPS_NUM);
    }

    private void moveFileBackups(String name, int no) {
        // Returns at once when no equals BACKUPS_NUM; otherwise it copies "<name>" files from
        // index no onward into the following names.
        if (no == BACKUPS_NUM) {
            return;
        }
        FileInputStream fs = null;
        int ret = 0;
        for (int i = 0; i < _fnames.length; ++i) {
            _fnames[i] = "";
        }
        _fnames[0] = name + ".dat";
        for (int i = 1; i <= BACKUPS_NUM; ++i) {
            _fnames[i] = name + ".bk" + (i - 1);
        }
        int c = no;
        int c1 = 1;
        do {
            boolean wok = false;
            boolean ok = false;
            int size = 0;
            try {
                fs = Hub.MainContext.openFileInput(_fnames[c]); // open the previous backup
                size = fs.available();
                ok = true;
            } catch (Exception e) {
            }
            if (ok) {
                byte[] data = new byte[size];
                boolean rok = false;
                try {
                    fs.read(data); // read the data into memory
                    fs.close();
                    rok = true;
                } catch (Exception e2) {
                }
                if (rok) {
                    wok = writeDataSimply(_fnames[c1], data); // write into the current backup
                }
            }
            if (wok) {
                ret++;
            }
            c++;
            c1++;
        } while (c <= BACKUPS_NUM);
    }

    /**
     * Deselects the slot if it is current, removes its file and backups, then saves main data so
     * the deselection persists.
     */
    public void deleteProfile(int n) {
        if (getMainData().currentSlot == n) {
            getMainData().currentSlot = -1;
        }
        try {
            Hub.MainContext.deleteFile(n + ".dat");
        } catch (Exception q) {
        }
        for (int i = 1; i <= BACKUPS_NUM; ++i) {
            try {
                Hub.MainContext.deleteFile(n + ".bk" + (i - 1));
            } catch (Exception q) {
            }
        }
        saveMain();
    }

    /**
     * Returns false for an empty name or when "<n>.dat" already exists, so an existing profile is
     * never overwritten here.
     */
    public boolean createProfile(int n, String name) {
        if (name.length() > 0) {
            // check for profile file to exist
            String[] files = Hub.MainContext.fileList();
            boolean exist = false;
            String nm = n + ".dat";
            for (int i = 0; i < files.length; ++i) {
                if (files[i].equals(nm)) {
                    exist = true;
                }
            }
            if (exist) {
                return false;
            } else {
                createProfileFile(n, name);
                // Main data is saved after the new file is written.
                saveMain();
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a fresh profile straight to "<slot>.dat" with no backup, using the same 0/1/2 result
     * codes as saveProfile.
     */
    public int createProfileFile(int slot, String name) {
        int result;
        if ((slot < 0) || (slot >= 7)) {
            result = 1;
        } else if (name.length() == 0) {
            result = 1;
        } else {
            SaveDataProfile profileData = new SaveDataProfile();
            // New profiles start at the "help" view.
            profileData.view = "help";
            profileData.name = name;
            // Seconds since the Unix epoch, truncated to int.
            profileData.timestamp = (int)(System.currentTimeMillis() / 1000L);
            for (int j = 0; j < Hub.Imei.length(); ++j) {
                // Each character of Hub.Imei fills one byte of imei in order.
                profileData.imei[j] = Utils.charToFourBites(Hub.Imei.charAt(j));
            }
            if (writeObjectSimply(slot + ".dat", profileData)) {
                result = 0;
            } else {
                result = 2;
            }
        }
        return result;
    }

    public void saveAll() {
        // Nothing is saved while Hub.Levels is null or the "loading" level is active.
        if ((Hub.Levels != null) && (!Hub.Levels.getActiveGameName().equals("loading"))) {
            saveMain();
            // The profile is saved only when a slot in 0..6 is selected.
            if ((mMainData.currentSlot >= 0) && (mMainData.currentSlot < 7)) {
                saveProfile(mMainData.currentSlot);
            }
            Hub.ResetTimer();
        }
    }

    public SaveData getMainData() {
        return mMainData;
    }

    public SaveDataProfile getProfileData() {
        return mProfileData;
    }

    /**
     * A slot exists exactly when "<slot>.dat" is in the app's file list, whether or not its
     * content loads.
     */
    public boolean isProfileExist(int slot) {
        boolean res = false;
        for (int i = 0; i < Hub.MainContext.fileList().length; ++i) {
            if (Hub.MainContext.fileList()[i].equals(slot + ".dat")) {
                res = true;
                break;
            }
        }
        return res;
    }
}
