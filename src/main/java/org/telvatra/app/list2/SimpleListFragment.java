package org.telvatra.app.list2;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.telvatra.app.R;

/**
 * A support ListFragment whose Refresh menu item calls reset(), which falls through to
 * populateList() unless a subclass overrides it.
 */
public abstract class SimpleListFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Keeps the Refresh item on every page of a pager, so that it reloads them all: a pager hides
     * the menus of the pages it does not show, and each such change would rebuild the whole menu,
     * the search box with it.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(true);
    }

    public void setAdapter(ListAdapter adapter) {
        setListAdapter(adapter);
    }

    public void reset() {
        populateList();
    }

    public void populateList() {
        refreshList();
    }

    /**
     * Shows the list again from its top. Once a subclass has cleared its adapter, the list's next
     * layout calls its scroll listener with an empty list, which requests the first page again.
     */
    public void refreshList() {
        if (getView() != null) {
            getListView().setSelection(0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        BaseListFragment.addRefreshItem(menu);
    }

    /**
     * Returns false after a reset, so every list fragment on screen resets too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            reset();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }
}
