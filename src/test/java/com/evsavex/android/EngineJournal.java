package com.evsavex.android;

/**
 * Reads the stand-in engine's journal: the calls that it has had since the last read, one line
 * each.
 */
public final class EngineJournal
{
	static
	{
		System.loadLibrary("lba");
	}

	public static native String take();
}
