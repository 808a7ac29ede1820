/*
 * Drives ICMMenu end to end: the test binds the server socket before the emulator starts the
 * MIDlet, then accepts the phone's connection, reads the lines it sends and writes CRLF-ended
 * lines back. Screens are found by polling the emulator's current Displayable for a title and
 * type, and commands are fired through the display access the way soft keys fire them. Every test
 * begins on the settings form; goOnline submits it, accepts the connection and checks that the
 * greeting is the MSISDN. After each test the sockets are closed and the MIDlet timers are
 * cancelled.
 */
package com.ericsson.ccbs.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs ICMMenu in MicroEmulator's headless host, with the test itself as the ICM server on
 * 127.0.0.1:30000.
 */
public class ICMMenuTest {
	/**
	 * The 5 s accept timeout makes a test that expects no connection end with
	 * SocketTimeoutException instead of hanging.
	 */
	private ServerSocket server;
	/**
	 * Null until accept; closing it is how tests make the server drop the phone.
	 */
	private Socket phone;
	private BufferedReader fromPhone;
	private ICMMenu menu;
	/**
	 * Taken from the settings form at start and read by later assertions while other screens are
	 * showing.
	 */
	private Ticker ticker;

	@Before
	public void start() throws Exception {
		server = new ServerSocket();
		// Set before bind so port 30000 can be bound again straight after the previous test closed
		// it.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", 30000));
		server.setSoTimeout(5000);
		// Starts the MIDlet in the system class loader, so the cast to ICMMenu and the reflective
		// field reads below work on the running instance.
		Headless.main(new String[] {"--appclassloader", "system", ICMMenu.class.getName()});
		// Waiting for the settings form first means startApp has run before the MIDlet is fetched.
		ticker = await("Configuration settings").getTicker();
		menu = (ICMMenu) MIDletBridge.getMIDletAccess().midlet;
	}

	/**
	 * ICMMenu keeps its Display in a static field, so a timer task of this test's MIDlet would show
	 * its screens over the next test's MIDlet: the timers are stopped here.
	 */
	@After
	public void stop() throws Exception {
		if (phone != null) phone.close();
		server.close();
		// Cancels both the timer of the MIDlet captured at start and that of the MIDlet running
		// now; these differ when a test has started a second ICMMenu.
		Field timer = ICMMenu.class.getDeclaredField("timer");
		timer.setAccessible(true);
		((Timer) timer.get(menu)).cancel();
		((Timer) timer.get(MIDletBridge.getMIDletAccess().midlet)).cancel();
	}

	private static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	private static Displayable await(String title) throws InterruptedException {
		return await(title, Displayable.class);
	}

	private static Displayable await(String title, Class<?> type) throws InterruptedException {
		// Polls every 20 ms for up to 6 s, which is longer than the 5 s socket timeouts.
		for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			Displayable d = current();
			if (type.isInstance(d) && title.equals(d.getTitle())) return d;
		}
		// fail throws, so the return below is never reached; the compiler still needs it.
		fail("expected the screen " + title + ", not " + (current() == null ? null : current().getTitle()));
		return null;
	}

	/** Presses the command with this label on the screen with this title, as a soft key does. */
	private static void press(String title, String label) throws Exception {
		Displayable d = await(title);
		// getCommands is not public, so it is reached by reflection to find the command by its
		// label.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, d);
				return;
			}
		}
		fail("no " + label + " on " + d.getTitle());
	}

	private static void pick(String title, int index) throws Exception {
		List list = (List) await(title, List.class);
		// Selecting the index and then sending SELECT_COMMAND is what an implicit List does when
		// an item is chosen.
		list.setSelectedIndex(index, true);
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
	}

	private void send(String line) throws Exception {
		phone.getOutputStream().write((line + "\r\n").getBytes());
	}

	private void expect(String line) throws Exception {
		// Throws SocketTimeoutException after 5 s if the phone sends nothing, and gives null if
		// the phone has closed the connection.
		assertEquals(line, fromPhone.readLine());
	}

	private void accept(String greeting) throws Exception {
		phone = server.accept();
		phone.setSoTimeout(5000);
		fromPhone = new BufferedReader(new InputStreamReader(phone.getInputStream()));
		// The first line on a new connection is the MSISDN that was entered in the settings.
		expect(greeting);
	}

	private void settings(String msisdn, String address) throws Exception {
		// Field 0 holds the MSISDN and field 1 the server address.
		Form form = (Form) await("Configuration settings");
		((TextField) form.get(0)).setString(msisdn);
		((TextField) form.get(1)).setString(address);
	}

	private void goOnline() throws Exception {
		settings("4670001", "127.0.0.1");
		press("Configuration settings", "Ok");
		accept("4670001");
		await("IDLE");
		assertEquals("Online", ticker.getString());
		Thread.sleep(300); // lets onConnected's own return to IDLE run before a call comes in
	}

	private void call(String cmd) throws Exception {
		await("IDLE");
		send(cmd);
		await("ICM Demo");
		Thread.sleep(300); // the ring timeout is scheduled just after the list shows
	}

	private void waitForTicker(String text) throws InterruptedException {
		// Waits up to 250 × 20 ms = 5 s for the text.
		for (int i = 0; i < 250 && !text.equals(ticker.getString()); i++) Thread.sleep(20);
		assertEquals(text, ticker.getString());
	}

	@Test
	public void startShowsSettingsAndIdleWithLogo() throws Exception {
		assertEquals("Offline", ticker.getString());
		assertEquals("127.0.0.1", ((TextField) ((Form) current()).get(1)).getString());
		press("Configuration settings", "Cancel");
		Form idle = (Form) await("IDLE");
		assertNotNull(((ImageItem) idle.get(1)).getImage());
		assertEquals("Offline", idle.getTicker().getString());
	}

	@Test
	public void okSavesSettingsAndNextStartGoesOnline() throws Exception {
		goOnline();
		phone.close();
		waitForTicker("Offline");
		// A fresh ICMMenu connects with greeting 4670001 without the form being filled in, so the
		// values accepted with Ok outlast the instance.
		MIDletBridge.getMIDletAccess(new ICMMenu()).startApp();
		accept("4670001");
		await("IDLE (4670001)");
	}

	@Test
	public void settingsCancelPutsBackSavedValuesWithoutConnecting() throws Exception {
		settings("4670002", "127.0.0.9");
		press("Configuration settings", "Cancel");
		press("IDLE", "Config");
		Form form = (Form) await("Configuration settings");
		// Nothing has been accepted yet, so Cancel restores an empty MSISDN and the default
		// address.
		assertEquals("", ((TextField) form.get(0)).getString());
		assertEquals("127.0.0.1", ((TextField) form.get(1)).getString());
		try {
			// An accept timing out after 5 s shows that Cancel made no connection attempt.
			server.accept().close();
			fail("Cancel connected");
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void cannotConnectShowsAlertThenIdle() throws Exception {
		// With the socket closed, the connection is refused.
		server.close();
		settings("4670001", "127.0.0.1");
		press("Configuration settings", "Ok");
		Alert alert = (Alert) await("TimeClient");
		assertTrue(alert.getString().startsWith("Cannot connect to server"));
		waitForTicker("Offline");
		await("IDLE");
	}

	@Test
	public void keepAliveShowsRoundTripOrOnHold() throws Exception {
		goOnline();
		Field client = ICMMenu.class.getDeclaredField("client");
		client.setAccessible(true);
		// The keep-alive task is run directly instead of waiting for its timer. The first run
		// sends KEEPALIVE, and the reply gives a round trip under a second. Two further runs with
		// no reply switch the ticker to onhold.
		SocketClient.KeepAliveTask keepAlive = new SocketClient.KeepAliveTask((SocketClient) client.get(menu));
		keepAlive.run();
		expect("KEEPALIVE");
		send("KEEPALIVE-RESP");
		for (int i = 0; i < 100 && !ticker.getString().startsWith("[online: 0."); i++) Thread.sleep(20);
		assertTrue(ticker.getString(), ticker.getString().matches("\\[online: 0\\.\\d\\d s\\]"));
		keepAlive.run();
		keepAlive.run();
		assertTrue(ticker.getString(), ticker.getString().matches("\\[onhold: 0\\.\\d\\d s\\]"));
	}

	@Test
	public void pingTickerText() throws Exception {
		// The third argument is milliseconds: 5230 shows as 5.23 s, while 12340 shows as 12 s with
		// no decimals. The last argument chooses online or onhold, and a false first argument
		// gives Offline.
		menu.onPing(true, 0, 5230, true);
		assertEquals("[online: 5.23 s]", ticker.getString());
		menu.onPing(true, 0, 5030, false);
		assertEquals("[onhold: 5.03 s]", ticker.getString());
		menu.onPing(true, 0, 12340, true);
		assertEquals("[online: 12 s]", ticker.getString());
		menu.onPing(false, 0, 0, false);
		assertEquals("Offline", ticker.getString());
	}

	@Test
	public void incomingCallAccept() throws Exception {
		goOnline();
		call("ICM1");
		assertEquals("Accept call", ((List) current()).getString(0));
		// The six call options, in the order the pick indexes below use them.
		assertEquals(6, ((List) current()).size());
		pick("ICM Demo", 0);
		expect("ICM10");
		await("IDLE");
	}

	@Test
	public void callOptionsAndTheirCancels() throws Exception {
		goOnline();
		call("ICM1");
		// After each option, the server sends ICM1 again to bring the call list back for the next
		// option.
		pick("ICM Demo", 1);
		expect("ICM11");
		await("Reject");
		send("ICM1");
		pick("ICM Demo", 3);
		// Index 1 of Send SMS is sent as ICM13 followed by 01; likewise index 2 of Send
		// voicemessage gives ICM1402.
		pick("Send SMS", 1);
		expect("ICM1301");
		await("Send SMS", Alert.class);
		send("ICM1");
		pick("ICM Demo", 4);
		press("Send voicemessage", "Cancel");
		pick("ICM Demo", 4);
		pick("Send voicemessage", 2);
		expect("ICM1402");
		send("ICM1");
		pick("ICM Demo", 5);
		expect("ICM15");
		press("Hold-on", "Ok");
		expect("ICM150");
		call("ICM1");
		pick("ICM Demo", 5);
		expect("ICM15");
		press("Hold-on", "Cancel");
		expect("ICM11");
		call("ICM1");
		press("ICM Demo", "Cancel");
		expect("REJECT");
		await("IDLE");
	}

	@Test
	public void unansweredCallIsRejected() throws Exception {
		goOnline();
		call("ICM1");
		// Shortens the ring timeout to 100 ms so the unanswered-call path runs at once.
		menu.scheduleTimeout(100);
		expect("REJECT");
		assertEquals("Timeout, Call has been cancelled", ((Alert) await("Warning")).getString());
		await("IDLE");
	}

	@Test
	public void transferToListedOrNewNumber() throws Exception {
		goOnline();
		call("ICM1");
		pick("ICM Demo", 2);
		expect("ICM12");
		// The empty entry between the commas is dropped, leaving 111, 222 and New number..., so
		// index 1 sends ICM120222.
		send("ICM12111,,222");
		List numbers = (List) await("Transfer to", List.class);
		assertEquals(3, numbers.size());
		assertEquals("New number...", numbers.getString(2));
		pick("Transfer to", 1);
		expect("ICM120222");
		send("ICM1");
		pick("ICM Demo", 2);
		expect("ICM12");
		// With only 111 listed, index 1 is New number..., which opens a form to type the number.
		send("ICM12111");
		pick("Transfer to", 1);
		Form form = (Form) await("Transfer to", Form.class);
		((TextField) form.get(0)).setString("5551234");
		press("Transfer to", "Ok");
		expect("ICM1205551234");
	}

	@Test
	public void interceptOptionsAndTheirCancels() throws Exception {
		goOnline();
		// Each step holds the list index, the line expected, the button to press on the confirm
		// screen (or none) and the line that button sends. Index 2 confirms on Hold-on and index 3
		// on Add2Blacklist.
		String[][] steps = {{"0", "ICM20", null, null}, {"1", "ICM21", null, null},
				{"2", "ICM22", "Ok", "ICM220"}, {"2", "ICM22", "Cancel", "ICM11"},
				{"3", "ICM21", "Ok", "ICM230"}, {"3", "ICM21", "Cancel", "REJECT"}};
		for (String[] step : steps) {
			call("ICM2");
			pick("ICM Demo", Integer.parseInt(step[0]));
			expect(step[1]);
			if (step[2] != null) {
				press(step[0].equals("2") ? "Hold-on" : "Add2Blacklist", step[2]);
				expect(step[3]);
			}
		}
		call("ICM2");
		press("ICM Demo", "Cancel");
		expect("REJECT");
	}

	@Test
	public void callerHangsUp() throws Exception {
		goOnline();
		call("ICM1");
		send("DISCONNECT");
		await("IDLE");
	}

	@Test
	public void reconfigureWhileOnline() throws Exception {
		for (int i = 0; i < 2; i++) {
			// On the second round the Ok from round one has already reconnected, so only the
			// accept is needed.
			if (i == 0) goOnline(); else accept("4670001");
			press("IDLE", "Config");
			await("Configuration settings");
			// End of stream: opening Config while online closes the phone's connection.
			assertEquals(null, fromPhone.readLine());
			press("Configuration settings", "Ok");
		}
		accept("4670001");
		call("ICM1");
		phone.close();
		waitForTicker("Offline");
		await("IDLE");
	}

	@Test
	public void connectionLostGoesIdle() throws Exception {
		goOnline();
		call("ICM1");
		phone.close();
		waitForTicker("Offline");
		long offline = System.currentTimeMillis();
		await("IDLE");
		// After the ticker shows Offline, IDLE comes back only once more than 3.5 s have passed.
		assertTrue(System.currentTimeMillis() - offline > 3500);
	}
}
