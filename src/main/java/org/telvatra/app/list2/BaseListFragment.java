package org.telvatra.app.list2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import org.telvatra.app.R;

/**
 * A support Fragment around the @android:id/list AbsListView of the subclass's layout. Item clicks
 * go to onItemClick, which passes them on to onItemClicked. The Refresh menu item calls reset(),
 * which falls through refresh() to populateList() unless a subclass overrides one of them.
 */
public abstract class BaseListFragment extends Fragment {

    private AbsListView listView;
    private ListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (AbsListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                BaseListFragment.this.onItemClick((AbsListView) parent, v, position, id);
            }
        });
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
    }

    public AbsListView getListView() {
        return listView;
    }

    public ListAdapter getListAdapter() {
        return adapter;
    }

    public void setListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public void setAdapter(ListAdapter adapter) {
        setListAdapter(adapter);
    }

    public void onItemClick(AbsListView parent, View view, int position, long id) {
        onItemClicked(parent, view, position, id);
    }

    /**
     * Called for every item click; subclasses override it or onItemClick.
     */
    public void onItemClicked(AbsListView parent, View view, int position, long id) {
    }

    public void refresh() {
        populateList();
    }

    public void reset() {
        refresh();
    }

    public void populateList() {
        showFromTop();
    }

    public void reloadList() {
        showFromTop();
    }

    public void onCallbackRequested() {
        showFromTop();
    }

    /**
     * Shows the list again from its top. Once a subclass has cleared its adapter, the list's next
     * layout calls its scroll listener with an empty list, which requests the first page again.
     */
    private void showFromTop() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        addRefreshItem(menu);
    }

    /**
     * Adds the Refresh item once, whichever list fragments share the menu.
     */
    static void addRefreshItem(Menu menu) {
        if (menu.findItem(R.id.action_refresh) == null) {
            menu.add(Menu.NONE, R.id.action_refresh, Menu.NONE, R.string.refresh);
        }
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
