package example;

/**
 * The small class that the example checks, as a student would submit it.
 */
public class Counter {
	private int count;

	public Counter(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public int increment() {
		return ++count;
	}
}
