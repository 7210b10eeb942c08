/*
 * Fills a ride summary screen from the hosting activity's record data and draws the ride's route,
 * either on a Google map or, without a network reply, into a plain PNG. updateViews() loads the
 * statistics, starts a background ping whose outcome goes into pingResult, decodes the route and
 * asks the MapView for its map. onMapReady() waits for that outcome, then either calls
 * saveRouteImage() or draws a polyline and arranges a map snapshot. The snapshot callback scales
 * the picture, overlays distance and start time, saves it to shareFile, and then reveals the share
 * button or opens a share chooser. Hiding the fragment clears rideData, so the next showing or
 * resume reloads everything.
 */
package mps.mps_bike.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import mps.mps_bike.R;
import mps.mps_bike.common.BaseFragment;
import mps.mps_bike.common.BikeProtocol;
import mps.mps_bike.common.BikeUtils;
import mps.mps_bike.common.RideStats;
import mps.mps_bike.common.TypefaceCache;
import mps.mps_bike.common.Units;

/**
 * Shows the statistics and the route map of a recorded ride.
 */
public class RecordFragment extends BaseFragment implements OnMapReadyCallback {
    /**
     * PNG of the map snapshot, named after the ride's start time. It is set only in onMapReady()
     * on the online path and reset to null when the fragment is hidden.
     */
    private File shareFile = null;
    private ImageView shareButton;
    ConnectivityManager connectivityManager;

    private MainActivity activity;
    private TextView titleView;
    private TextView distanceView;
    private TextView activeTimeView;
    private TextView powerView;
    private TextView caloriesView;
    private TextView avgSpeedView;
    private TextView maxSpeedView;
    private ImageView backButton;
    private final Typeface italicTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
    private final Typeface boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    private Typeface monoTypeface;
    /**
     * Holds the ride's start time once updateViews() has run; both image overlays format it with
     * timeFormat.
     */
    private final Calendar calendar = Calendar.getInstance();
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private int routeColor;
    /**
     * 0 while the ping is pending, 2 when it got a reply, 1 when it failed or threw, -1 when no
     * network was connected. Volatile because the ping thread writes it and onMapReady() polls it.
     */
    private volatile int pingResult;
    /**
     * Route in ride order; index 0 is the start point that centres the map camera and the offline
     * drawing.
     */
    private List<LatLng> route;
    private RideStats rideData;

    private GoogleMap googleMap;
    private Polyline routeLine;
    private MapView mapView;
    /**
     * Set by the listeners registered in onMapReady(). While it is false the snapshot callback ignores
     * bitmaps.
     */
    private boolean pendingSnapshot;

    private GoogleMap.SnapshotReadyCallback snapshotCallback = new GoogleMap.SnapshotReadyCallback() {
        Bitmap scaled;

        @Override
        public void onSnapshotReady(Bitmap bitmap) {
            Log.d(TAG, "onSnapshotReady");
            if (!pendingSnapshot)
                return;

            // Skipping here leaves pendingSnapshot true, so the next share click takes another
            // snapshot.
            if (!BikeUtils.hasEnoughStorage(activity.getDataDirPath(), false))
                return;

            if (rideData == null)
                return;

            // Cleared before drawing, so until the camera goes idle again a share click sends the
            // saved file instead of taking a new snapshot.
            pendingSnapshot = false;
            // Scaled to 70 % per side, e.g. a 1080 x 1920 snapshot becomes 756 x 1344.
            double width = 0.7 * bitmap.getWidth();
            double height = 0.7 * bitmap.getHeight();
            scaled = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);

            Paint paint = new Paint();
            paint.setARGB(150, 0, 0, 0);
            paint.setAntiAlias(true);
            paint.setTextScaleX(0.8f);
            paint.setTextSize(90);
            paint.setTypeface(monoTypeface);

            Canvas canvas = new Canvas(scaled);
            // Text starts at 1/18 of the width and 1/4 of the height; for 756 x 1344 that is x 42
            // with the baseline at y 336.
            float posX = scaled.getWidth() / 18;
            float posY = scaled.getHeight() / 4;

            // Distance with two decimals in the display unit, followed directly by the unit label
            // in smaller italic text.
            String text = String.format("%.02f", rideData.getDistance() *
                    Units.getScale(Units.UnitType.DISTANCE));
            canvas.drawText(text, posX, posY, paint);
            float offX = paint.measureText(text);

            paint.setTextSize(35);
            paint.setTypeface(italicTypeface);
            canvas.drawText(Units.getUnitLabel(Units.UnitType.DISTANCE), posX + offX, posY, paint);

            paint.setTypeface(boldTypeface);
            // Start time as HH:mm, one bold 35-px line below the distance baseline.
            text = timeFormat.format(calendar.getTime());
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            canvas.drawText(text, posX, posY + (fontMetrics.descent - fontMetrics.ascent), paint);

            // Checked before writing. A file that already existed means this snapshot was
            // requested by the share button, so the picture is shared at once; a new file only
            // reveals the button.
            boolean fileExist = shareFile.exists();
            try (FileOutputStream outputStream = new FileOutputStream(shareFile)) {
                scaled.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                outputStream.flush();
                activity.setSuspended(true);
            } catch (Exception e) {
                e.printStackTrace();
                // A missing or partial file is neither offered nor shared.
                shareFile.delete();
                scaled.recycle();
                return;
            }

            scaled.recycle();
            if (!fileExist) {
                if (shareButton.getVisibility() != View.VISIBLE)
                    shareButton.setVisibility(View.VISIBLE);
            } else {
                shareSnapshot();
            }
            Log.d(TAG, "onSnapshotReady, picture is drawed and saved.");
        }
    };

    private static final String TAG = "RecordFragment";

    /**
     * Sends the saved PNG as a file URI through a chooser; does nothing when no share file has
     * been set up.
     */
    private void shareSnapshot() {
        if (shareFile == null)
            return;

        Uri uri = Uri.fromFile(shareFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, "http://www.google.com");
        startActivityForResult(Intent.createChooser(intent, "Share to"), 543);
    }

    /**
     * Cohen–Sutherland outcode: 1 left, 2 right, 4 above, 8 below, summed, so 0 means inside and 5
     * means above-left. Points exactly on an edge count as inside.
     */
    private int computeOutCode(float x, float y, int width, int height) {
        int code = 0;
        if (x < 0) { // to the left of clip window
            code += 1;
        } else if (x > width) { // to the right of clip window
            code += 2;
        }
        if (y < 0) { // above the clip window
            code += 4;
        } else if (y > height) { // below the clip window
            code += 8;
        }
        return code;
    }

    /**
     * Offline rendering. Projects the route onto a white bitmap at 70 % of the map view's size and
     * clips each segment to the bitmap, then adds the same distance and time overlay as the
     * snapshot. Returns early when the file exists or storage is low, so each ride is drawn once.
     */
    private void saveRouteImage() {
        // The name ends in "null.png", so it differs from the snapshot file of the same ride.
        String pathName = activity.getDataDirPath() + "/" + rideData.getStartTime()+ "null.png";
        File file = new File(pathName);
        if (file.exists())
            return;

        if (!BikeUtils.hasEnoughStorage(activity.getDataDirPath(), false))
            return;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        double width = 0.7 * mapView.getWidth();
        double height = 0.7 * mapView.getHeight();
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, conf); // this creates a MUTABLE bitmap

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(routeColor);
        canvas.drawColor(Color.WHITE);
        paint.setStrokeWidth(4);
        paint.setAntiAlias(true);

        // A single-point route draws no lines, only the text.
        LatLng pos = route.get(0);
        if (route.size() > 1) {
            double offsets[] = {180, 360};
            int index;
            double ratioX, offx, ratioY;
            // pos.longitude drives x and pos.latitude drives y. The window spans 0.02 either side of the first
            // point, with pos.latitude shifted by +90.
            double lonMin = pos.longitude - 0.02;
            double latMin = pos.latitude + 90 - 0.02;
            // Negative pos.longitude values get +360 when index is 1, so points either side of 180 stay
            // adjacent. For example, with a first value of 179.99, lonMin is 179.97, and -179.99
            // maps to 180.01, i.e. x equals the width.
            if (pos.longitude > 90 || pos.longitude <= -90)
                index = 1;
            else
                index = 0;
            if ((pos.longitude <= 90 && pos.longitude > -90) || pos.longitude <= 0)
                lonMin += offsets[index];

            // Pixels per degree over the 0.04-degree window. A 700-px-wide bitmap gives 17500, so
            // a point 0.01 degrees east of the first lands at x = 17500 × 0.03 = 525, and the
            // first point at 350, the centre.
            ratioX = bitmap.getWidth() / 0.04;
            ratioY = bitmap.getHeight() / 0.04;

            // end_x/end_y hold the previous point's pixel position and start_code its outcode;
            // they start at the centre, where the first point lands.
            float x, y, end_x = bitmap.getWidth() / 2, end_y = bitmap.getHeight() / 2;
            int start_code = 0, code;
            // Each pass handles the segment from the previous point to point i as one of three
            // cases: it ends inside, it starts and ends outside, or it leaves the bitmap.
            for (int i = 1; i < route.size(); i++) {
                pos = route.get(i);
                offx = (index == 1) && (pos.longitude > 0) ? 0 : offsets[index];
                x = (float) (ratioX * (pos.longitude + offx - lonMin));
                double d = bitmap.getHeight();
                // Flipped so that a larger pos.latitude is drawn higher. The first point gives height -
                // height/2.
                y = (float) (d - Math.round(ratioY * (pos.latitude + 90 - latMin)));
                code = computeOutCode(x, y, bitmap.getWidth(), bitmap.getHeight());

                // end point inside the bitmap
                if (code == 0) {
                    // Coming from outside, the previous point is moved to where the segment enters
                    // the bitmap.
                    if (start_code > 0) {
                        PointF pf = clipPoint(bitmap, x, y, end_x, end_y, start_code);
                        end_x = pf.x;
                        end_y = pf.y;
                    }
                    canvas.drawLine(end_x, end_y, x, y, paint);
                } else if (start_code != 0) {
                    // both out of bounds
                    if ((start_code & code) == 0) {
                        float startx = 0, endx = bitmap.getWidth();
                        float starty = 0, endy = bitmap.getHeight();
                        int bothCode = start_code | code;
                        // 3 is left plus right, so the segment enters on the left edge; otherwise
                        // the top edge is tried, then the bottom. intersectX() returns -1 when it
                        // misses the edge.
                        if (bothCode == 3) {
                            starty = intersectY(end_x, end_y, x, y, startx, bitmap.getHeight());
                        }
                        else {
                            startx = intersectX(end_x, end_y, x, y, starty, bitmap.getWidth());
                            if (startx < 0) {
                                starty = bitmap.getHeight();
                                startx = intersectX(end_x, end_y, x, y, starty, bitmap.getWidth());
                            }
                        }

                        // A negative startx means no entry point was found, so this segment is
                        // skipped.
                        if (startx >= 0) {
                            // 12 is above plus below, so the exit is on the bottom edge. Otherwise
                            // the right edge is tried, then the left, then the bottom.
                            if (bothCode ==12) {
                                endx = intersectX(end_x, end_y, x, y, endy, bitmap.getWidth());
                            } else {
                                endy = intersectY(end_x, end_y, x, y, endx, bitmap.getHeight());
                                if (endy < 0) {
                                    endy = intersectY(end_x, end_y, x, y, 0, bitmap.getHeight());
                                    endx = 0;
                                }
                                if (endy < 0) {
                                    endy = bitmap.getHeight();
                                    endx = intersectX(end_x, end_y, x, y, endy, bitmap.getWidth());
                                }
                            }
                            canvas.drawLine(startx, starty, endx, endy, paint);
                        }
                    }
                } else {
                    // Leaving the bitmap: the line is drawn only up to the border point where it
                    // exits.
                    PointF pf = clipPoint(bitmap, end_x, end_y, x, y, code);
                    canvas.drawLine(end_x, end_y, pf.x, pf.y, paint);
                }
                // The unclipped position and outcode are carried forward, so the next segment is
                // clipped from the true point.
                start_code = code;
                end_x = x;
                end_y = y;
            }
        }

        // Same overlay as the snapshot: two-decimal distance, unit label, then the HH:mm start
        // time.
        paint.setARGB(150, 0, 0, 0);
        paint.setTextScaleX(0.8f);
        paint.setTextSize(90);
        paint.setTypeface(monoTypeface);
        float posX = bitmap.getWidth() / 18;
        float posY = bitmap.getHeight() / 4;

        String text = String.format("%.02f", rideData.getDistance() *
                Units.getScale(Units.UnitType.DISTANCE));
        canvas.drawText(text, posX, posY, paint);
        float offX = paint.measureText(text);
        paint.setTextSize(35);
        paint.setTypeface(italicTypeface);
        canvas.drawText(Units.getUnitLabel(Units.UnitType.DISTANCE), posX + offX, posY, paint);
        paint.setTypeface(boldTypeface);

        text = timeFormat.format(calendar.getTime());
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        canvas.drawText(text, posX, posY + (fontMetrics.descent - fontMetrics.ascent), paint);

        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            activity.setSuspended(true);
        } catch (Exception e) {
            e.printStackTrace();
            // A partial file would stop every later redraw.
            file.delete();
        }
        bitmap.recycle();
    }

    /**
     * Returns where the segment from the inside point (startx, starty) to the outside point (endx,
     * endy) meets the border named by code. Bits 0x03 select the left or right edge and give clipy
     * on the line at x 0 or width; bits 0x0c select the top or bottom and give clipx at y 0 or
     * height. For one edge the result is (ex, clipy) or (clipx, ey). For a corner code, an edge
     * whose crossing falls outside the bitmap is dropped.
     */
    private PointF clipPoint(Bitmap bitmap, float startx, float starty, float endx, float endy, int code) {
        float clipx=0, clipy=0;
        float ex = 0, offx = 0, offy = 0;
        if ((code & 0x03) != 0) {
            ex = endx >= 0 ? bitmap.getWidth() : 0;
            clipy = (float) (starty - (starty - endy) * (startx - ex) / (startx - endx));
        }
        if ((code & 0x0c) != 0) {
            float ey = endy >= 0 ? bitmap.getHeight() : 0;
            clipx = (float) (startx + (endx - startx) * (starty - ey) / (starty - endy));
            offy = ey;
        }
        if ((code & 0x03) != 0 && (code & 0x0c) != 0) {
            if (clipx < 0 || clipx > bitmap.getWidth()) {
                clipx = 0;
                offy = 0;
            }
            if (clipy < 0 || clipy > bitmap.getHeight())
                clipy = 0;
            else
                offx = ex;
        } else {
            offx = ex;
        }

        return new PointF(clipx+offx, clipy+offy);
    }

    /**
     * x where the line through the two points reaches the given y, or -1 when that x lies off the
     * bitmap; e.g. (-10,-10) to (10,10) at y 0 gives x 0.
     */
    private float intersectX(float startx, float starty, float endx, float endy, float y, int width) {
        float x = (float) (endx + (startx - endx) / (endy - starty) * (endy - y));
        if (x < 0 || x > width)
            x = -1;
        return x;
    }

    /**
     * y where the line through the two points reaches the given x, or -1 when off the bitmap;
     * (-10,-10) to (10,10) at x 0 gives y 0.
     */
    private float intersectY(float startx, float starty, float endx, float endy, float x, int height) {
        float y = (float) (endy + (endy - starty) / (startx - endx) * (endx - x));
        if (y < 0 || y > height)
            y = -1;
        return y;
    }

    /**
     * Loads the current record and refreshes every view. Hides the share button until a share
     * image exists, and resets the camera to a world view so the previous route is not left in
     * focus.
     */
    private void updateViews() {
        shareButton.setVisibility(View.INVISIBLE);
        rideData = activity.getRecordData();
        if (googleMap != null)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 2));

        // A non-zero start time from the activity selects the close icon. Otherwise the record's
        // own start time is used, and a record with start time 0 leaves rideData null and the
        // screen unfilled.
        long startTime = activity.getStartTime();
        if (startTime != 0)
            backButton.setImageResource(R.drawable.ic_close);
        else {
            startTime = rideData.getStartTime();
            if (startTime == 0) {
                rideData = null;
                return;
            }
            backButton.setImageResource(R.drawable.ic_out);
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // 0 makes onMapReady() wait. The ping sends one packet with a 1-second deadline, and exit
            // status 0 means a reply came back.
            pingResult = 0;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Runtime runtime = Runtime.getRuntime();
                    try {
                        // The host comes from a string resource. A thrown exception also counts as
                        // a failure, so pingResult leaves 0 and the wait in onMapReady() ends.
                        Process process = runtime.exec("ping -c 1 -w 1 " + activity.getString(R.string.ping_host));
                        int status = process.waitFor();
                        if (status == 0)
                            pingResult = 2;
                        else
                            pingResult = 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        pingResult = 1;
                    }
                }
            }).start();
        } else
            pingResult = -1;

        // The map arrives later in onMapReady(), which reads the route, pingResult and rideData
        // set in this method.
        mapView.getMapAsync(this);
        calendar.setTimeInMillis(startTime);
        titleView.setText(BikeProtocol.rideTitleFormat.format(calendar.getTime()));
        distanceView.setText(String.format("%.2f %s",
                rideData.getDistance() * Units.getScale(Units.UnitType.DISTANCE),
                Units.getUnitLabel(Units.UnitType.DISTANCE)));
        // Duration in seconds shown as HH:MM:SS, e.g. 3725 becomes 01:02:05.
        long duration = rideData.getDuration();
        activeTimeView.setText(String.format("%02d:%02d:%02d",
                duration / 3600,
                duration % 3600 / 60,
                duration % 60));
        powerView.setText(rideData.getPowerUsage() + " %");
        caloriesView.setText(rideData.getCalories() + " kcal");
        // Speeds are scaled with the distance factor and labelled with the speed unit.
        avgSpeedView.setText(String.format("%.1f %s",
                rideData.getAvgSpeed() * Units.getScale(Units.UnitType.DISTANCE),
                Units.getUnitLabel(Units.UnitType.SPEED)));
        maxSpeedView.setText(String.format("%.1f %s",
                rideData.getMaxSpeed() * Units.getScale(Units.UnitType.DISTANCE),
                Units.getUnitLabel(Units.UnitType.SPEED)));

        // An encoded polyline in the record takes precedence; otherwise the activity's route
        // points are used.
        if (rideData.getPath() != null)
            route = PolyUtil.decode(rideData.getPath());
        else
            route = activity.getRoutePoints();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // With too few points there is no map drawing and no image.
        if ((route == null) || (route.size() < activity.getMinPathSize()))
            return;

        // wait for the connectivity check started in updateViews()
        while (pingResult == 0) {
            try {
                // Polls every 100 ms, blocking the thread that calls onMapReady() until the ping thread
                // writes a result.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Without a ping reply (1 or -1), only the offline image is drawn and googleMap is not
        // updated.
        if (pingResult != 2) {
            saveRouteImage();
            return;
        }
        this.googleMap = googleMap;
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(route.get(0), 14));
        // Each time the camera goes idle, the saved picture is marked stale, so the next share
        // click takes a fresh snapshot.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                pendingSnapshot = true;
            }
        });

        // A single point gets a Start marker; the polyline is added either way.
        if (route.size() == 1) {
            MarkerOptions markerOpt = new MarkerOptions();
            markerOpt.position(route.get(0));
            markerOpt.title("Start");
            googleMap.addMarker(markerOpt);
        }

        PolylineOptions polylineOpt = new PolylineOptions();
        polylineOpt.addAll(route);
        polylineOpt.width(10);
        polylineOpt.color(routeColor);
        polylineOpt.geodesic(true);
        routeLine = googleMap.addPolyline(polylineOpt);

        // If the file already exists, the share button appears at once. Otherwise a snapshot is
        // taken when the map finishes loading, and onSnapshotReady() reveals the button after
        // saving.
        shareFile = new File(activity.getDataDirPath() + "/" +
                rideData.getStartTime() + ".png");
        if (!shareFile.exists()) {
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    pendingSnapshot = true;
                    RecordFragment.this.googleMap.snapshot(snapshotCallback);
                }
            });
        } else {
            if (shareButton.getVisibility() != View.VISIBLE)
                shareButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The share button takes a new snapshot when pendingSnapshot is set; with the file already
     * saved, the callback then shares it. Otherwise it shares the saved file directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ic: //back
                activity.onBackPressed();
                break;
            case R.id.record_share: {
                if (pendingSnapshot)
                    googleMap.snapshot(snapshotCallback);
                else
                    shareSnapshot();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String param1 = getArguments().getString("param1");
            String param2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        activity = (MainActivity) getActivity();
        connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        routeColor = ContextCompat.getColor(activity, R.color.MediumAquamarine);
        monoTypeface = TypefaceCache.getInstance().loadTypeface(
                "fonts/consolaz.ttf");
        // Passes nulls to the activity's data callback and, only when that call returns true, to
        // its command list.
        if (activity.setDataCallback(null, null, null))
            activity.setCmdList(null);

        View rootView = inflater.inflate(R.layout.fragment_record, container, false);
        titleView = rootView.findViewById(R.id.record_title);
        backButton = rootView.findViewById(R.id.back_ic);
        backButton.setOnClickListener(this);
        shareButton = rootView.findViewById(R.id.record_share);
        shareButton.setOnClickListener(this);
        mapView = rootView.findViewById(R.id.map_view);
        // MapView needs each lifecycle step forwarded; onStart, onResume, onPause, onStop and
        // onDestroy below do the same.
        mapView.onCreate(savedInstanceState);
        distanceView = rootView.findViewById(R.id.distance_value);
        activeTimeView = rootView.findViewById(R.id.active_time_value);
        powerView = rootView.findViewById(R.id.power_used_value);
        caloriesView = rootView.findViewById(R.id.calories_value);
        avgSpeedView = rootView.findViewById(R.id.avg_speed_value);
        maxSpeedView = rootView.findViewById(R.id.max_speed_value);

        return rootView;
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        // Cleared so that a later updateViews() call reloads the record.
        rideData = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "onHiddenChange " + hidden);
        // Shown with no data loaded, the fragment reloads; data that is already loaded is kept and
        // only logged.
        if (!hidden) {
            if (rideData == null)
                updateViews();
            else
                Log.w(TAG, "onHiddenChanged false, mActiveData is not null, startTime " +
                        rideData.getStartTime());
        } else {
            // Hidden: drops the drawn route and the loaded data so the next showing starts over.
            if (routeLine != null) {
                routeLine.remove();
                googleMap.clear();
            }
            rideData = null;
            shareFile = null;
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        mapView.onResume();
        // Reloads only when hiding or destroying has cleared rideData, which avoids a second ping
        // and map request.
        if (rideData == null)
            updateViews();
        super.onResume();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        mapView.onStart();
        super.onStart();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }
}
