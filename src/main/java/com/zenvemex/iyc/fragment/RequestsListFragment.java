/*
 * Lists requests in a ListView through RequestAdapter, optionally showing each request's distance
 * from a given user location, and lets the user pull the list down to ask for a reload.
 * newInstance captures the list, the distance flag and the location, and the retained instance
 * keeps them when its view is recreated. A pull calls refreshStarted, which either shows a
 * no-connection toast and ends the refresh at once or asks the RequestReloadDelegate to reload.
 * New data arrives through updateListView, which ends the refresh indicator and refreshes the
 * adapter.
 */
package com.zenvemex.iyc.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.adapter.RequestAdapter;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.util.ConnectivityUtils;
import com.zenvemex.iyc.util.RequestReloadDelegate;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class RequestsListFragment extends Fragment {
    private ListView requestsListView;
    private List<Request> mRequests;
    private boolean show_distance = false;
    private PullToRefreshLayout pullToRefreshLayout;
    private RequestReloadDelegate reloadDelegate;
    private Location userLocation;
    private RequestAdapter requestAdapter;

    public static RequestsListFragment newInstance(List<Request> requests) {
        // Defaults to showing no distances and to a null location.
        return newInstance(requests, false, null);
    }

    public static RequestsListFragment newInstance(List<Request> requests, boolean show_distance, Location location) {
        RequestsListFragment requestsListFragment = new RequestsListFragment();
        requestsListFragment.mRequests = requests;
        requestsListFragment.show_distance = show_distance;

        requestsListFragment.setRetainInstance(true);
        requestsListFragment.userLocation = location;
        return requestsListFragment;
    }

    public void setReloadDelegate(RequestReloadDelegate reloadDelegate) {
        this.reloadDelegate = reloadDelegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_requests_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        requestsListView = (ListView) view.findViewById(R.id.requestsListListView);
        requestsListView.setDivider(getActivity().getResources().getDrawable(R.drawable.drawable_grey));
        // The divider height is in pixels.
        requestsListView.setDividerHeight(2);
        requestsListView.setSmoothScrollbarEnabled(true);
        requestsListView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        requestsListView.setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
        requestsListView.setScrollingCacheEnabled(false);
        // Clears any item click listener, so taps are not handled at list level.
        requestsListView.setOnItemClickListener(null);

        reloadListView();

        // start PullToRefresh
        pullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.requestsListFatherLayout);

        // A pull covering 0.75 of the layout's height starts a refresh, and the header minimizes
        // after 1000 ms. Every child view can start a pull.
        ActionBarPullToRefresh.from(getActivity())
                .options(Options.create()
                        .scrollDistance(0.75f)
                        .minimize(1000).build())
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        refreshStarted();
                    }
                })
                .setup(pullToRefreshLayout);

    }

    @Override
    public void onResume(){
        // Each resume reapplies the stored list, refreshing the attached adapter instead of
        // creating a new one.
        super.onResume();
        reloadListView();
    }

    // Fills up or updates the list with content
    public void updateListView(List<Request> requests) {
        // Hide indeterminate progress bar
        if (pullToRefreshLayout != null) {
            // The indicator ends here even if the new list is unchanged, so any delivery completes
            // a pending refresh.
            pullToRefreshLayout.setRefreshComplete();
        }

        mRequests = requests;
        reloadListView();
    }

    private void reloadListView() {
        if (requestsListView != null) {
            // A retained instance gets a new ListView without adapter when its view is recreated
            if (requestAdapter == null || requestsListView.getAdapter() == null) {
                // The adapter captures show_distance and userLocation when it is created; since
                // only newInstance sets them, later refreshes change only the list.
                requestAdapter = new RequestAdapter(getActivity(), mRequests, show_distance, userLocation);
                requestsListView.setAdapter(requestAdapter);
            } else {
                requestAdapter.refresh(mRequests);
            }
        }
    }

    public void refreshStarted() {
        // Check for connection before reloading
        if (!ConnectivityUtils.haveNetworkConnection(getActivity().getApplicationContext())) {
            Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.error_loading_request), Toast.LENGTH_SHORT).show();
            // Ended here because no updateListView will follow when no reload was started.
            pullToRefreshLayout.setRefreshComplete();
        } else {
            // The refresh indicator keeps running until updateListView is called with the new
            // data.
            reloadDelegate.reloadRequests();
        }
    }
}
