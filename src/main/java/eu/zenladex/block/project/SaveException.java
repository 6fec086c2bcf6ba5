/*
 * Bundles save failures into one checked exception whose message summarises the failure map's keys
 * and whose printStackTrace prints each stored failure in turn in place of its own trace.
 */
package eu.zenladex.block.project;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;

import eu.zenladex.utils.ErrorReport;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Map;

/**
 * An exception thrown when putting together multiple failure that may occur
 * when saving the content of a block during execution. The failures are
 * stored in a map, keyed by a description of each failure.
 * 
 */
public class SaveException extends Exception {

	private static final long serialVersionUID = -4299388189876586604L;
	/**
	 * Immutable, so callers of getFailures cannot alter it; it is empty for the message-only
	 * constructor.
	 */
	private final ImmutableMap<String, Exception> failures;

	public SaveException(final String message) {
		super(message);
		failures = ImmutableMap.of();
	}

	public SaveException(final String message, final Throwable exc) {
		super(message);
		// The message doubles as the key, and the cause is wrapped in a new Exception so
		// printStackTrace can print it under that key.
		failures = ImmutableMap.of(message, new Exception(message, exc));
	}

	public SaveException(final Map<String, Exception> failures) {
		super(composeErrorMessage(failures));
		this.failures = ImmutableMap.copyOf(failures);
	}

	/**
	 * Example: keys "a" and "b" give "Several errors: \n  a\n  b\n", a single key gives that key
	 * alone, and an empty map gives "Unknown Error".
	 */
	private static String composeErrorMessage(final Map<String, Exception> failures) {
		if (failures.isEmpty()) {
			if (ErrorReport.isEnabled()) {
				ErrorReport.report("SaveException with an empty failure set");
			}
			return "Unknown Error";
		} else if (failures.size() == 1) {
			return Iterators.get(failures.keySet().iterator(), 0);
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("Several errors: \n");
			for (String msg : failures.keySet()) {
				sb.append("  ").append(msg).append("\n");
			}
			return sb.toString();
		}
	}

	public ImmutableMap<String, Exception> getFailures() {
		return failures;
	}

	@Override
	public void printStackTrace(PrintStream s) {
		// Locking the stream keeps each key next to its trace when other threads print to the same
		// stream; with an empty map nothing is printed.
		synchronized (s) {
			for (Map.Entry<String, Exception> failure : failures.entrySet()) {
				s.print(failure.getKey());
				s.print(": ");
				failure.getValue().printStackTrace(s);
			}
		}
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		synchronized (s) {
			for (Map.Entry<String, Exception> failure : failures.entrySet()) {
				s.print(failure.getKey());
				s.print(": ");
				failure.getValue().printStackTrace(s);
			}
		}
	}

}
