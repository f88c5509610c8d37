/*
 * Lists the user's own requests, using the request list, filter and updateData that it inherits.
 * The list is read from local storage with the filter's predicate on creation and again on resume
 * when the filter has changed. The server is asked for the user's requests on creation when
 * ApplicationController says an update is due, and on each reloadRequests, after which storage is
 * read again. An empty result shows a dialog offering to create a new request or leave.
 */
package com.zenvemex.iyc.activity.request;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.FilterStatusAndServices;
import com.zenvemex.iyc.util.Utils;

public class UserRequestsListActivity extends RequestAbstractListActivity {

    @Override
    public void reloadRequests() {
        JurisdictionService.loadMyRequests(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                // Storage is read again whatever the outcome, so stored requests show even after a
                // failed call.
                UserRequestsListActivity.this.requests = Request.getMyRequests(filter.getPredicate());
                updateData();
                if (error != null && error.code >= 501) {
                    ServicesErrorHandler.globalErrorHandler(error, UserRequestsListActivity.this);
                }
            }
        });
    }

    @Override
    public boolean showPerimeter() {
        return false;
    }

    @Override
    public void initFilter() {
        filter = new FilterStatusAndServices(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The stored list is read before initView, so saved requests appear before any server
        // answer.
        requests = Request.getMyRequests(filter.getPredicate());

        getSupportActionBar().setTitle(R.string.title_request_user_list);
        initView();
        // Without a due update no server call is made and the empty check uses stored data.
        if (ApplicationController.getShouldUpdateMyRequests()) {
            JurisdictionService.loadMyRequests(new ServiceUtils.CompletionHandlerWithError() {
                @Override
                public void call(boolean success, GsonOpen010Error error) {
                    UserRequestsListActivity.this.requests = Request.getMyRequests(filter.getPredicate());
                    updateData();
                    // An empty list shows the dialog and skips the error handler; only a non-empty
                    // list passes an error with code 501 or above to the global handler.
                    if (requests == null || requests.size() == 0) {
                        noUserRequest();
                    }
                    else {
                        if (error != null && error.code >= 501) {
                            ServicesErrorHandler.globalErrorHandler(error, UserRequestsListActivity.this);
                        }
                    }
                }
            });
        }
        else {
            if (requests == null || requests.size() == 0) {
                noUserRequest();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A changed filter re-reads storage only, with no server call.
        if (filter.didChange()) {
            requests = Request.getMyRequests(filter.getPredicate());
            updateData();
        }
    }

    private void noUserRequest() {
        // The first button opens NewRequestActivity and finishes this screen; the second only
        // finishes it.
        AlertDialog dialog = Utils.noUserRequests(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(UserRequestsListActivity.this, NewRequestActivity.class));
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.show();
    }
}
