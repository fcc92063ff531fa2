package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's strict policy, which keeps nothing of the server's answer.
 */
public class StrictPolicy implements Policy
{
}
