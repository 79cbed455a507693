/*
 * Handler subclass that keeps the given Context and adds no message handling of its own.
 */
package com.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

@SuppressLint("HandlerLeak")
public class CycleViewPagerHandler extends Handler
{
	Context context;

	public CycleViewPagerHandler(Context context)
	{
		this.context = context;
	}
}
