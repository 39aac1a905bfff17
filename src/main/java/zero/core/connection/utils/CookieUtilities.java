/*
 * Static helpers over a list of Cookie objects: pick those with a given name, collect the distinct
 * names, or copy the list with each cookie cloned. Each method logs entry and exit at FINE and
 * returns a new collection, leaving the input list unchanged.
 */
package zero.core.connection.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;

public class CookieUtilities
{
	private static final String CLASS_NAME = CookieUtilities.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME);
	
	public static List<Cookie> getCookies(List<Cookie> cookies, String name)
	{
		// Checking the level first skips building the argument array when FINE logging is off.
		if (_logger.isLoggable(Level.FINE))
		{
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getCookies", "ENTRY cookies:{0} name:{1}", new Object[] {cookies, name});
		}
		
		List<Cookie> result = new ArrayList<Cookie>();
		for (Cookie cookie : cookies)
		{
			// The match is case-sensitive, and name must not be null because equals is called on
			// it; cookies keep their input order, and no match gives an empty list.
			if (name.equals(cookie.getName()))
			{
				result.add(cookie);
			}
		}
		
		if (_logger.isLoggable(Level.FINE))
		{
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getCookies", "EXIT result:{0}", new Object[] {result});
		}
		return result;
	}

	public static Set<String> getCookieNames(List<Cookie> cookies)
	{
		if (_logger.isLoggable(Level.FINE))
		{
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getCookieNames", "ENTRY cookies:{0}", new Object[] {cookies});
		}

		// A HashSet collapses repeated names into one entry and keeps no order.
		Set<String> result = new HashSet<String>();
		for (Cookie cookie : cookies)
		{
			result.add(cookie.getName());
		}
		
		if (_logger.isLoggable(Level.FINE))
		{
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getCookieNames", "EXIT result:{0}", new Object[] {result});
		}
		return result;
	}
	
	/**
	 * The list is cloned with each Cookie in it being cloned itself, so changes to the
	 * new list or its cookies do not affect the original ones.
	 * 
	 * @param cookies The list of cookies to be cloned.
	 * 
	 * @return The cloned list.
	 */
	public static List<Cookie> cloneCookies(List<Cookie> cookies)
	{
		if (_logger.isLoggable(Level.FINE))
		{
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "cloneCookies", "ENTRY cookies:{0}", new Object[] {cookies});
		}

		List<Cookie> result = new ArrayList<Cookie>();
		for (Cookie cookie : cookies)
		{
			result.add((Cookie)cookie.clone());
		}
		
		if (_logger.isLoggable(Level.FINE))
		{
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "cloneCookies", "EXIT result:{0}", new Object[] {result});
		}
		return result;
	}
}
