/*
 * Holds a command's label, type and priority; only the label can be read back.
 */
package javax.microedition.lcdui;

public class Command {
	private String label;
	private int commandType;
	private int priority;

	public Command(String label, int commandType, int priority) {
		this.label = label;
		this.commandType = commandType;
		this.priority = priority;
	}

	public String getLabel() {
		return label;
	}
}
