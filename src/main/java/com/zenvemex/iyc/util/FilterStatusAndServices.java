package com.zenvemex.iyc.util;

import android.database.DatabaseUtils;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The status and service choice of the request lists. It starts with every status and every
 * service of the current jurisdiction selected; the filter editor toggles them and the lists read
 * the SQL condition back.
 */
public class FilterStatusAndServices
{
	private final boolean filteringMyRequests;
	private final List<String> visibleStatus = Arrays.asList(Request.STATUS_OPEN, Request.STATUS_VALIDATION,
			Request.STATUS_PROGRESS, Request.STATUS_CLOSED);
	private final List<String> selectedStatus;
	private final List<Service> services;
	private final List<Service> selectedServices;
	private boolean changed;

	public FilterStatusAndServices(boolean filteringMyRequests)
	{
		this.filteringMyRequests = filteringMyRequests;
		selectedStatus = new ArrayList<String>(visibleStatus);
		services = ApplicationController.getCurrentJurisdiction().getChildServices();
		selectedServices = new ArrayList<Service>(services);
	}

	public boolean isFilteringMyRequests()
	{
		return filteringMyRequests;
	}

	public List<String> getVisibleStatus()
	{
		return visibleStatus;
	}

	public List<Service> getServices()
	{
		return services;
	}

	public boolean hasStatus(String status)
	{
		return selectedStatus.contains(status);
	}

	public boolean hasService(Service service)
	{
		return selectedServices.contains(service);
	}

	public void toggleStatus(String status)
	{
		if (!selectedStatus.remove(status))
		{
			selectedStatus.add(status);
		}
		changed = true;
	}

	public void toggleService(Service service)
	{
		if (!selectedServices.remove(service))
		{
			selectedServices.add(service);
		}
		changed = true;
	}

	/**
	 * True once after a toggle, then false until the next toggle.
	 */
	public boolean didChange()
	{
		boolean didChange = changed;
		changed = false;
		return didChange;
	}

	/**
	 * A condition on the Request columns, never empty. Nothing is restricted while everything is
	 * selected; otherwise only the selected statuses ("closed" also takes "reject") and services
	 * pass. The values are written into the SQL as escaped literals, because the callers bind only
	 * the jurisdiction id.
	 */
	public String getPredicate()
	{
		String predicate = "1 = 1";
		if (selectedStatus.size() < visibleStatus.size())
		{
			List<String> statuses = new ArrayList<String>(selectedStatus);
			if (selectedStatus.contains(Request.STATUS_CLOSED))
			{
				statuses.add(Request.STATUS_REJECTED);
			}
			predicate += " AND " + Request.COLUMN_STATUS + " IN (" + joinEscaped(statuses) + ")";
		}
		if (selectedServices.size() < services.size())
		{
			List<String> codes = new ArrayList<String>();
			for (Service service : selectedServices)
			{
				codes.add(service.getService_code());
			}
			predicate += " AND " + Request.COLUMN_SERVICE_CODE + " IN (" + joinEscaped(codes) + ")";
		}
		return predicate;
	}

	private static String joinEscaped(List<String> values)
	{
		StringBuilder result = new StringBuilder();
		for (String value : values)
		{
			if (result.length() > 0)
			{
				result.append(", ");
			}
			result.append(DatabaseUtils.sqlEscapeString(value));
		}
		return result.toString();
	}
}
