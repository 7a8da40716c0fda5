/*
 * Reads an optional FilterOption from the "arg_filter" argument in onCreate, then shows that
 * filter's label in titleView once the view exists; with no filter the title view keeps whatever
 * visibility the layout gives it.
 */
package org.telvatra.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.telvatra.app.model.FilterOption;
import org.telvatra.app.list2.BaseListFragment;

/**
 * Base list fragment.
 */
public abstract class BaseFragment extends BaseListFragment {

    protected TextView titleView;

    protected FilterOption filter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Same key that BlogListFragment.newInstance stores its filter under.
            filter = args.getParcelable("arg_filter");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.titleView);
        if (filter != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(filter.getLabel());
        }
    }

}
