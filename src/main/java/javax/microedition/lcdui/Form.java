package javax.microedition.lcdui;

/**
 * A form screen; the game activity shows it with the app's midpform layout under its title.
 */
public class Form extends Displayable {
	public Form(String title) {
		this.title = title;
	}
}
