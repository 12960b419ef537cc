/*
 * Scripts a manual run through Harness. It builds extras from system properties, starts the
 * activity, then for each label presses the matching button, trying positive and then negative, or
 * else every list item with that text, printing the screen after each step.
 */
package com.evsanor.pressreader.android;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host, Robolectric, against the server that the config_server_url setting
 * names (the stand-in of stubs/, started by hand). The Intent extras come from -D properties;
 * -Dclick names the buttons or list items to press, in order, split by commas. Prints the screen
 * after the start and after each press. Not named *Test, so `mvn test` skips it.
 */
public class StartExample extends Harness {
	static final String[] EXTRAS = { "token", "login", "password", "domain", "user_id", "access_token", "network_name" };

	@Test
	public void run() throws Exception {
		// Undoes setUp's address, so requests go to the server in the resource rather than the one
		// Harness started.
		AppContext.instance.config.serverUrl = AppContext.instance.getString(R.string.config_server_url);
		List<String> extras = new ArrayList<String>();
		for (String name : EXTRAS) {
			// Only properties that are set are added, as the name and value pairs launch expects.
			if (System.getProperty(name) != null) {
				extras.add(name);
				extras.add(System.getProperty(name));
			}
		}
		start(extras.toArray(new String[extras.size()]));
		print();
		// An unset click gives a single empty label, which is skipped. -Dclick=OK,alpha presses OK
		// and then alpha.
		for (String label : System.getProperty("click", "").split(",")) {
			if (label.isEmpty())
				continue;
			System.out.println("> " + label);
			press(label);
			print();
		}
	}

	void press(String label) throws Exception {
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			// A dialog must be showing; otherwise dialog() returns null and this throws.
			if (dialog().getButton(button).getText().toString().equals(label)) {
				click(button);
				return;
			}
		}
		ListAdapter items = dialog().getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Every item with the label is clicked. A label that matches nothing does nothing.
			if (items.getItem(i).toString().equals(label))
				clickItem(i);
		}
	}

	void print() {
		System.out.println("screen: " + shown());
		AlertDialog dialog = dialog();
		if (dialog == null)
			return;
		// The appcompat AlertDialog keeps its title under the appcompat id, not the framework one.
		TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
		if (title != null && title.isShown())
			System.out.println("dialog title: " + title.getText());
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		if (message != null && message.isShown())
			System.out.println("dialog message: " + message.getText());
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			Button view = dialog.getButton(button);
			// Buttons the dialog hides are not printed.
			if (view.isShown())
				System.out.println("dialog button: " + view.getText());
		}
		if (dialog.getListView() != null) {
			ListAdapter items = dialog.getListView().getAdapter();
			for (int i = 0; i < items.getCount(); i++)
				System.out.println("dialog item: " + items.getItem(i));
		}
	}
}
