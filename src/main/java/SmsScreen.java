/*
 * Runs a text-message sending flow as a static state machine that advances on repeated update(key)
 * calls. open stores the message, then state picks one of six menus, except state 1, which swaps
 * in an LCDUI form for the phone number. The form's commands reach commandAction, which sets state
 * to 2 (send) or -1 (back). update then sends the message over a Wireless Messaging API connection
 * and moves on to a success, error or retry menu. Any nonzero result from update clears all static
 * state through reset.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsScreen implements CommandListener, Runnable {
	private static Menu[] menus;
	private static Menu current;
	private static Form form;
	private static TextField phoneField;
	private static Command sendCommand;
	private static Command backCommand;
	private static SmsScreen listener;
	private static MessageConnection connection;
	private static String message;
	private static int state;
	private static String phone;
	private static String title;

	public static void open(String msg) {
		message = msg;
	}

	/**
	 * Update SMS screen. Returns 0 while active, 1 after a sent message,
	 * 2 when cancelled or failed.
	 */
	public static int update(int key) {
		App.refresh();
		int result = 0;

		// Set by the form's back command, this cancels the whole flow and reports it as result 2.
		if (state == -1) {
			reset();
			return 2;
		}

		if (menus == null) {
			buildMenus();
		}

		// A new state is shown on one call and handled on a later one. In state 1 the form is
		// built only when a menu is being left; once current is null, this branch just returns 0
		// until commandAction changes state.
		if (current == null || current != menus[state]) {
			// Transition
			if (state == 1) {
				if (current != null) {
					current = null;
					Device.resetState();
					Device.setBusy(false);

					// Build form with phone input + message preview
					phoneField = new TextField(Device.text(224), "", 15, TextField.PHONENUMBER);
					form = new Form(Device.text(10));
					form.append(phoneField);
					form.append(message);
					sendCommand = new Command(Device.text(229), Command.SCREEN, 0);
					form.addCommand(sendCommand);
					backCommand = new Command(Device.text(42), Command.BACK, 0);
					form.addCommand(backCommand);
					// One listener instance is kept for the form and is dropped again by reset.
					if (listener == null) {
						listener = new SmsScreen();
					}
					form.setCommandListener(listener);
					App.show(form);
				}
			} else {
				current = menus[state];
				current.show();
			}
			return 0;
		}

		// This runs on the call after the send menu was shown, because commandAction cleared
		// nothing but state. An empty or missing number goes to state 5, whose menu leads back to
		// the form.
		if (state == 2) {
			// Send phase -- extract phone from form and send
			try {
				phone = phoneField.getString();
				if (phone != null && !phone.equals("")) {
					Device.prepareSend();
					connection = (MessageConnection) Connector
							.open("sms://" + phone);
					TextMessage msg = (TextMessage) connection.newMessage("text");
					msg.setAddress("sms://" + phone);
					msg.setPayloadText(message);
					connection.send(msg);
					state = 3; // success
				} else {
					state = 5; // retry
				}
			} catch (Exception e) {
				state = 4; // error
			} finally {
				try {
					connection.close();
					connection = null;
				} catch (Exception e2) {
				}
			}
		} else {
			int[] ev;
			if ((ev = current.update(key)) != null) {
				if (state == 0) {
					// Command 5 is the one buildMenus puts on menu 0's second slot, so it cancels;
					// any other event moves on to the form.
					if (ev[1] == 5) {
						result = 2;
					} else {
						state = 1; // form
					}
				}
				if (state == 3) {
					result = 1;
				}
				if (state == 4) {
					result = 2;
				}
				// current still holds menus[5], so the next call takes the transition branch and
				// builds a fresh form.
				if (state == 5) {
					state = 1; // form
				}
			}
		}

		// reset sets state back to 0 and drops the menus, so the next run starts again from the
		// first menu.
		if (result != 0) {
			reset();
		}
		return result;
	}

	/**
	 * Build SMS screen menus.
	 */
	private static void buildMenus() {
		if (title == null) {
			title = Device.text(223);
		}
		menus = new Menu[6];

		// Index 1 gets no text and no commands, because state 1 shows the form instead of its
		// menu.
		for (int i = 0; i < 6; i++) {
			String text = null;
			int optType = -1;
			int optId = -1;

			if (i == 0) {
				text = title;
				optType = 1;
				optId = 5;
			}
			if (i == 2) {
				text = Device.text(225);
			}
			if (i == 3) {
				text = Device.text(226);
				optType = 1;
			}
			if (i == 4) {
				text = Device.text(228);
				optType = 1;
			}
			if (i == 5) {
				text = Device.text(227);
				optType = 1;
			}

			menus[i] = App.getInstance().createMenu();
			menus[i].init(1, 1, 0, -1);
			menus[i].setTitle(Device.text(10), null);
			menus[i].setItem(0, 1, text, null, 0);
			menus[i].setSize(Device.getWidth(), Device.getHeight());
			if (optType != -1) {
				menus[i].setCommand(optType, 0);
			}
			if (optId != -1) {
				menus[i].setCommand(optId, 1);
			}
		}
	}

	/**
	 * Paint SMS menu if active.
	 */
	public static void paint(Graphics g) {
		if (current != null) {
			current.paint(g, 0, 0);
		}
	}

	/**
	 * Handle key and command events.
	 */
	public static void onKey(int code, int type) {
		if (current != null) {
			current.onKey(code, type);
		}
	}

	/**
	 * Reset SMS screen state.
	 */
	private static void reset() {
		Device.resetState();
		state = 0;
		menus = null;
		current = null;
		message = null;
		title = null;
		sendCommand = null;
		backCommand = null;
		form = null;
		phoneField = null;
		listener = null;
	}

	@Override
	public final void commandAction(Command cmd, Displayable disp) {
		if (state == 1) {
			if (cmd == sendCommand) {
				state = 2; // send
			} else {
				state = -1; // back
			}
			// This is paired with setBusy(false), which is called when the form is built.
			Device.setBusy(true);
		}
	}

	@Override
	public final void run() {
	}
}
