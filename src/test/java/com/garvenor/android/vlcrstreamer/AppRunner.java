package com.garvenor.android.vlcrstreamer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the app's own httpclient 4.5: android-all holds a few org.apache.http classes
 * (SSLSocketFactory among them) that the sandbox would prefer, which breaks the app's https requests.
 */
public class AppRunner extends RobolectricTestRunner
{
	public AppRunner(Class<?> c) throws InitializationError
	{
		super(c);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m)
	{
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m)).doNotAcquirePackage("org.apache.http").build();
	}
}
