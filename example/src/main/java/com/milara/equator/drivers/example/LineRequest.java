package com.milara.equator.drivers.example;

import com.milara.equator.core.devices.Message;
import com.milara.equator.core.devices.SimpleMessage;
import com.milara.equator.core.devices.StringMessageWithResponse;

/**
 * A one-line request of the line protocol; the device answers it with a line that starts with the same command.
 */
public class LineRequest extends StringMessageWithResponse {

	private String command;

	/**
	 * Constructor.
	 * @param command the command, without the line end.
	 */
	public LineRequest(String command) {
		this.command = command;
	}

	@Override
	public String getMessageString() {
		return command + "\n";
	}

	@Override
	public boolean validateResponse(String response) {
		return response.startsWith(command + " ");
	}

	@Override
	public Message processResponse(String response) {
		return new SimpleMessage(response.substring(command.length() + 1).getBytes());
	}
}
