package com.peltabex.mediation.ads.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;

public class AdapterInitErrorTest
{
	/** The trace is 112 bytes, not whole 3-byte groups, so the encoder holds its last bytes until it is closed. */
	@Test
	public void theStackTraceIsStoredWholeAsBase64()
	{
		Exception failure = new IllegalStateException("adapter did not start")
		{
			@Override
			public void printStackTrace(PrintStream s) { s.println("\tat Adapter.load(Adapter.java:7)"); }
		};
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		PrintStream print = new PrintStream(expected);
		print.println(failure);
		failure.printStackTrace(print);
		print.flush();

		AdapterInitError error = new AdapterInitError("Adapter", 7, "1.0", null, failure);

		assertEquals(expected.toString(), new String(Base64.getDecoder().decode(error.getStackTrace())));
	}
}
