package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's policy: what a checker keeps of the licence server's answers.
 */
public interface Policy
{
	int NOT_LICENSED = 0x0231;
}
