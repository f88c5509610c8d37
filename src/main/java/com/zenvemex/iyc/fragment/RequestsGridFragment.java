/*
 * Shows a list of requests in a GridView through DoubleRequestAdapter and passes reload requests
 * on to a RequestReloadDelegate. newInstance stores the list and retains the instance.
 * onViewCreated configures the grid and fills it, and updateGridView can swap in new data later.
 * reloadGridView creates the adapter on first use and afterwards only refreshes it; while no grid
 * exists, it does nothing.
 */
package com.zenvemex.iyc.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.adapter.DoubleRequestAdapter;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.util.ConnectivityUtils;
import com.zenvemex.iyc.util.RequestReloadDelegate;

import java.util.List;

public class RequestsGridFragment extends Fragment {
    private GridView mGridView;
    private List<Request> mRequests;
    /**
     * Must be set before refreshStarted runs with a connection, because it is called there without
     * a null check.
     */
    private RequestReloadDelegate reloadDelegate;
    private DoubleRequestAdapter requestAdapter;

    public static RequestsGridFragment newInstance(List<Request> requests) {
        RequestsGridFragment requestGridFragment = new RequestsGridFragment();
        requestGridFragment.mRequests = requests;

        requestGridFragment.setRetainInstance(true);
        return requestGridFragment;
    }

    public void setReloadDelegate(RequestReloadDelegate reloadDelegate) {
        this.reloadDelegate = reloadDelegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_request_gallery, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGridView = (GridView) view.findViewById(R.id.gridViewRequestGallery);
        mGridView.setSmoothScrollbarEnabled(true);
        mGridView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        mGridView.setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
        mGridView.setScrollingCacheEnabled(false);

        reloadGridView();
    }

    public void updateGridView(List<Request> requests) {
        // If this is called before the view exists, only the list is stored, and onViewCreated
        // shows it later.
        mRequests = requests;
        reloadGridView();
    }

    private void reloadGridView() {
        if (mGridView != null) {
            // Keyed on the grid's own adapter: a retained instance whose view was recreated has a
            // new grid with no adapter, so a fresh adapter is built from the current list.
            if (mGridView.getAdapter() == null) {
                requestAdapter = new DoubleRequestAdapter(getActivity(), mRequests);
                mGridView.setAdapter(requestAdapter);
            } else {
                requestAdapter.refresh(mRequests);
            }
        }
    }

    /**
     * Without a network connection this shows a toast and skips the reload; otherwise the delegate
     * does the reloading.
     */
    public void refreshStarted() {
        // Check for connection before reloading
        if (!ConnectivityUtils.haveNetworkConnection(getActivity().getApplicationContext())) {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_loading_entries), Toast.LENGTH_SHORT).show();
        } else {
            reloadDelegate.reloadRequests();
        }
    }
}
