package com.evsavex.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * The game's texts for the toasts and dialogs, read from the strings file of the game data: UTF-8,
 * one key=value a line.
 */
public class StringsLoader
{
	private final HashMap<String, String> m_strings = new HashMap<String, String>();

	public StringsLoader(String path)
	{
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try
			{
				for (String line; (line = reader.readLine()) != null;)
				{
					int separator = line.indexOf('=');
					if (separator > 0)
					{
						m_strings.put(line.substring(0, separator), line.substring(separator + 1));
					}
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
			Log.e("StringsLoader", "cannot read the strings file " + path, e);
		}
	}

	public String getString(String key)
	{
		return m_strings.get(key);
	}
}
