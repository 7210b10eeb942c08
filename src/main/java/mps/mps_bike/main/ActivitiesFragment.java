/*
 * Shows the recorded activities in a RecyclerView backed by ActivitiesCursorAdapter. onCreate
 * builds the adapter from DbContract's first-active-record cursor and MainActivity's data
 * directory, so the same adapter is reused when the view is recreated. onCreateView detaches
 * MainActivity's data callback, picks a linear or grid layout from the column-count argument and
 * attaches the adapter. When the fragment is shown again while MainActivity reports itself
 * suspended, the adapter's selection is cleared.
 */
package mps.mps_bike.main;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mps.mps_bike.R;
import mps.mps_bike.common.BaseFragment;
import mps.mps_bike.db.DbContract;

/**
 * A fragment representing a list of recorded activities.
 */
public class ActivitiesFragment extends BaseFragment {

    private ActivitiesCursorAdapter adapter;
    private MainActivity activity;
    /**
     * Taken from the "column-count" argument; 1 or less gives a vertical list, and larger values
     * give a grid with that many columns.
     */
    private int columnCount = 1;

    @Override
    public String getTitle() {
        return "Activities";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_ic:
                activity.onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ActivitiesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
        // The host must be a MainActivity, or this cast throws.
        activity = (MainActivity) getActivity();
        Cursor newCursor = DbContract.Records.getFirstActiveRecord(activity);
        adapter = new ActivitiesCursorAdapter(activity, newCursor, activity.getDataDirPath(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("Activities","onCreateView");

        // Passing nulls detaches any live data listener; the command list is cleared only when
        // that call returns true.
        if (activity.setDataCallback(null,null,null)) {
                activity.setCmdList(null);
        }
        View view = inflater.inflate(R.layout.fragment_activity_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.history_list);
        view.findViewById(R.id.back_ic).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.title_name)).setText("Activities");
        // Set the recyclerView.
        Context context = view.getContext();
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        recyclerView.setAdapter(adapter);
        // The cast holds for both layout choices, since GridLayoutManager extends
        // LinearLayoutManager, and the divider follows its orientation.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()));
        activity.setSuspended(false);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The selection is cleared only on becoming visible, and only if MainActivity was
        // suspended meanwhile.
        if (!hidden) {
            if (activity.isSuspended()) {
                adapter.clearSelection();
                activity.setSuspended(false);
            }
        }

    }

    @Override
    public void onStart(){
        Log.d("Activities","onStart");
        super.onStart();
    }
    /**
     * Empty type; the adapter accepts one as a constructor argument, but this fragment passes
     * null.
     */
    public interface ActivitiesCallback {
    }
}
