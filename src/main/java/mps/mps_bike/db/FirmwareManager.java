/*
 * Stores online firmware package records and compares a firmware version string with them.
 * checkVersion must run first: it validates the string and looks up the stored package whose type
 * is a character near its end. It then remembers the version, the result and, when a newer package
 * exists, its link. isNewerVersion later compares another candidate with that remembered version,
 * and reset clears all three values. Strings are compared only at equal length, and the first
 * differing character decides.
 */
package mps.mps_bike.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FirmwareManager {

    private static FirmwareManager instance;

    private FirmwareDbHelper dbHelper;

    private FirmwareManager(Context context)
    {
        dbHelper = FirmwareDbHelper.getInstance(context);
    }

    /**
     * A synchronized lazy singleton; only the application context is handed on to the helper.
     */
    public synchronized static FirmwareManager getInstance(Context context) {
        if (instance == null) {
            instance = new FirmwareManager(context.getApplicationContext());
        }
        return instance;
    }

    public void reset()
    {
        currentVersion = null;
        newerAvailable = false;
        latestLink = null;
    }

    private String currentVersion = null;
    private boolean newerAvailable = false;
    private String latestLink = null;


    public String getLatestLink() {
        return latestLink;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public boolean isNewerAvailable() {
        return newerAvailable;
    }

    /**
     * Relies on a version already stored by checkVersion. It returns false and leaves
     * newerAvailable unchanged when the candidate is null or has 9 characters or fewer, when the
     * lengths differ, or when the type character (second from last) differs. Otherwise
     * newerAvailable becomes whether the first differing character is higher in the candidate, and
     * false for an identical string. The dot positions are not checked here.
     */
    public synchronized boolean isNewerVersion(String candidate) {
        boolean ret = false;
        if (candidate == null || candidate.length() <= 9)
        {
            return ret;
        }
        if (currentVersion != null && candidate.length() == currentVersion.length()) {
            char[] currentVersionChar = currentVersion.toCharArray();
            char[] candidateChar = candidate.toCharArray();

            if (currentVersionChar[currentVersionChar.length-2]
                    == candidateChar[candidateChar.length-2]) {
                newerAvailable = false;
                for (int i = 0; i < currentVersionChar.length; i++) {
                    if (candidateChar[i] != currentVersionChar[i]) {
                        newerAvailable = candidateChar[i] > currentVersionChar[i];
                        break;
                    }
                }
                ret = newerAvailable;
            }
        }
        return ret;
    }

    /**
     * Check version against online package version
     */
    public synchronized boolean checkVersion(String currentVersion) {
        boolean ret = false;
        if (currentVersion == null || currentVersion.length() <= 9)
        {
            return ret;
        }
        // A valid string has at least 10 characters, with dots 8 and 3 places from the end. In a
        // 10-character string, indexes 2 and 7 must be dots, and index 8 is the type key passed to
        // findFirmware.
        char[] currentVersionChar = currentVersion.toCharArray();
        if (currentVersionChar[currentVersionChar.length-8] != '.'
                || currentVersionChar[currentVersionChar.length-3] != '.')
        {
            return ret;
        }
        FirmwareInfo fw = findFirmware(currentVersionChar[currentVersionChar.length-2] +"");
        // The version is stored before the lookup result is checked, so a later isNewerVersion
        // works even when no package of this type is stored.
        newerAvailable = false;
        this.currentVersion = currentVersion;
        // A stored version of a different length counts as not newer. Otherwise the first
        // differing character decides: stored ...07 against current ...05 differs at '7' versus
        // '5', so a newer package exists and its link is kept. latestLink is otherwise left as it
        // was until reset.
        if (fw != null && fw.getVersion().length() == currentVersionChar.length) {
            char[] fwVersionChar = fw.getVersion().toCharArray();
            for (int i = 0; i < fwVersionChar.length; i++) {
                if (fwVersionChar[i] != currentVersionChar[i]) {
                    newerAvailable = fwVersionChar[i] > currentVersionChar[i];
                    if (newerAvailable) {
                        latestLink = fw.getLink();
                    }
                    break;
                }
            }
            ret = newerAvailable;
        }
        return ret;
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the row, e.g. a null argument for a NOT NULL
     * column.
     */
    public long insertFirmware(String type, String version, String link) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FirmwareDbHelper.FW_TYPE, type);
        values.put(FirmwareDbHelper.FW_VERSION, version);
        values.put(FirmwareDbHelper.FW_LINK, link);

        return db.insert(FirmwareDbHelper.TABLE_FW_ONLINE, null, values);
    }

    /**
     * Returns the first row the query yields for that type, with no ORDER BY, or null when none
     * matches. The cursor is closed before returning.
     */
    public FirmwareInfo findFirmware(String firmwareType) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(FirmwareDbHelper.TABLE_FW_ONLINE, null,
                FirmwareDbHelper.FW_TYPE + "=?",
                new String[]{firmwareType},
                null,
                null,
                null,
                null);
        FirmwareInfo fwInfo = null;
        if (c != null) {
            if (c.moveToFirst())
            {
                fwInfo = new FirmwareInfo();
                // Indexes 1 to 3 are type, version and link in FirmwareDbHelper's column order,
                // since the query asked for every column.
                fwInfo.setType(c.getString(1)).setVersion(c.getString(2)).setLink(c.getString(3));
            }
            c.close();
        }
        return fwInfo;
    }

    /**
     * Changes version and link on every row of that type. It returns true only if a row was
     * updated, so false means no package of that type is stored.
     */
    public boolean updateFirmware(String firmwareType, String version, String link) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FirmwareDbHelper.FW_VERSION, version);
        values.put(FirmwareDbHelper.FW_LINK, link);

        return db.update(FirmwareDbHelper.TABLE_FW_ONLINE, values, FirmwareDbHelper.FW_TYPE + "=?",
                new String[] {firmwareType}) > 0;
    }

    /**
     * An inner class, so each instance is tied to a manager; the setters return this so
     * findFirmware can chain them.
     */
    public final class FirmwareInfo {
        private String version;
        private String link;

        public String getLink() {
            return link;
        }

        public String getVersion() {
            return version;
        }

        // the type is not kept
        public FirmwareInfo setType(String type) {
            return this;
        }

        public FirmwareInfo setVersion(String version) {
            this.version = version;
            return this;
        }

        public FirmwareInfo setLink(String link) {
            this.link = link;
            return this;
        }
    }
}
