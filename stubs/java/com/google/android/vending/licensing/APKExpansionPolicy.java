package com.google.android.vending.licensing;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the licence library's APK expansion policy: it keeps the expansion files (name, URL,
 * size) that a licensed answer lists. The licence server's stand-in never licenses, so it stays
 * empty.
 */
public class APKExpansionPolicy implements Policy
{
	private final List<String> m_names = new ArrayList<String>();
	private final List<String> m_urls = new ArrayList<String>();
	private final List<Long> m_sizes = new ArrayList<Long>();

	public int getExpansionURLCount()
	{
		return m_urls.size();
	}

	public String getExpansionURL(int index)
	{
		return m_urls.get(index);
	}

	public String getExpansionFileName(int index)
	{
		return m_names.get(index);
	}

	public long getExpansionFileSize(int index)
	{
		return m_sizes.get(index);
	}
}
