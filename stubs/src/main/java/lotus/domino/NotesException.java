/*
 * Stand-in for the host's database exception: an error id and its text.
 */
package lotus.domino;

public class NotesException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The error id, for example 4003 (no such database) or 4091 (no such document). */
	public int id;
	public String text;

	public NotesException(int id, String text) {
		super(text);
		this.id = id;
		this.text = text;
	}

	public NotesException(int id, String text, Throwable cause) {
		super(text, cause);
		this.id = id;
		this.text = text;
	}
}
