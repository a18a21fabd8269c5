/*
 * Stand-in for the ksoap2 SOAP client library, which no package registry here serves:
 * only the members that response.java calls (see README.md).
 * POSTs the envelope with HttpURLConnection, so the JVM's proxy and trust store settings apply.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE
{
	private final String url;

	public HttpTransportSE(String url)
	{
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", soapAction);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(envelope.toXml().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null)
			{
				throw new IOException("HTTP " + status);
			}
			try (InputStream reply = in)
			{
				envelope.parse(reply);
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
