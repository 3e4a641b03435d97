package javax.microedition.lcdui;

import java.util.Vector;

/**
 * What the game activity shows: a Canvas or a Form, with its commands and their listener.
 */
public abstract class Displayable {
	protected String title;
	private Vector commands = new Vector();
	private CommandListener commandListener;

	public String getTitle() {
		return title;
	}

	public void addCommand(Command cmd) {
		commands.addElement(cmd);
	}

	public void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	public Command[] getCommands() {
		Command[] result = new Command[commands.size()];
		commands.copyInto(result);
		return result;
	}

	public CommandListener getCommandListener() {
		return commandListener;
	}
}
