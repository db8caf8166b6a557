/*
 * Stand-in for the host's date-time value of a document item.
 */
package lotus.domino;

import java.util.Date;

public class DateTime {

	private final long time;

	DateTime(Date date) {
		this.time = date.getTime();
	}

	public Date toJavaDate() {
		return new Date(time);
	}
}
