/*
 * Callback told which command was chosen on which displayable.
 */
package javax.microedition.lcdui;

public interface CommandListener {
	public void commandAction(Command cmd, Displayable d);
}
