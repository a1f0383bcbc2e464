/*
 * Connects a pairing view to a pairing client. Outside events pass through onEvent, which stores
 * the serial number, grouped options and send period carried by Initialize, Connected or
 * Disconnected, and picks the matching view state. connect hands those stored values, plus the pin
 * set by updatePinCode, to the client's start. An Initialize or Disconnected event should
 * therefore come before connect; otherwise start receives null and zero.
 */
package com.dorsatix.ui.urcap.gui.telemetry;

import com.dorsatix.ui.urcap.gui.GroupedOptions;

public class PairingPresenter {

	/**
	 * Dispatch is by instanceof in a fixed order, and an event matching no branch, including a
	 * plain Event, changes nothing. Connected refreshes only groupedOptions and ignores its pin,
	 * serial and period.
	 */
	public void onEvent(Event event) {
		if (event instanceof Event.Initialize) {
			Event.Initialize e = (Event.Initialize) event;
			serialNumber = e.serialNumber;
			groupedOptions = e.groupedOptions;
			messageSendPeriodMillis = e.messageSendPeriodMillis;
			view.showConnecting();
		} else if (event instanceof Event.Connected) {
			Event.Connected e = (Event.Connected) event;
			groupedOptions = e.groupedOptions;
			view.showConnected();
		} else if (event instanceof Event.Disconnected) {
			Event.Disconnected e = (Event.Disconnected) event;
			serialNumber = e.serialNumber;
			groupedOptions = e.groupedOptions;
			messageSendPeriodMillis = e.messageSendPeriodMillis;
			view.showPair(serialNumber);
		} else if (event instanceof Event.InternetConnectionLostError) {
			// Lost internet and a general ConnectionError both lead to showErrorConnection; the
			// ConnectionError reason is not passed to the view.
			view.showErrorConnection();
		} else if (event instanceof Event.IncorrectPinCodeError) {
			view.showErrorIncorrectPinCode();
		} else if (event instanceof Event.IncompatibleSoftwareError) {
			view.showErrorIncompatibleSoftware();
		} else if (event instanceof Event.IncorrectTimeError) {
			view.showErrorIncorrectTime();
		} else if (event instanceof Event.ConnectionError) {
			view.showErrorConnection();
		}
	}

	private GroupedOptions groupedOptions;
	private long messageSendPeriodMillis;

	public PairingPresenter(PairingDevicesView view, PairingDevicesProxyClient service) {
		this.view = view;
		this.service = service;
	}

	private final PairingDevicesView view;
	private final PairingDevicesProxyClient service;
	private String serialNumber;
	private String currentPinCode;

	/**
	 * Shows the connecting state before calling start. The pin is null until updatePinCode runs
	 * and empty after disconnect.
	 */
	public void connect() {
		view.showConnecting();
		service.start(currentPinCode, serialNumber, groupedOptions, messageSendPeriodMillis);
	}

	public void updatePinCode(String value) {
		currentPinCode = value;
	}

	/**
	 * Stops the client first, then clears the pin, so the next connect sends an empty pin unless
	 * updatePinCode is called again.
	 */
	public void disconnect() {
		service.stop();
		currentPinCode = "";
		view.showDisconnecting();
	}

	/**
	 * Returns the view to pairing with the last stored serial number and leaves the client
	 * untouched.
	 */
	public void startOver() {
		view.showPair(serialNumber);
	}

	public interface PairingDevicesProxyClient {
		void start(String pinCode, String serial, GroupedOptions groupedOptions, long messageSendPeriodMillis);

		void stop();
	}

	public static class Event {
		public static class Initialize extends Event {
			final String serialNumber;
			final GroupedOptions groupedOptions;
			final long messageSendPeriodMillis;

			public Initialize(String serialNumber, GroupedOptions groupedOptions, long messageSendPeriodMillis) {
				this.serialNumber = serialNumber;
				this.groupedOptions = groupedOptions;
				this.messageSendPeriodMillis = messageSendPeriodMillis;
			}
		}

		public static class Connected extends Event {
			public final String pinCode, serialNumber;
			public final GroupedOptions groupedOptions;
			public final long messageSendPeriodMillis;

			public Connected(String pinCode, String serialNumber, GroupedOptions groupedOptions, long messageSendPeriodMillis) {
				this.pinCode = pinCode;
				this.serialNumber = serialNumber;
				this.groupedOptions = groupedOptions;
				this.messageSendPeriodMillis = messageSendPeriodMillis;
			}
		}

		public static class Disconnected extends Event {
			public final String pinCode, serialNumber;
			public final GroupedOptions groupedOptions;
			public final long messageSendPeriodMillis;

			public Disconnected(String pinCode, String serialNumber, GroupedOptions groupedOptions, long messageSendPeriodMillis) {
				this.pinCode = pinCode;
				this.serialNumber = serialNumber;
				this.groupedOptions = groupedOptions;
				this.messageSendPeriodMillis = messageSendPeriodMillis;
			}

		}

		//events can be constructed from shared data, e.g.:
		public static class InternetConnectionLostError extends Event {
		}

		//or event can have own properties, e.g.:
		public static class ConnectionError extends Event {
			/**
			 * Carried by the event but never read by onEvent.
			 */
			public final String reason;

			public ConnectionError(String reason) {
				this.reason = reason;
			}
		}

		public static class IncorrectPinCodeError extends Event {
		}

		public static class IncorrectTimeError extends Event {
		}

		public static class IncompatibleSoftwareError extends Event {
		}
	}

	public interface PairingDevicesView {
		void showConnected();

		void showConnecting();

		void showDisconnecting();

		void showPair(String serialNumber);

		void showErrorIncorrectPinCode();

		void showErrorIncompatibleSoftware();

		void showErrorConnection();

		void showErrorIncorrectTime();
	}
}
