/*
 * Refreshes a stale jurisdiction through chained asynchronous calls, each callback starting the
 * next step: details, then services if the requests module is on, then news categories if the news
 * module is on, then alert categories if the alerts module is on. The optional completion handler
 * receives the final result, or the failure of the details or services step.
 */
package com.zenvemex.iyc.util;

import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.NewsService;
import com.zenvemex.iyc.service.ServiceUtils;

public class JurisdictionLoader {

  public static void loadJurisdiction(final Jurisdiction jurisdiction, final ServiceUtils.CompletionHandlerWithError completionHandler) {
    // Reloads only when more than UpdateTimes.JURISDICTION minutes have passed: 6 minutes since
    // the last reload triggers a fetch, exactly 5 does not, and a fresh jurisdiction reports
    // success without any request.
    if (Utils.minutesSinceDate(jurisdiction.getReloaded_at()) > UpdateTimes.JURISDICTION) {
      JurisdictionService.loadJurisdictionDetails(jurisdiction, new ServiceUtils.CompletionHandlerWithError() {
        @Override
        public void call(boolean success, GsonOpen010Error error) {
          if (success) {
            loadJurisdictionServices(jurisdiction, completionHandler);
          } else if (error != null && error.code >= 501 && completionHandler != null) {
            completionHandler.call(false, error);
          } else if (completionHandler != null) {
            completionHandler.call(false, null);
          }
        }
      });
    } else if (completionHandler != null) {
      completionHandler.call(true, null);
    }
  }

  private static void loadJurisdictionServices(final Jurisdiction jurisdiction, final ServiceUtils.CompletionHandlerWithError completionHandler) {
    if (jurisdiction.getModule_requests()) {
      JurisdictionService.loadServices(new ServiceUtils.CompletionHandlerWithError() {
        @Override
        public void call(boolean success, GsonOpen010Error error) {
          if (success && completionHandler != null) {
            loadJurisdictionNewsCategories(jurisdiction, completionHandler);
          } else if (completionHandler != null) {
            // A failed services load ends the chain here, so news and alert categories are not
            // loaded.
            completionHandler.call(false, error);
          }
        }
      });
    } else if (completionHandler != null) {
      loadJurisdictionNewsCategories(jurisdiction, completionHandler);
    }
  }

  private static void loadJurisdictionNewsCategories(final Jurisdiction jurisdiction, final ServiceUtils.CompletionHandlerWithError completionHandler) {
    if (jurisdiction.getModule_news()) {
      JurisdictionService.loadNewsCategories(new ServiceUtils.CompletionHandlerWithError() {
        @Override
        public void call(boolean success, GsonOpen010Error error) {
          if (success) {
            NewsService.updateNewsCategoriesForCurrentJurisdiction(true, null);
          }
          // The news category outcome does not affect the chain; on failure the alert step still
          // runs.
          loadJurisdictionAlertCategories(jurisdiction, completionHandler);
        }
      });
    } else {
      loadJurisdictionAlertCategories(jurisdiction, completionHandler);
    }
  }

  private static void loadJurisdictionAlertCategories(final Jurisdiction jurisdiction, final ServiceUtils.CompletionHandlerWithError completionHandler) {
    if (jurisdiction.getModule_alerts()) {
      JurisdictionService.loadAlertCategories(new ServiceUtils.CompletionHandlerWithError() {
        @Override
        public void call(boolean success, GsonOpen010Error error) {
          if (completionHandler != null) {
            // Success is reported whether or not the alert category load succeeded.
            completionHandler.call(true, null);
          }
        }
      });
    } else if (completionHandler != null) {
      completionHandler.call(true, null);
    }
  }
}
