// Stand-in for the JDK's old JSSE provider class, gone since Java 13. It bears the name of the
// SunJSSE provider that the JDK installs, so adding it leaves the installed providers as they are.
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider
{
	public Provider()
	{
		// Registers no services, unlike the JDK class, which carried SunJSSE's.
		super("SunJSSE", "1.0", "Stand-in for the old JSSE provider class");
	}
}
