/*
 * Base for the app's fragments: each subclass supplies a title and handles clicks. Across
 * recreation it keeps whether the fragment was hidden, storing isHidden() on save and, when
 * created from saved state, committing a hide or show transaction on itself.
 */
package mps.mps_bike.common;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public abstract class BaseFragment extends Fragment implements View.OnClickListener  {
    public abstract String getTitle();

    // restores the hidden state saved in onSaveInstanceState
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a first creation, so no transaction is made then.
        if (savedInstanceState != null) {
            boolean isHidden = savedInstanceState.getBoolean("STATE_SAVE_IS_HIDDEN");

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            if (isHidden)
                ft.hide(this);
            else
                ft.show(this);
            ft.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        saveState.putBoolean("STATE_SAVE_IS_HIDDEN", isHidden());
        super.onSaveInstanceState(saveState);
    }
}
