/*
 * Static helpers shared across the app: a storage check, little-endian decoding and CRC checks for
 * packets that start with the AMPS header, hex and ASCII conversion, shared-preference access,
 * notifications and repeating alarms. The methods are independent, except that getPairedMac reads
 * the keys savePairedDevice writes, and verifyCrc runs the same CRC as crc16 over a packet's body.
 * The only mutable state is the cached free-space figure used by hasEnoughStorage.
 */
package mps.mps_bike.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.StatFs;

import androidx.core.app.NotificationCompat;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import mps.mps_bike.R;
import mps.mps_bike.main.MainActivity;

public class BikeUtils {
    /**
     * Free space in whole megabytes from the last StatFs query; 0 means not yet measured, so the
     * next call measures again.
     */
    private static int freeSpaceMb = 0;
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    // callback for aws iot connection state changes; no state is acted upon
    public static AWSIotMqttClientStatusCallback connectionCallback = new AWSIotMqttClientStatusCallback() {
        @Override
        public void onStatusChanged(final AWSIotMqttClientStatus status,
                                    final Throwable throwable) {
            Thread.currentThread().getId();
            if (status == AWSIotMqttClientStatus.Connecting) {
            } else if (status == AWSIotMqttClientStatus.Connected) {
            } else if (status == AWSIotMqttClientStatus.Reconnecting) {
            } else if (status == AWSIotMqttClientStatus.ConnectionLost) {
            }
        }
    };

	/**
	 * Queries StatFs only when refresh is set or nothing is cached, and the cache is shared by all
	 * paths, so a figure taken for one path is reused for another until refresh is passed.
	 * Example: 4096-byte blocks with 10,000 available give 40,960,000 bytes, shifted right by 20
	 * to 39 MB, so the result is true.
	 */
	public static boolean hasEnoughStorage(String storagePath, boolean refresh) {
		if(refresh || freeSpaceMb == 0) {
			StatFs stat = new StatFs(storagePath);
			long availableSize = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
			freeSpaceMb = (int) (availableSize >> 20);
		}
		
		return freeSpaceMb > 30;	// 30MB
	}

	// two bytes to 16 bit
	public static short readShortLE(byte[] buffer, int pos) {
		// buffer[pos] is the low byte: 0x34 then 0x12 decode to 0x1234 (4660); pos+1 must lie
		// inside the buffer.
		byte[] array = new byte[2];

		array[0] = buffer[pos];
		array[1] = buffer[pos+1];
		return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}

	// four bytes to 32 bit
	public static int readIntLE(byte[] buffer, int pos) {
		byte[] array = new byte[4];
		
		// buffer[pos] is the lowest byte, so 0x01 0x00 0x00 0x00 reads as 1; four bytes from pos
		// must exist.
		array[0] = buffer[pos];
		array[1] = buffer[pos+1];
		array[2] = buffer[pos+2];
		array[3] = buffer[pos+3];
		
		return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	public static String toHexString(byte[] bytes) {
		char[] chars = new char[bytes.length*2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking with 0xFF turns a negative byte into 0..255, so -1 becomes "ff"; the high
	        // nibble comes first, and an empty array gives an empty string.
	        int value = bytes[j] & 0xFF;
	        chars[j*2] = HEX_DIGITS[value >>> 4];
	        chars[j*2 + 1] = HEX_DIGITS[value & 0x0F];
	    }
	    return new String(chars);
	}

	public static String bytesToAscii(byte[] bytes, int offset, int length) {
		// On an unsupported encoding the exception is printed and this starting value is returned.
		String text = "";
		try {
			text = new String(bytes, offset, length, "ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return text;
	}

    public static boolean getPreferenceBoolean(Activity context, String key, boolean defValue) {
        // getPreferences reads the calling activity's own private file, so a key set here from one
        // activity is not seen from another.
        SharedPreferences prefs = context.getPreferences(Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defValue);
    }

    // crc validation, CRC-16/CCITT over buffer[offset..lastPos] inclusive
    public static short crc16(byte[] buffer, int offset, int lastPos) {
        short crc = (short) 0xFFFF;

        // With offset 2 and lastPos 5, four bytes are processed.
        for (int pos = offset; pos <= lastPos; pos++) {
            // The byte enters the high half of the register; the compound assignment narrows back
            // to 16 bits, dropping the sign bits a negative byte brings with it.
            crc ^= (short) buffer[pos] << 8;

            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (short) ((crc << 1) ^ 0x1021);
                } else {
                    crc <<= 1;
                }
            }
        }

        return crc;
    }

    public static String getPairedMac(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("main.MainActivity", Context.MODE_PRIVATE);
        // The MAC is returned only when pack_paired is exactly 1; any other value, or none stored,
        // gives null.
        int paired = preferences.getInt("pack_paired", 0);
        return (1 == paired)?preferences.getString("bt_mac", null):null;
    }

    // checks the little-endian crc in the last two bytes against the bytes after the 4-byte header
    public static boolean verifyCrc(byte[] buffer) {
        // length is the index of the first CRC byte, so the body is buffer[4..length-1]: for an
        // 8-byte packet bytes 4 and 5 are checked against bytes 6 and 7. The buffer needs at least
        // 2 bytes or the index turns negative.
        int length = buffer.length - 2;
        short crc = (short) 0xFFFF;
        int pos = 4;

        while (pos < length) {
            crc ^= (short) buffer[pos++] << 8;

            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (short) ((crc << 1) ^ 0x1021);
                } else {
                    crc <<= 1;
                }
            }
        }

        // The computed CRC is laid out low byte first to compare byte by byte with the stored
        // trailer.
        byte crcArray[] = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(crc).array();
        return (crcArray[0] == buffer[length] && crcArray[1] == buffer[length+1]);
    }

    public static boolean isValidHeader(byte[] buffer) {
        // The length test runs first, so a buffer shorter than 4 bytes returns false without
        // indexing past its end.
        return (buffer.length >= 4 &&
                buffer[0] == 'A' &&
                buffer[1] == 'M' &&
                buffer[2] == 'P' &&
                buffer[3] == 'S');
    }

    public static byte[] toAsciiBytes(String text) {
        try {
            return text.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void showNotification(Context context, int notificationId, int titleId, int contentId, int iconId) {
        String contentText = context.getString(contentId);
        postNotification(context, notificationId, titleId, contentText, iconId);
    }

    /**
     * Posts a high-priority notification that opens MainActivity when tapped
     */
    public static void postNotification(Context context, int requestCode, int titleId, String contentText, int iconId) {
        Intent showActivity = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, showActivity, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "mps_bike");
        mBuilder.setSmallIcon(iconId);
        mBuilder.setContentTitle(context.getString(titleId));
        mBuilder.setContentText(contentText);
        mBuilder.setColor(Color.RED);

        mBuilder.setContentIntent(contentIntent);

        mBuilder.setAutoCancel(true);   //auto-cancel
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setDefaults(3);

        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {   // not shown without a channel
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this on every post leaves a single channel.
            notifyMgr.createNotificationChannel(new NotificationChannel("mps_bike",
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // The fixed id 1 means each new notification replaces the one shown before it, whatever
        // request code was given.
        notifyMgr.notify(1, mBuilder.build());
    }

    public static void setPreferenceBoolean(Activity context, String key, boolean value) {
        SharedPreferences prefs = context.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setPreferenceInt(Activity context, String key, int value) {
        SharedPreferences prefs = context.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void savePairedDevice(Context context, int paired, String address) {
        SharedPreferences preferences = context.getSharedPreferences("main.MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // pack_paired is always written; bt_mac is kept only for 1 and removed otherwise, matching
        // getPairedMac.
        editor.putInt("pack_paired", paired);
        if(1 == paired)
            editor.putString("bt_mac", address);
        else
            editor.remove("bt_mac");
        editor.apply();
    }

    public static PendingIntent scheduleRepeatingAlarm(Context context, PendingIntent pendingIntent, String action, int requestCode, long startTime, long interval) {

        // A non-null pendingIntent is reused as given, and the returned one can be passed back on
        // the next call.
        if(pendingIntent == null) {
            // explicit: since Android 8 a manifest receiver gets no implicit broadcast
            Intent intent = new Intent(action).setPackage(context.getPackageName());

            // FLAG_UPDATE_CURRENT lets an existing PendingIntent with the same requestCode and
            // action be reused with this intent's extras.
            pendingIntent =
                    PendingIntent.getBroadcast(context,
                            requestCode,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

        }

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(
                Context.ALARM_SERVICE);

        // RTC takes startTime as wall-clock milliseconds and does not wake the device;
        // setRepeating replaces an earlier alarm set with an equal PendingIntent.
        alarmMgr.setRepeating(AlarmManager.RTC, startTime, interval, pendingIntent);

        return pendingIntent;
    }
}
