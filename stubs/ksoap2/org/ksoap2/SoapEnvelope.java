/*
 * Stand-in for the ksoap2 SOAP client library, which no package registry here serves:
 * only the members that response.java calls (see README.md).
 */
package org.ksoap2;

public class SoapEnvelope
{
	/** SOAP 1.1, the only version this stand-in writes. */
	public static final int VER11 = 110;
}
