/*
 * Binds rows of a recorded-activity cursor to list items. Each item shows a stored snapshot image,
 * and the first item of each day also gets a header with the date and that day's total distance.
 * bindViewHolder fills dayStamps with one local-midnight stamp per position and compares each
 * stamp with the previous position's to decide whether the header shows. Clicking an item's
 * content marks it selected and hands its row to MainActivity for the detail screen. Clicking
 * delete asks for confirmation, then removes the record, its image files and its share of the day
 * record, re-queries the cursor and notifies the removal.
 */
package mps.mps_bike.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import mps.mps_bike.R;
import mps.mps_bike.common.BikeProtocol;
import mps.mps_bike.common.BikeUtils;
import mps.mps_bike.common.CursorRecyclerAdapter;
import mps.mps_bike.common.Units;
import mps.mps_bike.db.DbContract;

public class ActivitiesCursorAdapter extends CursorRecyclerAdapter<ActivitiesCursorAdapter.ActivityViewHolder> {
    // start-of-day timestamp per list position; 0 marks a position not yet computed
    private final ArrayList<Long> dayStamps = new ArrayList<>();
    /**
     * Position last opened for detail, or -1; clearSelection rebinds that position and then resets
     * this to -1.
     */
    private int selectedPosition = -1;
    /**
     * Column index of epochtime in the current cursor; it is re-read on every swap so
     * bindViewHolder reads the right column.
     */
    private int epochColumn = -1;
    private Context context;
    /**
     * One Calendar reused by every bind to truncate an epoch time to local midnight of the same
     * day.
     */
    private Calendar calendar;
    /**
     * Directory holding the per-activity PNG snapshots, named by epoch time.
     */
    private String activityFolder;

    /**
     * The listener argument is neither stored nor used here.
     */
    public ActivitiesCursorAdapter(Context context, Cursor cursor,
                                   String activityFolder, ActivitiesFragment.ActivitiesCallback listener) {
        super(context, cursor, "epochtime");
        this.context = context;
        readEpochColumn(cursor);
        calendar = Calendar.getInstance();
        this.activityFolder = activityFolder;
    }

    private void deleteFile(String path) {
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Example for the day record: a day holding 10.0 distance over 2 activities, losing an
     * activity of 4.0, becomes 6.0 over 1; losing its last activity deletes the day record
     * instead. Removing the stamp at this position shifts later stamps down by one, matching the
     * rows that move up in the re-queried cursor.
     */
    private void deleteActivity(int position, long epochTime, float distance) {
        DbContract.Records.deleteActiveRecord(getContext(), epochTime);
        String path = activityFolder + "/" + epochTime + ".png";
        deleteFile(path);
        // Both image names that bindViewHolder may load are removed, since either one may be the
        // file that exists.
        path = activityFolder + "/" + epochTime + "null" + ".png";
        deleteFile(path);
        long dayStampValue = dayStamps.get(position);
        dayStamps.remove(position);
        Cursor cursor = DbContract.Records.getDayRecord(context, dayStampValue);
        if (cursor != null) {
            float dayDistance = cursor.getFloat(cursor.getColumnIndex("distance")) - distance;
            int activityCounts = cursor.getInt(cursor.getColumnIndex("activitycounts")) - 1;
            cursor.close();
            if (activityCounts > 0) {
                DbContract.Records.updateDayRecord(context, dayStampValue, dayDistance, activityCounts);
            } else {
                DbContract.Records.deleteDayRecord(context, dayStampValue);
            }
        }
        // The cursor is re-queried before notifying so the adapter's row count already excludes
        // the deleted row.
        swapCursor(DbContract.Records.getFirstActiveRecord(getContext()));
        notifyItemRemoved(position);
    }

    private void readEpochColumn(Cursor cursor) {
        if (cursor != null) {
            epochColumn = cursor.getColumnIndex("epochtime");
        }
    }

    public void clearSelection() {
        notifyItemChanged(selectedPosition);
        selectedPosition = -1;
    }

    /**
     * dayStamps persists across binds. If a position is bound out of order, for example 5 while
     * only 0 and 1 are stored, 0 placeholders are put at 2 to 4 so list indexes stay aligned with
     * cursor positions.
     */
    @Override
    public void bindViewHolder(ActivityViewHolder viewHolder, Cursor cursor, int position) {
            Long epochTime = cursor.getLong(epochColumn);

            // A stamp is computed here when the list has no entry yet for this position or holds
            // a 0 placeholder for it. An existing stamp is left as is.
            if (position >= dayStamps.size() || 0 == dayStamps.get(position)) {
                if (position > dayStamps.size()) {
                    for (int i = dayStamps.size(); i < position; i++) {
                        dayStamps.add(i, 0L);
                    }
                }
                // Truncates to local midnight, e.g. 14:37:12.500 becomes 00:00:00.000 of the same
                // day, so all activities of one day share one stamp.
                calendar.setTimeInMillis(epochTime);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                if (position < dayStamps.size())
                    dayStamps.set(position, calendar.getTimeInMillis());
                else
                    dayStamps.add(position, calendar.getTimeInMillis());
            }

            // The previous row may still hold a placeholder when rows are bound out of order. Its
            // stamp is then computed by moving the cursor back one row, since the header decision
            // needs both stamps.
            if (position > 0) {
                if (0 == dayStamps.get(position - 1)) {

                    cursor.moveToPosition(position - 1);
                    calendar.setTimeInMillis(cursor.getLong(epochColumn));
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    dayStamps.set(position - 1, calendar.getTimeInMillis());
                }
            }

            // The header is hidden when this row's day equals the previous row's day; position 0
            // always shows it.
            if (position > 0 && dayStamps.get(position).longValue() == dayStamps.get(position - 1).longValue()) {
                viewHolder.dateTitleView.setVisibility(View.GONE);
            } else {
                if (viewHolder.dateTitleView.getVisibility() != View.VISIBLE) {
                    viewHolder.dateTitleView.setVisibility(View.VISIBLE);
                }

                // The day total comes from the separate day record, not from summing rows. It is
                // scaled by the distance unit and printed with two decimals, e.g. 12.345 at scale
                // 1 gives 12.35 followed by the unit label. When no day record is returned, the
                // distance text keeps whatever the recycled view showed last.
                Cursor distanceCursor = DbContract.Records.getDayRecord(context, dayStamps.get(position));
                if (distanceCursor != null) {
                    float dayDistance = distanceCursor.getFloat(distanceCursor.getColumnIndex("distance"));
                    viewHolder.distanceText.setText(String.format("%.2f %s", dayDistance * Units.getScale(Units.UnitType.DISTANCE), Units.getUnitLabel(Units.UnitType.DISTANCE)));
                    distanceCursor.close();
                }
                viewHolder.dateText.setText(BikeProtocol.dayHeaderFormat.format(dayStamps.get(position)));
            }
            // Skips reloading the image when the holder already shows this epoch.
            if (viewHolder.epochTime != epochTime) {
                // The plain epoch.png name is preferred, with the "null" variant as fallback; if
                // neither decodes, createFromPath returns null and the default drawable is shown.
                File f = new File(activityFolder + "/" + epochTime + ".png");
                if (!f.exists()) {
                    f = new File(activityFolder + "/" + epochTime + "null" + ".png");
                }
                Drawable image = Drawable.createFromPath(f.getPath());
                if (image != null) {
                    viewHolder.contentView.setBackground(image);
                } else {
                    viewHolder.contentView.setBackgroundResource(R.drawable.activity_111);
                }
                viewHolder.epochTime = epochTime;
            }
            // Stored so onClick and the delete dialog act on this row's cursor position.
            viewHolder.position = position;
    }

    @Override
    public ActivityViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_item, parent, false);
        return new ActivityViewHolder(itemView);
    }

    /**
     * The column index is read before the handover so any bind triggered by the swap sees the new
     * cursor's index.
     */
    @Override
    public void swapCursor(Cursor newCursor) {
        readEpochColumn(newCursor);
        super.swapCursor(newCursor);
    }

    /**
     * Holds one item's views plus the epoch and position of the row it last showed; both clickable
     * areas route to onClick.
     */
    class ActivityViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView dateText;
        TextView distanceText;
        View dateTitleView;
        View contentView;
        View deleteView;
        long epochTime;
        /**
         * Stays -1 until the first bind; onClick then fails moveToPosition and only logs a
         * warning.
         */
        int position = -1;

        public ActivityViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.date);
            distanceText = itemView.findViewById(R.id.acc_distance);
            dateTitleView = itemView.findViewById(R.id.date_title);
            contentView = itemView.findViewById(R.id.content);
            deleteView = itemView.findViewById(R.id.delete);
            contentView.setOnClickListener(this);
            deleteView.setOnClickListener(this);
        }

        /**
         * Reads figures from the row the caller already positioned the cursor on and passes them
         * to MainActivity.saveRecord, then calls switchFragment(4, true). The context must be a
         * MainActivity for these casts to hold.
         */
        private void showActivityDetail(Cursor cursor, long epochTime) {
            float distance = cursor.getFloat(cursor.getColumnIndex("distance"));
            float averageSpeed = cursor.getFloat(cursor.getColumnIndex("avgspeed"));
            float maxSpeed = cursor.getFloat(cursor.getColumnIndex("maxspeed"));
            int calories = cursor.getInt(cursor.getColumnIndex("calories"));
            int powerUsage = cursor.getInt(cursor.getColumnIndex("powerusage"));
            long activeTime = cursor.getLong(cursor.getColumnIndex("activetime"));
            String path = cursor.getString(cursor.getColumnIndex("path"));
            BikeUtils.hasEnoughStorage(((MainActivity) getContext()).getDataDirPath(), true);
            ((MainActivity) getContext()).saveRecord(
                    epochTime, activeTime, distance, averageSpeed, maxSpeed, calories, powerUsage, path);
            ((MainActivity) getContext()).switchFragment(4, true);
        }

        /**
         * Moves the adapter's cursor to this holder's position before reading anything. The
         * content area opens the detail view, and delete builds a confirmation dialog. The
         * distance is read when the dialog is built, but the positive button reads the holder's
         * position and epochTime at the moment it is pressed.
         */
        @Override
        public void onClick(final View view) {
            final Cursor cursor = getCursor();
            if (cursor.moveToPosition(position)) {
                switch (view.getId()) {
                    case R.id.content:
                        selectedPosition = position;
                        showActivityDetail(cursor, epochTime);
                        break;
                    case R.id.delete:
                        final float distance = cursor.getFloat(cursor.getColumnIndex("distance"));
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.title_remove_activity).setMessage(R.string.content_remove_activity)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteActivity(position, epochTime, distance);
                            }
                        });
                        builder.create().show();
                        break;
                }
            } else {
                Log.w("ActivitiesCursorAdapter", "selected,  cursor.moveToPosition fail " + position);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + dateText.getText() + "'";
        }
    }

}
