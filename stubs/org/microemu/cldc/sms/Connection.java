/*
 * Stand-in SMS network for MicroEmulator: Connector.open("sms://...") reaches
 * this class. It refuses an address that is not a phone number, and delivers
 * each text by printing it and appending it, with its number, to the outbox
 * file (the system property "sms.outbox", by default sms-outbox.txt).
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		address = number(name);
		return this;
	}

	/** The phone number of an sms:// address, or an IOException. */
	private static String number(String address) throws IOException {
		String number = address.startsWith("sms://") ? address.substring(6) : address;
		if (!number.matches("\\+?[0-9]+")) {
			throw new IOException("Not a phone number: " + address);
		}
		return number;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			private String to = address;
			private String text;

			public String getAddress() {
				return to;
			}

			public void setAddress(String address) {
				to = address;
			}

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String payload) {
				text = payload;
			}
		};
	}

	public void send(Message message) throws IOException {
		String line = "SMS to " + number(message.getAddress()) + ": " + ((TextMessage) message).getPayloadText();
		System.out.println(line);
		Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
		out.write(line + "\n");
		out.close();
	}

	public void close() {
	}
}
