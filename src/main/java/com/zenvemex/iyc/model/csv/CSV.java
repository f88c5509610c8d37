/*
 * Reads settings carried as query parameters of a stored URL, whose first four characters are
 * dropped before parsing. Column names come from exact parameter matches. Parameters named
 * "optional" are grouped by their bracketed index into CSVRowMetadata entries. Each getter parses
 * the URL afresh, and a parse failure makes it return null rather than throw.
 */
package com.zenvemex.iyc.model.csv;

import android.util.SparseArray;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class CSV {
	public String url;
	/**
	 * Both constructors set this to an empty list, so it is not null after construction.
	 */
	public ArrayList<CSVRow> csvs;

	public CSV() {
		csvs = new ArrayList<CSVRow>();
	}

	public CSV(String url) {
		this.url = url;
		csvs = new ArrayList<CSVRow>();
	}

	/**
	 * Throws on a null url or one shorter than four characters; every caller calls it inside a
	 * try, so that surfaces as a null result.
	 */
	public String getRightUrl()
	{
		return url.substring(4);
	}
	
	public String getColName()
	{
		return searchNameInParameters("col_name");
	}
	public String getColLatitude()
	{
		return searchNameInParameters("col_lat");
	}
	public String getColLongitude()
	{
		return searchNameInParameters("col_lng");
	}
	/**
	 * Builds only the entry for index 0: "optional[0][icon]" gives substring(9, 10) = "0". Parts
	 * missing for that index come back null from SparseArray.get, and a bad URL or a non-digit
	 * index makes the method return null.
	 */
	public CSVRowMetadata getFirstOptional() 
	{
		CSVRowMetadata optional = null;
		try{
			SparseArray<String> map_keys = new SparseArray<String>();
			SparseArray<String> map_values = new SparseArray<String>();
			SparseArray<String> icon_values = new SparseArray<String>();
			SparseArray<String> type_values = new SparseArray<String>();
			
			List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(getRightUrl()), "UTF-8");
			for (NameValuePair p : parameters)
			{				
				// The single-digit index follows "optional[" in the parameter name
				if (p.getName().contains("optional"))
				{
					if(p.getName().contains("[key]"))
						map_keys.put(Integer.parseInt(p.getName().substring(9, 10)), p.getValue());	
					else if(p.getName().contains("[value]"))
						map_values.put(Integer.parseInt(p.getName().substring(9, 10)), p.getValue());
					else if(p.getName().contains("[icon]"))
						icon_values.put(Integer.parseInt(p.getName().substring(9, 10)), p.getValue());
					else if(p.getName().contains("[type]"))
						type_values.put(Integer.parseInt(p.getName().substring(9, 10)), p.getValue());					
				}
			}
			optional = new CSVRowMetadata(map_keys.get(0),map_values.get(0),icon_values.get(0),type_values.get(0));	
			
		}catch(Exception e){
			
		}
		
		return optional;
	}
	/**
	 * Example: "optional[12][value]" has its first ']' at position 11, so substring(9, 11) = "12".
	 * Returns null only if parsing fails before the list is created.
	 */
	public ArrayList<CSVRowMetadata> getOptionals() 
	{
		ArrayList<CSVRowMetadata> optionals = null;
		try{
			SparseArray<String> map_keys = new SparseArray<String>();
			SparseArray<String> map_values = new SparseArray<String>();
			SparseArray<String> icon_values = new SparseArray<String>();
			SparseArray<String> type_values = new SparseArray<String>();
			
			List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(getRightUrl()), "UTF-8");
			for (NameValuePair p : parameters)
			{	
					
				if (p.getName().contains("optional"))
				{
					// The whole index between "optional[" and the first "]"
					int index = Integer.parseInt(p.getName().substring(9, p.getName().indexOf(']')));
					if(p.getName().contains("[key]"))
						map_keys.put(index, p.getValue());	
					else if(p.getName().contains("[value]"))
						map_values.put(index, p.getValue());
					else if(p.getName().contains("[icon]"))
						icon_values.put(index, p.getValue());
					else if(p.getName().contains("[type]"))
						type_values.put(index, p.getValue());					
				}
			}
			optionals = new ArrayList<CSVRowMetadata>();
			// Walks the indices that have a key, in order.
			for(int i=0; i<map_keys.size(); i++)
				try{
					// keyAt walks keys in ascending order, so indices given as 2, 0, 5 in the URL
					// come out as 0, 2, 5; indices that only have value, icon or type parts are
					// skipped.
					int index = map_keys.keyAt(i);
					// If building one entry throws, only that entry is skipped and the rest are
					// still added.
					optionals.add(new CSVRowMetadata(map_keys.get(index),map_values.get(index),icon_values.get(index),type_values.get(index)));
				}catch(Exception e){
					
				}
			
		}catch(Exception e){
			
		}
		
		return optionals;
	}
	/**
	 * Returns the value of the first parameter whose name equals name exactly, or null if none
	 * matches or the URL cannot be parsed.
	 */
	private String searchNameInParameters(String name)
	{
		try {
			List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(getRightUrl()), "UTF-8");

			for (NameValuePair p : parameters)
				if (p.getName().equals(name))
					return p.getValue();			
		} catch (Exception e) {}
		
		return null;
	}
	
}
