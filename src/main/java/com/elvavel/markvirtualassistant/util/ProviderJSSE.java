/*
 * Defines a security Provider named HarmonyJSSE, version 1.0. It maps the TLS SSLContext and the
 * X509 key and trust manager factories to implementation class names, with TLSv1 as an alias of
 * TLS.
 */
package com.elvavel.markvirtualassistant.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class ProviderJSSE extends Provider {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "Util.JSSEProvider";

	public ProviderJSSE() {
		super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");

		// The entries are added inside doPrivileged so they run with this class's own permissions.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				put("SSLContext.TLS",
						"org.apache.harmony.xnet.provider.jsse.SSLContextImpl");
				put("Alg.Alias.SSLContext.TLSv1", "TLS");
				put("KeyManagerFactory.X509",
						"org.apache.harmony.xnet.provider.jsse.KeyManagerFactoryImpl");
				put("TrustManagerFactory.X509",
						"org.apache.harmony.xnet.provider.jsse.TrustManagerFactoryImpl");

				LogMark.d(LogMark.LOGTAG, TAG+"Provider running.");

				return null;
			}
		});
	}
}
