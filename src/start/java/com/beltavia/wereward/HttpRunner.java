/*
 * Runs Robolectric tests with org.apache.http loaded by the JVM's class loader instead of the
 * sandbox's.
 */
package com.beltavia.wereward;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all (SDK 35) still ships a few stripped org.apache.http classes (conn.ssl.SSLSocketFactory,
 * params.HttpConnectionParams, ...). Robolectric's sandbox prefers android-all bytes for acquired classes,
 * which mixes them with httpclient 4.5.14 and breaks HTTPS. Let the JVM class loader serve org.apache.http.
 */
public class HttpRunner extends RobolectricTestRunner {
	public HttpRunner(Class<?> testClass) throws InitializationError { super(testClass); }

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the configuration the superclass builds for this method, so excluding that
		// package prefix is the only change.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
