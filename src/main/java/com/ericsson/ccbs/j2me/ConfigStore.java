/*
 * Keeps the phone's MSISDN and the server address, and stores them in a record store that is read
 * once when the object is built. showSettings puts both values in an edit form. Ok saves them and
 * tells the ConfigListener true. Cancel puts the fields back to the stored values and tells it
 * false. A saved record holds three UTF strings with the version tag first, and loading accepts
 * only a record whose tag matches.
 */
package com.ericsson.ccbs.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ConfigStore implements CommandListener {
	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private static final Command okCommand = new Command("Ok", Command.OK, 1);
	private TextField numberField;
	private TextField serverField;
	public String msisdn = "";
	public String serverAddress = "127.0.0.1";
	private Form settingsForm;
	private String storeName;
	private ConfigListener listener;
	
	static final String configName = "ICMConfig";
	static final String formatVersion = "version 1.00";

	/**
	 * A null store name falls back to "ICMMenu". Settings load at once, so msisdn and
	 * serverAddress hold either the stored values or the field defaults before any caller reads
	 * them.
	 */
	public ConfigStore(ConfigListener listener, String aStoreName)
	{
		this.listener = listener;
		if (aStoreName == null)
		{
			storeName = "ICMMenu";
		}
		else
		{
			storeName = aStoreName;
		}
		loadSettings(storeName);
	}

	public void showSettings(Display display, Ticker ticker)
	{
		// The form is built once and then reused. Its text fields take msisdn and serverAddress
		// only here, so later showings rely on Cancel and Ok to keep the fields and the fields of
		// this object in step.
		if (settingsForm == null)
		{
			settingsForm = new Form("Configuration settings");
			settingsForm.addCommand(okCommand);
			settingsForm.addCommand(cancelCommand);
			settingsForm.setCommandListener(this);
			numberField = new TextField("MSISDN", msisdn, 13, TextField.PHONENUMBER);
			settingsForm.append(numberField);
			serverField = new TextField("ICMServer", serverAddress, 15, TextField.ANY);
			settingsForm.append(serverField);
		}
		if (ticker != null)
		{
			settingsForm.setTicker(ticker);
		}
		display.setCurrent(settingsForm);
	}

	public void commandAction(Command c, Displayable s) {
		System.out.println("Commands: "+c.getLabel() );
		if (c == okCommand )
		{
			System.out.println("Ok");
			msisdn = numberField.getString();
			serverAddress = serverField.getString();
			saveSettings(storeName);
			// The listener always receives configName ("ICMConfig") whatever storeName is
			// used, and ICMMenu matches on that name.
			listener.onConfigResult(configName, true);
		}
		if (c == cancelCommand )
		{
			// Putting back the last saved values means the next showSettings does not display the
			// edits that were just dropped.
			numberField.setString(msisdn);
			serverField.setString(serverAddress);
			System.out.println("Cancel");
			listener.onConfigResult(configName, false);
		}
	}

	/**
	 * Only the first record in the enumeration is read. Any failure leaves the current values in
	 * place: a missing store makes the open with false throw, and an empty store makes
	 * nextRecordId throw. A tag other than formatVersion also leaves them unchanged.
	 */
	public void loadSettings(String storeName)
	{
		RecordStore rmsInput = null;
		DataInputStream dis = null;
		byte[] data;
        
		try {
			/* open */
			rmsInput = RecordStore.openRecordStore( storeName, false );
			RecordEnumeration re = rmsInput.enumerateRecords(null, null, false);
			data = rmsInput.getRecord(re.nextRecordId());
			dis = new DataInputStream(new ByteArrayInputStream(data));
			if (dis.readUTF().equals(formatVersion))
			{
				msisdn = dis.readUTF();
				serverAddress = dis.readUTF();
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (dis != null)
				{
					dis.close();
				}
				if (rmsInput != null)
				{
					rmsInput.closeRecordStore();
				}
			} catch(Exception e) {}
		}
	}
    
	/**
	 * Deleting the whole store first leaves exactly one record after the add, and that is the
	 * record loadSettings reads back. A failed delete is ignored, for example when no store exists
	 * yet. If the open fails, nothing is written.
	 */
	void saveSettings(String storeName)
	{
		RecordStore rmsOutput = null;

		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception ex) {
		}
		
		try {
			rmsOutput = RecordStore.openRecordStore( storeName, true );
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (rmsOutput != null) {
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        DataOutputStream dos = new DataOutputStream(baos);
		        // The write order must match the read order in loadSettings: version, then msisdn,
		        // then serverAddress.
		        dos.writeUTF(formatVersion);
		        dos.writeUTF(msisdn);
		        dos.writeUTF(serverAddress);
		        dos.close();
			        byte[] data = baos.toByteArray();
				rmsOutput.addRecord(data, 0, data.length);
			} catch (Exception ex)
			{
				ex.printStackTrace();
			} finally {
				try {
					rmsOutput.closeRecordStore();
				} catch(Exception e) {}
			}
		}
	}
	
	public interface ConfigListener {
		public void onConfigResult(String configName, boolean success);
	}
}
