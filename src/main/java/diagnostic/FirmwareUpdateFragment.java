/*
 * Downloads firmware images through an embedded web page, keeps them in a local folder and sends a
 * chosen image to the bike over the connection that MainActivity owns. A download runs only once a
 * companion ".sha" file has been read, and the image is kept only if its SHA-256 matches. Pressing
 * send turns on manual mode, asks for measurement data and schedules message 10001 as an 8 s
 * timeout. deviceListener turns device replies into Handler messages. The Handler checks capacity
 * and version, sends a header packet, then starts a worker thread that sends 256-byte segments,
 * each acknowledged by a ROM_CHANGE reply. The worker and listener share currentSegment, romReply
 * and replyReceived, and signal each other through selectedFile's monitor.
 */
package diagnostic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import mps.mps_bike.R;
import mps.mps_bike.common.BaseFragment;
import mps.mps_bike.common.BikeProtocol;
import mps.mps_bike.common.BikeProtocol.DataType;
import mps.mps_bike.common.BikeUtils;
import mps.mps_bike.db.FirmwareManager;
import mps.mps_bike.main.MainActivity;

public class FirmwareUpdateFragment extends BaseFragment implements DownloadListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "ChangeRomFragment";

    private MainActivity mainActivity;
    private WebView webView;
    private ProgressBar webProgress;
    private ProgressBar romProgress;
    private TextView statusText;
    private TextView sendButton;

    private ListView  firmwareList;
    private ArrayAdapter firmwareAdapter;

    /**
     * Holds the first line of the ".sha" file, written on the hash thread and compared with the
     * hex digest in onPostExecute, so the two texts must match exactly, including letter case.
     */
    private String expectedHash;
    /**
     * Downloads are saved here and the list is built from this folder, so every entry in
     * firmwareAdapter is a File inside it.
     */
    private String binDir;

    /**
     * Chosen in onItemClick, then both sent and used as the lock that the transfer thread and
     * deviceListener synchronize and wait on, so it must be set before any ROM_CHANGE reply
     * arrives.
     */
    private File selectedFile;

    private TextView firmwareSizeText;

    private String defaultUrl = "https://downloads.example";
    /**
     * Indexed by errorCode when message 10001 reports a failed run: 0 is a version mismatch, 1 is
     * a null record, 2 is capacity of 10 or less, 3 is a missing or wrong reply, and 4 is no
     * measurement reply before the timeout.
     */
    private final String[] statusMessages = {"ver. fail", "data null","soc low", "transfer fail", "ask fail"};
    private int errorCode = 0;

    private final boolean[] dataTypeFlags = {true};
    private final Bundle[] dataBundles = {new Bundle()};

    @Override
    public String getTitle() {
        return "ChangeRomFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_change_rom, container, false);
        webView = v.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient());
        // A link stored in FirmwareManager takes priority, and defaultUrl is loaded only when that
        // link is null.
        if(FirmwareManager.getInstance(mainActivity).getLatestLink() != null) {
            webView.loadUrl(FirmwareManager.getInstance(mainActivity).getLatestLink());
        } else {
            webView.loadUrl(defaultUrl);
        }
        webView.setDownloadListener(this);

        webProgress = v.findViewById(R.id.web_progress);
        romProgress = v.findViewById(R.id.rom_progress);

        statusText = v.findViewById(R.id.status);
        firmwareSizeText = v.findViewById(R.id.firmware_size);

        v.findViewById(R.id.web_back).setOnClickListener(this);
        v.findViewById(R.id.web_fw).setOnClickListener(this);
        sendButton = v.findViewById(R.id.start_send_firmware);
        sendButton.setOnClickListener(this);
        // Stays disabled until onItemClick picks a file while the BLE state is above 2.
        sendButton.setEnabled(false);

        binDir = mainActivity.getFilesDir().getAbsolutePath() + "/bin";
        File binFolder = new File(binDir);
        ArrayList<File> firmwareFiles;
        // A missing folder is created and the list starts empty; otherwise every entry that
        // listFiles returns is shown, whatever its extension.
        if(!binFolder.exists()) {
            binFolder.mkdir();
            firmwareFiles = new ArrayList<>();
        } else {
            firmwareFiles = new ArrayList<File>(Arrays.asList(binFolder.listFiles()));
        }
        firmwareAdapter = new ArrayAdapter(mainActivity, android.R.layout.simple_list_item_1, firmwareFiles);
        firmwareList = v.findViewById(R.id.firmware_list);
        firmwareList.setAdapter(firmwareAdapter);
        firmwareList.setOnItemClickListener(this);
        firmwareList.setOnItemLongClickListener(this);

        // From here on, device data reaches deviceListener, which drops all of it unless manual
        // mode is on.
        mainActivity.setDataCallback(dataTypeFlags, deviceListener, dataBundles);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.web_back:
                if(webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.web_fw:
                if(webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case R.id.start_send_firmware:
                // Manual mode marks a run in progress, so a second press during a run does
                // nothing.
                if(mainActivity.isManualMode()) {
                    break;
                }
                mainActivity.setManualMode(true);
                sendButton.setEnabled(false);
                firmwareList.setEnabled(false);
                statusText.setText("check ...");
                // The reply comes back as MEASURE_DATA, and deviceListener then removes the
                // pending 10001. Without a reply within 8000 ms, 10001 shows statusMessages[4].
                // currentSegment is reset so the "done" test in 10001 cannot reuse a count from an
                // earlier run.
                mainActivity.sendBytes(BikeProtocol.MEASURE_DATA_REQUEST);
                currentSegment = 0;
                errorCode = 4;
                handler.sendEmptyMessageDelayed(10001, 8000L);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The web view is disabled for the whole time a download runs, so further download starts
        // are ignored until the task or the hash step turns it back on.
        if(!webView.isEnabled()) {
            return;
        }
        String fileExt = url.substring(url.lastIndexOf("."));
        if(fileExt.equals(".bin")) {
            // The last path segment keeps its leading slash, so ".../V1234.bin" becomes binDir +
            // "/V1234.bin", and the existing-file check uses the same name the task will write.
            final String outputFile = binDir + url.substring(url.lastIndexOf("/"));
            if(new File(outputFile).exists()) {
                statusText.setText("exist");
                return;
            }
            if(!BikeUtils.hasEnoughStorage(binDir, true)) {
                return;
            }
            webView.setEnabled(false);
            // Reading the hash needs network access, so it runs on its own thread, and any view
            // change is posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    expectedHash = null;
                    try {
                        // The hash is read from the download URL with ".sha" appended, and only
                        // its first line is used.
                        URL hashUrl = new URL(url + ".sha");
                        BufferedReader hashIn = new BufferedReader(new InputStreamReader(hashUrl.openStream()));
                        expectedHash = hashIn.readLine();
                        hashIn.close();
                        if (expectedHash == null || expectedHash.isEmpty()) throw new Exception("empty hash");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, e.getMessage());
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.setEnabled(true);
                            }
                        });
                    }
                    // With no hash, no download starts, and the catch block has already re-enabled
                    // the web view.
                    if(expectedHash != null && !expectedHash.isEmpty()) {
                        new FirmwareDownloadTask().execute(url, outputFile);
                    }
                }
            }).start();
        } else {
            // Any link that does not end in ".bin" is handed to another app through an ACTION_VIEW
            // intent.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection and its size are shown even when the Bluetooth check below rejects it.
        selectedFile = (File) parent.getItemAtPosition(position);
        firmwareSizeText.setText(selectedFile.length() + " b");

        if(mainActivity.getBleState() <= 2) {
            statusText.setText("no bt");
            return;
        }

        // A file of 1000 bytes gives 3 full segments and a remainder of 232, so segmentCount is 4
        // and lastSegmentSize is 232. A file of 512 bytes gives 2 segments and a remainder of 0.
        lastSegmentSize = (int) (selectedFile.length() % 256);
        segmentCount = (int) (selectedFile.length() / 256);
        if(lastSegmentSize > 0) {
            segmentCount++;
        }
        statusText.setText(String.format("seg: %d", segmentCount));
        sendButton.setEnabled(true);
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Delete?");
        builder.setMessage("Are you sure you want to delete " + position);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The file is looked up by position when OK is pressed, and it is removed from the
                // adapter before being deleted on disk.
                File file = (File) parent.getItemAtPosition(position);
                if(file.exists()) {
                    firmwareAdapter.remove(firmwareAdapter.getItem(position));
                    file.delete();
                    firmwareAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.show();
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view must hold focus for the key listener to fire. Releasing back turns manual mode
        // off, which ends the transfer loop, and returning false lets normal back handling go on.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    mainActivity.setManualMode(false);
                }
                return false;
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * params[0] is the download URL and params[1] is the target path. Each chunk is written to the
     * file and fed into the SHA-256 digest in the same order, and onPostExecute keeps or deletes
     * the file based on the result.
     */
    private class FirmwareDownloadTask extends AsyncTask<String, String, String> {

        File outputFile;
        /**
         * Stays null when doInBackground throws, and onPostExecute then skips the hash check and
         * the list update.
         */
        byte[] digest;

        @Override
        protected String doInBackground(String... params) {
            int count;
            try {
                outputFile = new File(params[1]);
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                URL url = new URL(params[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                // Output stream
                OutputStream output = new FileOutputStream(outputFile);

                byte data[] = new byte[8192];

                int total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    messageDigest.update(data, 0, count); // compute hash
                    output.write(data, 0, count);
                    // Progress is the share of bytes read so far; for example 4096 bytes out of a
                    // content length of 8192 publishes "50".
                    publishProgress("" + total * 100 / lenghtOfFile);
                }

                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
                digest = messageDigest.digest();
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // A partly written file is deleted so it cannot show up later in the firmware
                // list.
                outputFile.delete();
                return null;
            }

            return null;
        }

        protected void onProgressUpdate(String... progress) {
            webProgress.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            if(digest != null) {
                // A mismatch deletes the file and clears the web cache; only a matching file is
                // added to the list.
                if (!BikeUtils.toHexString(digest).equals(expectedHash)) {
                    outputFile.delete();     // hash fail means file corrupted
                    webView.clearCache(true);
                } else {
                    firmwareAdapter.add(outputFile);
                    firmwareAdapter.notifyDataSetChanged();
                }
            }
            // Runs whatever the outcome, so downloads are allowed again.
            webView.setEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            webProgress.setProgress(0);
        }
    }

    /**
     * Receives MEASURE_DATA, ROM_CHANGE and the internal code 10001 that ends every run. It runs
     * on the looper of the thread that built the fragment, which is why the transfer itself is
     * moved to a separate thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == DataType.MEASURE_DATA.getValue()) {
                MeasureRecord record = (MeasureRecord) msg.obj;
                int checkOk = 0;
                // A null record sets errorCode 1, and a capacity of 10 or less sets errorCode 2.
                // In both cases checkOk stays 0 and the run ends through 10001.
                if(record == null || record.capacity <= 10) {
                    if(record == null) {
                        errorCode = 1;
                    } else {
                        errorCode = 2;
                    }
                } else {
                    errorCode = 0;
                    /**
                     * check fw version
                     */
                    String fileName = selectedFile.getPath().substring(selectedFile.getPath().lastIndexOf("/") + 1,
                            selectedFile.getPath().lastIndexOf("."));
                    // The file name without its extension must have the same length as
                    // record.firmwareVersion and the same second-to-last character. The characters
                    // before that decide first, and if they are all equal the last character must
                    // be higher. For example, "1203a" over "1103a" gives 1, "1103b" over "1103a"
                    // gives 1, and equal names give 0.
                    char[] newFwVersion = fileName.toCharArray();
                    char[] oldFwVersion = record.firmwareVersion.toCharArray();
                    if(newFwVersion.length == oldFwVersion.length) {
                        if(newFwVersion[newFwVersion.length - 2] == oldFwVersion[newFwVersion.length - 2]) {
                            for(int i = 0; i < newFwVersion.length - 2; i++) {
                                if(newFwVersion[i] != oldFwVersion[i]) {
                                    checkOk = newFwVersion[i] > oldFwVersion[i] ? 1 : -1;
                                    break;
                                }
                            }
                            if(checkOk == 1) {
                                errorCode = 0;
                            } else if(checkOk == 0) {
                                checkOk = newFwVersion[newFwVersion.length - 1] > oldFwVersion[newFwVersion.length - 1] ? 1 : 0;
                            }
                        }
                    }
                }
                // The segment count is written little-endian into bytes 11 to 13, so 300 segments
                // gives 44, 1, 0. A count that still has a remainder after three bytes is logged,
                // and the method returns before anything is sent.
                if(checkOk == 1) {
                    int restCount = segmentCount;
                    Arrays.fill(romPacket, 11, romPacket.length - 2, (byte) 0);
                    for(int i = 11; i < romPacket.length - 2; i++) {
                        if(restCount > 0) {
                            romPacket[i] = (byte) (restCount % 256);
                            restCount = restCount >> 8;
                        } else {
                            break;
                        }
                    }
                    if(restCount > 0) {
                        // file should not be too big
                        Log.e(TAG, "file is too big ?? rest : " + restCount);
                        return;
                    }
                    // The header ends in a checksum. replyReceived is cleared before the worker
                    // starts, so the first segment waits for the device's reply to this header.
                    addChecksum(romPacket);
                    mainActivity.sendBytes(romPacket);
                    replyReceived = false;
                    errorCode = 3;
                    statusText.setText("transfer...");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(selectedFile);

                                // This fixed 10-byte prefix is copied once into the start of every
                                // segment packet.
                                final byte[] disableHkFilter = {
                                        0x41, 0x4D, 0x50, 0x53, // "AMPS"
                                        0x08, 0x01, 0x00, 0x00,
                                        0x02, 0x01
                                };
                                // Each packet is 268 bytes: a 10-byte prefix, 256 data bytes and a
                                // 2-byte checksum. dataBytes therefore holds 268 - 12 = 256 bytes.
                                final byte[] regularSegmentTemplate = new byte[268];
                                final byte[] dataBytes = new byte[regularSegmentTemplate.length - 12];
                                final byte[] innerBuffer = new byte[20];
                                final byte[] tailBuffer = new byte[8];
                                // The reply expected for the header is segmentCount shifted left
                                // by 8, so 4 segments expect 1024. After that, each reply must
                                // equal the CRC of the segment just sent.
                                int expectReply = segmentCount << 8;
                                System.arraycopy(disableHkFilter, 0, regularSegmentTemplate, 0, disableHkFilter.length);
                                // The monitor is held for the whole loop. wait releases it, so
                                // deviceListener can store romReply and call notify.
                                synchronized (selectedFile) {
                                    currentSegment = 1;
                                    // The loop also ends when manual mode turns off, whether from
                                    // the back key or from a 10001 message.
                                    while (currentSegment <= segmentCount && mainActivity.isManualMode()) {
                                        int newRead = fis.read(dataBytes);
                                        // A short read is accepted only on the last segment and
                                        // only with exactly lastSegmentSize bytes. The rest of
                                        // that segment is filled with 0xFF, and a short read on an
                                        // earlier segment stops the transfer.
                                        if (newRead < 256) {
                                            if (newRead == lastSegmentSize && currentSegment == segmentCount) {
                                                for (int i = newRead; i < dataBytes.length; i++) {
                                                    dataBytes[i] = (byte) 0xFF;
                                                }
                                            } else if (currentSegment < segmentCount) {
                                                break;
                                            }
                                        }

                                        // This CRC of the data alone is what the device must send
                                        // back after this segment, and the next pass compares it
                                        // with romReply.
                                        short checksum = BikeUtils.crc16(dataBytes, 0, dataBytes.length - 1);
                                        System.arraycopy(dataBytes, 0, regularSegmentTemplate, 10, dataBytes.length);
                                        addChecksum(regularSegmentTemplate);
                                        System.arraycopy(regularSegmentTemplate, 0, innerBuffer, 0, innerBuffer.length);
                                        System.arraycopy(regularSegmentTemplate, regularSegmentTemplate.length - 8, tailBuffer, 0, tailBuffer.length);
                                        // The loop waits up to 3000 ms for the reply to the
                                        // previous packet. With still no reply, errorCode stays 3
                                        // and the transfer stops.
                                        if (!replyReceived) {
                                            selectedFile.wait(3000);
                                            if (!replyReceived) {
                                                errorCode = 3;
                                                break;
                                            }
                                        }

                                        if (expectReply != romReply) {
                                            Log.d(TAG, expectReply + " v.s. " + romReply);
                                            break;
                                        }

                                        // Cleared before sending, so the next pass can tell the
                                        // reply to this segment apart from the one just checked.
                                        replyReceived = false;

                                        // The 268 bytes go out as 20-byte chunks with 6 to 7 ms
                                        // pauses. The first chunk is bytes 0 to 19, the loop sends
                                        // 12 more chunks from offsets 20 to 259, and tailBuffer
                                        // carries the last 8 bytes.
                                        Thread.sleep(6);
                                        mainActivity.sendBytes(innerBuffer);
                                        Thread.sleep(6);
                                        int offset = 20;
                                        for (int i = 1; i < 13; i++, offset += 20) {
                                            System.arraycopy(regularSegmentTemplate, offset, innerBuffer, 0, innerBuffer.length);
                                            mainActivity.sendBytes(innerBuffer);
                                            Thread.sleep(7);
                                        }
                                        mainActivity.sendBytes(tailBuffer);

                                        Log.d(TAG, "after send segment " + currentSegment + "," + checksum);
                                        expectReply = checksum;
                                        currentSegment++;
                                    }
                                    // The reply to the last segment is awaited after the loop. A
                                    // matching reply takes currentSegment to segmentCount + 2;
                                    // with 4 segments the loop ends at 5 and the reply raises it
                                    // to 6, which 10001 reports as "done".
                                    if (!replyReceived) {
                                        selectedFile.wait(3000);
                                    }
                                    if (replyReceived && expectReply == romReply) {
                                        currentSegment++;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, e.getMessage());
                            } finally {
                                // Posted on every path, including exceptions, so the list is
                                // always re-enabled and manual mode always turned off.
                                handler.sendEmptyMessage(10001);
                                try {
                                    fis.close();
                                } catch (Exception e) {}
                            }
                        }

                    }).start();
                } else {
                    // A failed capacity or version check ends the run at once, showing the
                    // errorCode set above.
                    handler.sendEmptyMessage(10001);
                }
            } else if(msg.what == DataType.ROM_CHANGE.getValue()){
                // Shows progress as a percentage; for example currentSegment 2 of 4 gives 50.
                romProgress.setProgress(currentSegment * 100 / segmentCount);
            } else if(msg.what == 10001) {
                // Only a run that received the final reply reaches segmentCount + 2. Anything less
                // shows the message for the current errorCode.
                if(currentSegment < segmentCount + 2) {
                    statusText.setText(statusMessages[errorCode]);
                } else {
                    statusText.setText("done");
                }
                // The list is enabled again, but sendButton stays disabled until another item is
                // clicked.
                firmwareList.setEnabled(true);
                mainActivity.setManualMode(false);
            }
        }
    };

    /**
     * The CRC runs from index 4, so the prefix is left out, and is stored low byte first. checksum
     * % 256 keeps the same low 8 bits as the checksum even when the short is negative; for example
     * -257 gives -1, which is stored as 0xFF.
     */
    private void addChecksum(byte[] src) {
        short checksum = BikeUtils.crc16(src, 4, src.length - 3);
        src[src.length - 2] = (byte) (checksum % 256);
        src[src.length - 1] = (byte) (checksum >> 8);
    }

    MainActivity.DataCallback deviceListener = new MainActivity.DataCallback() {

        @Override
        public void onData(BikeProtocol.DataType type, Bundle data) {
            // Outside manual mode nothing is forwarded, so replies that come after a run has ended
            // do not reach the handler.
            if(!mainActivity.isManualMode()) {
                return;
            }
            Message msg = handler.obtainMessage(type.getValue());
            switch (type) {
                case MEASURE_DATA: {
                    byte[] input = data.getByteArray("measuredata");
                    // A measurement reply cancels the 8 s timeout. 114 bytes starting at offset 10
                    // are copied into measureBuffer and parsed into the record that the handler
                    // checks.
                    handler.removeMessages(10001);
                    System.arraycopy(input, 10, measureBuffer, 0, 114);
                    msg.obj = MeasureRecord.fromBytes(measureBuffer);
                    break;
                }
                case ROM_CHANGE:
                    // The reply and its flag are set under the same lock the transfer thread waits
                    // on, and notify wakes that thread. The message is still sent on so the
                    // handler can update progress.
                    synchronized (selectedFile) {
                        romReply = data.getInt("romchange");
                        replyReceived = true;
                        selectedFile.notify();
                    }
                    Log.d(TAG, "romReply: " + romReply);
                    break;
                default:
                    break;
            }
            handler.sendMessage(msg);
        }

        @Override
        public void onState(int what, int state) {
            if (what == MainActivity.UIDATA_STATE_BT_TYPE && state == 1) {
                Toast.makeText(mainActivity, "bt disconnected", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The header is reused on every run. The handler zeroes bytes 11 to 13 before writing the
     * segment count, and addChecksum fills the last two bytes.
     */
    private byte[] romPacket = {
            0x41, 0x4D, 0x50, 0x53, // "AMPS"
            0x0C, 0, 0, 0,
            0, 0x01,
            0,
            0, 0, 0,        // segment count (set later)
            0, 0,           // checksum (set later)
    };
    /**
     * Size of the last partial segment, or 0 when the file length is a multiple of 256.
     */
    private int lastSegmentSize = 0;
    /**
     * Counts segments during a transfer and, once the run ends, also decides between "done" and
     * the error message.
     */
    private int currentSegment = 0;
    private int segmentCount = 0;
    /**
     * The latest ROM_CHANGE value. It and replyReceived are written by deviceListener under the
     * selectedFile lock and read by the transfer thread.
     */
    private int romReply = 0;
    private boolean replyReceived = false;
    private byte[] measureBuffer = new byte[150];
}
