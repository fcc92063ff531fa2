package com.bda.controller;

/**
 * Stand-in for the MOGA controller SDK's motion event: the stick axes, numbered as Android's.
 */
public class MotionEvent
{
	public static final int AXIS_X = android.view.MotionEvent.AXIS_X;
	public static final int AXIS_Y = android.view.MotionEvent.AXIS_Y;
}
