package com.bridemex.radarbot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Stacks child fragments in R.id.fragmentContainer. The first one added is tagged "root" and is
 * never removed by popFragment or Back.
 */
public class NavigationFragment extends ProAwareFragment {

    private void hideFragment(Fragment fragment) {
        // This fragment may be null
        if (fragment!=null) fragment.setMenuVisibility(false);
    }

    private void showFragment(Fragment fragment) {
        // This fragment may be null
        if (fragment!=null) fragment.setMenuVisibility(true);
    }

    public Fragment getCurrentFragment() {
        return isAdded() ? getChildFragmentManager().findFragmentById(R.id.fragmentContainer) : null;
    }

    public void replaceFragment(Fragment fragment) {
        // Only the entry added when the count is 0 gets the "root" tag, and that tag is the one
        // popToRoot passes.
        boolean isRootFragment = getChildFragmentManager().getBackStackEntryCount() == 0;
        String tag = isRootFragment ? "root" : null;

        // The outgoing fragment is hidden before the new one is added, so only the top fragment is
        // ever shown.
        hideFragment(getCurrentFragment());

        // Show fragment if we are resumed or visibility will be applied in 'markResumed'
        boolean visible = isResumed();
        fragment.setMenuVisibility(visible);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (!isRootFragment) {
            // Animate only when it's not the first fragment
            int animIn = R.anim.push_fragment_enter;
            int animOut = R.anim.push_fragment_exit;
            int animInv = R.anim.pop_fragment_enter;
            int animOutV = R.anim.pop_fragment_exit;
            transaction.setCustomAnimations(animIn, animOut, animInv, animOutV);
        }
        transaction.replace(R.id.fragmentContainer, fragment);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    public void popToRoot() {
        // Any exception is swallowed, so calling this with no "root" entry has no effect.
        try {
            getChildFragmentManager().popBackStackImmediate("root", 0);
            showFragment(getCurrentFragment());
        }
        catch(Exception ex) {}
    }

    public void popFragment() {
        int nFragments = getChildFragmentManager().getBackStackEntryCount();
        // With one or zero entries this does nothing, which keeps the root fragment in place.
        if (nFragments > 1) {
            hideFragment(getCurrentFragment());
            getChildFragmentManager().popBackStackImmediate();
            // The fragment below was hidden when the popped one was pushed.
            showFragment(getCurrentFragment());
        }
    }

    @Override
    public boolean onBackPressed() {
        // We don't need to handle Back when there are not more fragments
        boolean hasMoreFragments = getChildFragmentManager().getBackStackEntryCount() > 1;
        if (hasMoreFragments) {
            popFragment();
            // Back has been handled and should be consumed
            return true;
        }

        // Back has not been handled and is not consumed
        return false;
    }

    @Override
    public void markPaused() {
        // The parent state is updated first, then the top fragment's visibility follows it.
        super.markPaused();

        // Hide top fragment
        hideFragment(getCurrentFragment());
    }

    @Override
    public void markResumed() {
        super.markResumed();

        // Show top fragment
        showFragment(getCurrentFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.navigation, container, false);
    }
}
