package net.lannofen.emopic.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * A fragment that gets the back press first; on start it registers itself with a host that
 * implements BackHandledInterface.
 */
public abstract class BackHandledFragment extends Fragment {

    /**
     * Returns true when the back press was handled here.
     */
    public abstract boolean onBackPressed();

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof BackHandledInterface) {
            ((BackHandledInterface) getActivity()).setSelectedFragment(this);
        }
    }
}
