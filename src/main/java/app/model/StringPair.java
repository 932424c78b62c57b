/*
 * Mutable holder for two strings, reached through its public fields or the matching getters and
 * setters.
 */
package app.model;

public class StringPair {
	public void setSecond(String second) {
		this.second = second;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getSecond() {
		return second;
	}

	public String getFirst() {
		return first;
	}

	public String first;

	public String second;
}
