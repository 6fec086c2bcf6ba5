package eu.zenladex.utils;

import com.google.common.collect.Lists;

import java.util.Deque;
import java.util.Iterator;

/**
 * A chain of {@link IDisposable}s disposed together, newest first.
 */
public interface IDisposableChain extends IDisposable {
	/**
	 * Adds an element to dispose with the chain.
	 * 
	 * @param <T>
	 *            the type of the element.
	 * @param disposable
	 *            the element.
	 * @return the element.
	 */
	public <T extends IDisposable> T addElementToDispose(T disposable);

	/**
	 * Removes an element from the chain; it is no longer disposed with the chain.
	 * 
	 * @param <T>
	 *            the type of the element.
	 * @param disposable
	 *            the element.
	 * @return the element.
	 */
	public <T extends IDisposable> T removeElementToDispose(T disposable);

	/**
	 * Disposes the elements, newest first. A chain is disposed once.
	 */
	@Override
	public void dispose();

	/**
	 * Default implementation.
	 */
	public static class Impl implements IDisposableChain {
		/** The elements, oldest first. */
		private final Deque<IDisposable> elements = Lists.newLinkedList();

		/** Whether the chain was disposed. */
		private boolean disposed = false;

		@Override
		public synchronized <T extends IDisposable> T addElementToDispose(T disposable) {
			elements.add(disposable);
			return disposable;
		}

		@Override
		public synchronized <T extends IDisposable> T removeElementToDispose(T disposable) {
			elements.removeLastOccurrence(disposable);
			return disposable;
		}

		@Override
		public synchronized void dispose() {
			if (disposed) {
				return;
			}
			disposed = true;
			Iterator<IDisposable> iter = elements.descendingIterator();
			while (iter.hasNext()) {
				iter.next().dispose();
			}
			elements.clear();
		}
	}
}
