package com.bda.controller;

/**
 * Stand-in for the MOGA controller SDK's state event: which state changed, and to what.
 */
public class StateEvent
{
	private final int m_iState;
	private final int m_iAction;

	public StateEvent(int state, int action)
	{
		m_iState = state;
		m_iAction = action;
	}

	public int getState()
	{
		return m_iState;
	}

	public int getAction()
	{
		return m_iAction;
	}
}
