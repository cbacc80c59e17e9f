/*
 * Static helpers for a Bluetooth device app: they check and normalize MAC addresses, report
 * Bluetooth, BLE and location state, set up notification channels, play alert audio, copy bundled
 * sounds into an alarms folder, and derive a 16-character hex device id. State is kept in static
 * fields. playAudio shares one MediaPlayer and defers to the alarm Ringtone, and releaseResources
 * tears both down. checkRoot runs its check only once, on the first getRegistrationId call.
 * locationDialogShown makes isLocationEnabled switch from a dialog to a toast after the first
 * prompt. getAlarmUri finds the files that saveRawResourceAsAlarm writes, because both build the
 * same base-dir path.
 */
package app.bluetooth;

import app.device.config.AppLog;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaDrm;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import com.scottyab.rootbeer.RootBeer;

/**
 * Declared abstract with only static members, so it is used through the class and never
 * instantiated.
 */
public abstract class BluetoothUtils
{


    /**
     * One player is shared by every playAudio call; it is created lazily on a worker thread and
     * set back to null by releaseResources.
     */
    static MediaPlayer mediaPlayer;

    /**
     * playAudio stops this ringtone only for high-priority requests and otherwise skips playback
     * while it is playing; releaseResources stops and clears it.
     */
    static Ringtone alarmRingtone;
    /**
     * Holds the File for the last non-null name passed to makeDirectory.
     */
    static File dir;
    /**
     * Guards checkRoot so the root check and its warning happen at most once while the class is
     * loaded.
     */
    private static boolean rootChecked;

    // are we under rooted device?
    private static boolean rooted;

    /**
     * Result of the last mkdirs call; it keeps its old value when the directory already existed.
     */
    static boolean sdmPlayingDir;
    /**
     * Once true, later location prompts show a toast instead of a new dialog.
     */
    public static boolean locationDialogShown;
    // set when the SDM has asked the user to turn Bluetooth on; cleared when it starts
    public static boolean bluetoothRequested;

    private static int[] keyPartA = {0, 0, 0, 0};
    private static int[] keyPartB = {0, 0, 0, 0};
    /**
     * Lowercase digits indexed by nibble value 0–15, so toHex output is lowercase.
     */
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();
    /**
     * Each octet accepts 0–255, with up to one leading zero, e.g. "010" matches.
     */
    private static final Pattern ipv4Pattern = Pattern
        .compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    /**
     * Six two-digit hex groups separated by ':' or '-'; the separators may be mixed, e.g.
     * "AA-BB:CC:DD:EE:FF", and either letter case is accepted.
     */
    private static final Pattern macPattern = Pattern
        .compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");

    /**
     * Check MAC address
     *
     * @param macAddress
     * @return
     */
    public static boolean isValidMacAddress(String macAddress)
    {
        // matches() requires the whole string to fit the pattern; a null argument makes the
        // matcher throw a NullPointerException.
        return macPattern.matcher(macAddress).matches();
    }

    /**
     * convert byte array to hex string
     *
     * @param bytes
     * @return
     */
    public static String toHex(byte[] bytes)
    {
        // Two characters per byte; an empty array yields an empty string.
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            int b = bytes[i];
            // The byte sign-extends to int, so it is masked before the shift: byte -1 becomes
            // 0xFF, and 0xFF >>> 4 gives 15, which is 'f'. Byte 0xA5 gives "a5".
            chars[i * 2] = hexDigits[(b & 0xFF) >>> 4];
            chars[i * 2 + 1] = hexDigits[b & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Check if location service is enabled
     *
     * @param context
     * @param bShowDialog
     * @return
     */
    public static boolean isLocationEnabled(Context context, boolean bShowDialog)
    {
        // If the service lookup gives null, the NullPointerException is thrown inside the try
        // blocks below, so both providers count as off.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try
        {
            // Any exception from the provider query leaves that provider counted as disabled.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ex)
        {
        }

        try
        {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception ex)
        {
        }

        if (!gps_enabled && !network_enabled)
        {
            // The prompt is shown only on API 29 and 30; on other versions the method just reports
            // the state.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || Build.VERSION.SDK_INT == Build.VERSION_CODES.R)
            {
                if (bShowDialog)
                {
                    // notify user
                    try
                    {
                        // The first prompt is a dialog; each later prompt is a toast, so the user
                        // is not shown stacked dialogs.
                        if (!locationDialogShown)
                        {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                            dialog.setMessage("Location service must be enabled to discover Bluetooth devices.");
                            dialog.setPositiveButton("Open Settings", (paramDialogInterface, paramInt) -> {
                                // The positive button opens the system location-source settings
                                // screen through the supplied context.
                                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            });
                            dialog.setNegativeButton("Cancel", null);
                            dialog.show();
                            // The flag is set only after show() returns, so if showing throws, the
                            // next call tries the dialog again.
                            locationDialogShown = true;
                        }
                        else
                        {
                            // Posted to the main looper so the toast can be requested from any
                            // calling thread.
                            new Handler(Looper.getMainLooper()).post(() -> { showLocationMessage(context); });
                        }
                    }
                    catch (Exception e)
                    {
                        // A failure while building or showing the prompt is only logged; the
                        // provider result is still returned.
                        if (AppLog.LOG != null)
                        {
                            AppLog.LOG.logf("UtilsSDM.checkisLocationEnabled.Exception: %s\n", e.getMessage());
                        }
                    }
                }
            }
        }

        // The result is true when either the GPS or the network provider is on. The prompt above
        // fires only when both are off.
        gps_enabled = gps_enabled || network_enabled;

        if (AppLog.LOG != null)
        { AppLog.LOG.logf("UtilsSDM.checkisLocationEnabled[bShowDialog: %B]: %B\n", bShowDialog, gps_enabled); }

        return gps_enabled;
    }

    /**
     * Create directory
     *
     * @param dirName
     * @return
     */
    public static boolean makeDirectory(String dirName)
    {
        // A null name leaves dir unchanged and returns the previous sdmPlayingDir value.
        if (dirName != null)
        {
            Log.d("SerialDeviceManager", "mkdir:" + dirName);
            dir = new File(dirName);

            if (!dir.exists())
            {
                // mkdirs also creates missing parent directories; its result is what the method
                // reports.
                sdmPlayingDir = dir.mkdirs();
                Log.d("SerialDeviceManager", "mkdir result:" + sdmPlayingDir);
            }
            else
            {
                Log.d("SerialDeviceManager", "dir is already exists");
            }
        }

        // For a directory that already exists, the stale flag is returned: on the first call it is
        // false even though the directory is present.
        return sdmPlayingDir;
    }

    /**
     * Creates the notification channel group and removes the old notification channel.
     *
     * @param context
     */
    public static void setupNotifications(Context context)
    {
        // Notification channels and groups exist only from API 26, so older versions do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager _mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // This group id is the one createNotificationChannel2 assigns to every channel it
            // creates.
            _mNotifyMgr.createNotificationChannelGroup(new NotificationChannelGroup("SDM_Group", "SDM Group"));
            // Removes the single channel with this id; the three channels
            // createNotificationChannel2 creates use other ids.
            _mNotifyMgr.deleteNotificationChannel("SDM_Channel");
        }
    }

    /**
     * Creates notification channels
     *
     * @param context
     */
    public static NotificationChannel createNotificationChannel2(Context context,
            String channelId, Uri customSoung, boolean bVibration)
    {
        // A null context returns null before any channel work.
        if (context == null)
        { return null; }
        NotificationChannel mChannel = null;
        NotificationManager mNotifyMgr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Only three channel ids are recognized, each with a fixed display name and high
            // importance.
            if (channelId.equals("SDM_Channel_out_of_range"))
            {
                mChannel = new NotificationChannel("SDM_Channel_out_of_range", "Device out of range",
                                            NotificationManager.IMPORTANCE_HIGH);
            }
            else if (channelId.equals("SDM_Channel_low_battery"))
            {
                mChannel = new NotificationChannel("SDM_Channel_low_battery", "Low battery",
                                            NotificationManager.IMPORTANCE_HIGH);
            }
            else if (channelId.equals("SDM_Channel_messages"))
            {
                mChannel = new NotificationChannel("SDM_Channel_messages", "Messages",
                                            NotificationManager.IMPORTANCE_HIGH);
            }

            // Any other id returns null and registers nothing.
            if (mChannel == null)
            { return null; }

            mChannel.setGroup("SDM_Group");

            if (bVibration)
            {
                mChannel.enableVibration(true);
                // Android reads the pattern as alternating off/on times in milliseconds: no delay,
                // 300 ms vibration, no pause, then 600 ms vibration.
                mChannel.setVibrationPattern(new long[]
                { 0, 300, 0, 600 });
            }

            // A null sound Uri gives a silent channel; the attributes mark the sound as a
            // notification event on the notification stream.
            mChannel.setSound(customSoung, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
            if (AppLog.LOG != null)
            { AppLog.LOG.logf("UtilsSDM.createSdmNotificationChannel: %s\n", customSoung); }

            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Android keeps the sound, vibration and lights of a channel that already exists, so
            // changing them later needs a new channel id.
            mNotifyMgr.createNotificationChannel(mChannel);
        }
        // Returns null below API 26, as well as for an unknown id.
        return mChannel;
    }

    /**
     * detect and store device id
     *
     * @param context
     */
    public static String getRegistrationId(Context context)
    {
        if (AppLog.LOG != null)
        { AppLog.LOG.log("detectDeviceID.start\n"); }

        // The root check runs here before the id is derived, so the warning appears on the first
        // registration lookup.
        checkRoot(context);

        String id = "";
        // getMediaDrmId returns null on any failure; that case leaves id as "".
        String res = getMediaDrmId();

        if (res != null)
        { id = res; }

        if (AppLog.LOG != null)
        { AppLog.LOG.logf("detectDeviceID: %s\n", id); }

        // getMediaDrmId yields exactly 16 characters when it succeeds, so this check rejects only
        // the empty failure case by returning "".
        if (id.length() == 16)
        {
            if (AppLog.LOG != null)
            { AppLog.LOG.logf("device id: %s\n", id); }
        }
        else
        {
            return "";
        }

        return id;
    }

    /**
     * Play audio uri by mediaplayer
     *
     * @param context
     * @param dataSource
     * @param bHighPriority
     */
    public static void playAudio(final Context context, final String dataSource, boolean bHighPriority)
    {
        // An empty source returns at once; a null source would throw here.
        if (dataSource.length() == 0)
        { return; }

        final Uri uri = Uri.parse(dataSource);
        if (uri != null)
        {
            if (AppLog.LOG != null)
            { AppLog.LOG.logf("try to play [HighPriority=%B]: %s\n", bHighPriority, dataSource); }
        }
        else
        {
            if (AppLog.LOG != null)
            { AppLog.LOG.log("Can't play audio uri is null \n"); }
            return;
        }

        // A ringtone that is playing blocks normal requests; a high-priority request stops the
        // ringtone and plays instead.
        if (alarmRingtone != null && alarmRingtone.isPlaying())
        {
            if (!bHighPriority)
            {
                if (AppLog.LOG != null)
                { AppLog.LOG.log("try to play skipped\n"); }
                return;
            }
            else
            {
                alarmRingtone.stop();
            }
        }

        // Preparing the source runs on a new thread so the caller's thread is not held up.
        new Thread()
        {
            @Override
            public void run()
            {
                // The first call creates the player at full volume without looping.
                if (mediaPlayer == null)
                {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setVolume(1, 1);
                    mediaPlayer.setLooping(false);
                }
                else if (mediaPlayer.isPlaying())
                {
                    // stop if playing another one
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }

                try
                {
                    // setDataSource is valid only in the idle state, which a new player or a reset
                    // one is in.
                    mediaPlayer.setDataSource(context, uri);
                    mediaPlayer.prepare();
                }
                catch (Exception e)
                {
                    if (AppLog.LOG != null)
                    { AppLog.LOG.logf("setDataSource: Exception: %s\n", e.getMessage()); }
                    // reset() returns the player to idle so the next call can set a source.
                    mediaPlayer.reset();
                    return;
                }

                mediaPlayer.setOnPreparedListener(p -> mediaPlayer.start());

                // Resetting on completion returns the player to idle so the next playAudio call
                // can set a new source.
                mediaPlayer.setOnCompletionListener(p -> mediaPlayer.reset());
            }

        }.start();
    }

    /**
     * Stops and releases the media player and stops the alarm ringtone
     */
    public static void releaseResources()
    {
        // stop() throws IllegalStateException when the player was never prepared; that is ignored
        // so release() still runs.
        if (mediaPlayer != null)
        {
            try
            {
                mediaPlayer.stop();
            }
            catch (IllegalStateException e)
            {
                // not prepared or already stopped
            }
            mediaPlayer.release();
            // Cleared so the next playAudio call creates a fresh player.
            mediaPlayer = null;
        }

        if (alarmRingtone != null)
        {
            alarmRingtone.stop();
            alarmRingtone = null;
        }
    }

    /**
     * get Bluetooth adapter object
     *
     * @param context
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context)
    {
        // The adapter comes from BluetoothManager when a context is given, and falls back to the
        // default adapter otherwise; it can still be null on hardware without Bluetooth.
        BluetoothAdapter adapter = null;
        if (context != null)
        {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null)
            {
                adapter = bluetoothManager.getAdapter();
            }
        }

        if (adapter == null)
        {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }

        return adapter;
    }

    /**
     * get Bluetooth state
     *
     * @param context
     */
    public static int getBluetoothState(Context context)
    {
        // Returns -1 when there is no adapter, 1 when it is enabled, and 0 otherwise.
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null)
        { return -1; }

        return adapter.isEnabled() ? 1 : 0;
    }

    /**
     * create id with MediaDrm
     * 1. get device unique id
     * 2. fold it into 8 bytes by adding every 8th byte counted from the end
     * 3. take the first 16 hex chars
     *
     * @return
     */
    public static String getMediaDrmId()
    {
        String ret = null;

        // A fixed scheme UUID; if the device does not support that scheme the MediaDrm constructor
        // throws, and the method returns null.
        UUID uuid = new UUID(-1301668207276963122L, -6645017420763422227L);
        try
        {
            MediaDrm mediaDrm = new MediaDrm(uuid);

            byte[] id = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            if (id != null && id.length >= 8)
            {
                // len counts whole 8-byte blocks; when the id length is not a multiple of 8, the
                // leftover bytes at the front are not used.
                int len = id.length / 8;
                byte byproduct[] = new byte[8];

                // Result byte i starts at the i-th byte from the end and adds the byte 8, 16, …
                // positions further back. For a 32-byte id, byproduct[0] =
                // id[31]+id[23]+id[15]+id[7]. Byte addition wraps modulo 256, e.g. 0xF0+0x20 gives
                // 0x10.
                for (int i = 0; i < 8; ++i)
                {
                    int byte_pos = id.length - i - 1;
                    byproduct[i] = id[byte_pos];

                    // add bytes
                    for (int k = 1; k < len; ++k)
                    { byproduct[i] += id[byte_pos - k * 8]; }
                }

                String mediaDrmForLog = toHex(id);
                String mediaDrmPrepared = toHex(byproduct);
                if (AppLog.LOG != null)
                { AppLog.LOG.logf("MediaDrm: %s\n", mediaDrmForLog); }
                if (AppLog.LOG != null)
                { AppLog.LOG.logf("MediaDrmPrepared: %s\n", mediaDrmPrepared); }

                // Eight bytes give exactly 16 hex characters, so the substring is the whole
                // prepared string.
                ret = mediaDrmPrepared.substring(0, 16);
            }
        }
        catch (Exception e)
        {
        }

        return ret;
    }

    /**
     * detect device type
     *
     * @param btd
     * @return 2 for LE and dual mode devices, 1 otherwise
     */
    public static int getDeviceType(BluetoothDevice btd)
    {
        int ret;

        // LE-only and dual-mode devices map to 2; classic and unknown types map to 1.
        int type = btd.getType();
        switch (type)
        {
            case BluetoothDevice.DEVICE_TYPE_LE:
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                ret = 2;
                break;

            default:
                ret = 1;
                break;
        }

        return ret;
    }

    /**
     * check hardware ble feature
     *
     * @param context
     * @return
     */
    public static boolean hasBleFeature(Context context)
    {
        boolean ret = false;
        PackageManager pm = null;

        if (context != null)
        {
            // A null context leaves pm null, so the method returns false.
            pm = context.getPackageManager();
        }

        if (pm != null)
        {
            try
            { ret = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE); }
            catch (Exception e)
            {
            }
        }

        return ret;
    }

    /**
     * is our model not in the black list
     *
     * @return
     */
    public static boolean isModelAllowed()
    {
        // Model names are compared exactly and case-sensitively against four fixed strings.
        if (Build.MODEL.contentEquals("A28"))
        { return false; }

        if (Build.MODEL.contentEquals("T100"))
        { return false; }

        if (Build.MODEL.contentEquals("ME172V"))
        { return false; }

        if (Build.MODEL.contentEquals("H-27"))
        { return false; }

        return true;
    }

    /**
     * Checks permission
     *
     * @param perm
     * @return
     */
    public static boolean hasPermission(Context context, String perm)
    {
        // Returns true only when the permission is currently granted to this app's context.
        boolean bRet = (androidx.core.content.ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);

        if (AppLog.LOG != null)
        { AppLog.LOG.logf("***** UtilsSDM.isHasPermission:[result:%B]:%s\n", bRet, perm); }
        return bRet;
    }

    /**
     * Is another app enabled ?
     *
     * @param name
     * @param pm
     * @return
     */
    public static boolean isPackageInstalled(String name, PackageManager pm)
    {
        boolean ret = false;
        try
        {
            // Returns false both for a package that is not installed and for one that is installed
            // but disabled.
            ApplicationInfo info = pm.getApplicationInfo(name, 0);
            ret = info.enabled;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return ret;
    }

    private static void showLocationMessage(Context context)
    {
        // Used by isLocationEnabled for prompts after the first dialog.
        ToastUtil.show(context,
            "Location service must be enabled to discover Bluetooth devices.\nGo to Settings > Permission manager > Location.", Toast.LENGTH_LONG);
    }

    /**
     * Shows a warning that the device seems rooted
     *
     * @param context
     */
    private static void showRootWarning(Context context)
    {
        ToastUtil.show(context, "Seems the device ROOTED!", Toast.LENGTH_LONG);
    }

    /**
     * Gets uri for alarms
     *
     * @param context
     * @param type
     * @return
     */
    public static android.net.Uri getAlarmUri(Context context, String type)
    {
        Uri alert;
        String dir = FileUtils.getBaseDir(context) + "/media/alarms/";
        String fileName = type + ".mp3";
        File alarmFile = new File(dir, fileName);

        if (alarmFile.exists())
        { alert = Uri.parse("content://" + dir + fileName); }
        else
        { alert = null; }

        return alert;
    }

    /**
     * validate string MAC
     *
     * @param address
     * @return
     */
    public static String normalizeAddress(String address)
    {
        // Returns "" for any input that does not become a valid address.
        String macAddress = "", newMac = "";

        // Null is treated as empty, which later fails validation.
        if (address == null)
        { address = newMac; }

        if (AppLog.LOG != null)
        { AppLog.LOG.logf("prepareValidateBluetoothMac[in]: %s\n", address); }

        // Each uppercase letter O becomes the digit zero before formatting, e.g. "AABBCCDDEEFO"
        // ends in "F0".
        newMac = address.replace("O", "0");

        // A compact 12-character form gets colons: the loop emits five pairs with ':' and the last
        // pair is appended, so "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
        if (newMac.length() == 12)
        {
            String formatted = "";
            for (int i = 0; i < 10; i += 2)
            {
                formatted += newMac.substring(i, i + 2) + ":";
            }

            newMac = formatted + newMac.substring(10, 12);
        }
        else if (newMac.length() != 17)
        {
            if (AppLog.LOG != null)
            { AppLog.LOG.log("prepareValidateBluetoothMac: is not MAC address. Please use code like 'AABBCCDDEEFF' or 'AA:BB:CC:DD:EE:FF'"); }
            // Any length other than 12 or 17 becomes "", which the pattern check below rejects.
            newMac = "";
        }

        // BT validation
        if (!BluetoothUtils.isValidMacAddress(newMac))
        {
            if (AppLog.LOG != null)
            { AppLog.LOG.logf("prepareValidateBluetoothMac: Address %s is not a valid Bluetooth address", newMac); }
        }
        else
        {
            // Valid input keeps its letter case and separators; nothing is converted to uppercase.
            macAddress = newMac;
        }

        if (AppLog.LOG != null)
        { AppLog.LOG.logf("prepareValidateBluetoothMac[out]: %s\n", macAddress); }

        return macAddress;
    }

    /**
     * Clears UncaughtExceptionHandler
     */
    public static void clearUncaughtExceptionHandler()
    {
        // Removes the process-wide default handler for uncaught exceptions on all threads.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Checks root once and warns the user if the device seems rooted
     *
     * @param context
     */
    private static void checkRoot(Context context)
    {
        // rootChecked is set even when the device is not rooted, so RootBeer runs only on the
        // first call.
        if (!rootChecked)
        {
            rooted = new RootBeer(context).isRooted();

            if (AppLog.LOG != null)
            { AppLog.LOG.logf("\n****** ROOT: %B ******\n\n", rooted); }

            // notify user
            if (rooted && context != null)
            {
                // The toast is posted to the main looper so the warning works from whatever thread
                // getRegistrationId runs on.
                new Handler(Looper.getMainLooper()).post(() -> { showRootWarning(context); });
            }

            rootChecked = true;
        }
    }

    /**
     * Saves raw resource into file
     *
     * @param context
     * @param srcId
     * @param fileNameBase
     * @return
     */
    public static android.net.Uri saveRawResourceAsAlarm(Context context, int srcId, String fileNameBase)
    {
        byte[] buffer = null;
        InputStream inputStream = context.getResources().openRawResource(srcId);

        try
        {
            // The buffer is sized by available() and filled with a single read.
            int size = inputStream.available();
            buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
        }
        catch (IOException e)
        {
            return null;
        }

        String dir = FileUtils.getBaseDir(context) + "/media/alarms/";
        String fileName = fileNameBase + ".mp3";
        String filePath = dir + fileName;

        File alarmsFile = new File(dir);
        // Creates the alarms folder, with any missing parents, under the app base directory.
        if (!alarmsFile.exists())
        { alarmsFile.mkdirs(); }

        android.net.Uri alert = null;
        File mySoundFile = new File(filePath);
        // An existing file is not overwritten; its Uri is returned as is, so changing the resource
        // does not replace a saved copy.
        if (!mySoundFile.exists())
        {
            mySoundFile = new File(filePath);
            try (FileOutputStream fos = new FileOutputStream(filePath))
            {
                fos.write(buffer);
                fos.flush();
                fos.close();
                if (AppLog.LOG != null)
                { AppLog.LOG.logf("UtilsSDM.saveas: %s\n", filePath); }
            }
            catch (IOException e)
            {
                // A failed write returns null and skips the media scan and MediaStore insert.
                return alert;
            }

            alert = android.net.Uri.parse("content://" + dir + fileName);
            // Asks the media scanner to index the new file.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, alert));

            mySoundFile = new File(dir, fileName);
            String mediaPath = mySoundFile.getAbsolutePath();

            ContentValues values = new ContentValues();
            // The MediaStore row marks the sound as usable for ringtones, notifications, alarms
            // and music.
            values.put(MediaStore.MediaColumns.DATA, mediaPath);
            values.put(MediaStore.MediaColumns.TITLE, fileNameBase);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.MediaColumns.ARTIST, "unknown");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);

            try
            { context.getContentResolver().insert(Objects.requireNonNull(MediaStore.Audio.Media.getContentUriForPath(mySoundFile.getAbsolutePath())), values); }
            catch (IllegalArgumentException e)
            {
                // An insert rejected with IllegalArgumentException is only logged; the Uri is
                // still returned.
                if (AppLog.LOG != null)
                { AppLog.LOG.logf("UtilsSDM.saveas.IllegalArgumentException: %s\n", e.getMessage()); }
            }
        }
        else
        {
            // Same Uri form as a freshly written file and as getAlarmUri.
            alert = android.net.Uri.parse("content://" + dir + fileName);
        }

        return alert;
    }
}
