/*
 * Subclasses fill a holder from a cursor that has already been moved to its row. The adapter owns
 * the cursor it holds and closes it when swapCursor replaces it.
 */
package mps.mps_bike.common;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a Cursor: one item per row, the item id read from idColumn.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final Context context;
    private final String idColumn;
    private Cursor cursor;

    public CursorRecyclerAdapter(Context context, Cursor cursor, String idColumn) {
        this.context = context;
        this.cursor = cursor;
        this.idColumn = idColumn;
        // Stable ids rely on idColumn holding a distinct long for each row.
        setHasStableIds(true);
    }

    public Context getContext() {
        return context;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public abstract void bindViewHolder(VH holder, Cursor cursor, int position);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // If the cursor is null or cannot reach the row, the holder is left as it was.
        if (cursor != null && cursor.moveToPosition(position)) {
            bindViewHolder(holder, cursor, position);
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndex(idColumn));
        }
        return RecyclerView.NO_ID;
    }

    /**
     * Closes the old cursor and redraws the list from the new one.
     */
    public void swapCursor(Cursor newCursor) {
        // Swapping in the same cursor returns early, so a cursor still on screen is never closed.
        if (newCursor == cursor) {
            return;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        // Passing null closes the current cursor, and the list then reports zero items.
        if (oldCursor != null) {
            oldCursor.close();
        }
        notifyDataSetChanged();
    }
}
