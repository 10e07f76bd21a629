/*
 * Shows a popup menu for one connection item; its choices edit, copy or delete that connection by
 * calling a page script function with the item's "Triple ID". actionPerformed builds the call as a
 * script statement and escapes the id for a single-quoted string. It then evaluates the statement
 * in the browser window of the running applet through JSObject. Whichever entry is chosen, the
 * menu then hides itself.
 */
package cohere;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import netscape.javascript.JSObject;

import prefuse.visual.VisualItem;

public class CohereLinkPopupMenu extends JPopupMenu implements ActionListener
{
	private JMenuItem miMenuItemEdit = null;
	private JMenuItem miMenuItemCopy = null;
	private JMenuItem miMenuItemDelete = null;
	private JMenuItem miMenuItemCancel = null;
	private int nHeight = 100;
	private int nWidth = 300;
	private VisualItem item = null;

	private int shortcutKey;
	public CohereLinkPopupMenu(VisualItem item)
	{
		super("Link options");
		this.item = item;

		miMenuItemEdit = new JMenuItem("Edit Connection");
		miMenuItemEdit.setToolTipText("Edit this Connection");
		miMenuItemEdit.setMnemonic('E');
		miMenuItemEdit.addActionListener(this);
		add(miMenuItemEdit);

		miMenuItemCopy = new JMenuItem("Copy Connection");
		miMenuItemCopy.setToolTipText("Copy this Connection to a new connection");
		miMenuItemCopy.setMnemonic('C');
		miMenuItemCopy.addActionListener(this);
		add(miMenuItemCopy);
		
		miMenuItemDelete = new JMenuItem("Delete Connection");
		miMenuItemDelete.setToolTipText("Delete this Connection");
		miMenuItemDelete.setMnemonic('D');
		miMenuItemDelete.addActionListener(this);
		add(miMenuItemDelete);

		miMenuItemCancel = new JMenuItem("Cancel Menu");
		miMenuItemCancel.setToolTipText("Cacnel this menu");
		miMenuItemCancel.setMnemonic('D');
		miMenuItemCancel.addActionListener(this);
		add(miMenuItemCancel);

		// Calling setSize after pack replaces the packed size with a fixed 300 by 100.
		this.pack();
		this.setSize(nWidth, nHeight);

	}

	public void actionPerformed(ActionEvent evt)
	 {
	Object source = evt.getSource();

	// if the user has hit the Edit  button user
	if (source.equals(miMenuItemEdit))
	{
		// An item without a string "Triple ID" produces no script call, but the menu still closes.
		if(item.canGet("Triple ID", String.class))
		{
			String id = (String)item.get("Triple ID");
			// call the page script for this connection
			JSObject win = JSObject.getWindow(CohereApplet.ME);
			String statement = "setConnection('" + escapeForScript(id) + "')";
			win.eval(statement);
		}
	}
	else if(source.equals(miMenuItemCopy))
	{
		if(item.canGet("Triple ID", String.class))
		{
			String id = (String)item.get("Triple ID");
			// call the page script for this connection
			JSObject win = JSObject.getWindow(CohereApplet.ME);
			String statement = "copyConnection('" + escapeForScript(id) + "')";
			win.eval(statement);
		}
	}
	// delete..
	else if(source.equals(miMenuItemDelete))
	{
		if(item.canGet("Triple ID", String.class))
		{
			String id = (String)item.get("Triple ID");
			// call the page script for this connection
			JSObject win = JSObject.getWindow(CohereApplet.ME);
			String statement = "delConnection('" + escapeForScript(id) + "')";
			win.eval(statement);
		}
	}

	// This is reached for every entry, including Cancel, which has no branch of its own.
	this.onCancel();

	}

	// escapes a value for use inside a single-quoted script string
	private static String escapeForScript(String value)
	{
	// A null id becomes the text "null" in the script call.
	if (value == null)
	{
		return String.valueOf(value);
	}
	// Backslashes are doubled before quotes are escaped; the other order would double the
	// backslash just added before each quote. For example, a'b becomes a\'b.
	return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Hides the menu, which can be shown again later.
	 */
	public void onCancel()
	{
	this.setVisible(false);
	}

}
