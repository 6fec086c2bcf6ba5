/*
 * Checks that a RecursiveChangeListenerManager subscribed to a root runs its callback once on
 * subscribing and on relevant changes anywhere below it. It follows child and list links even when
 * they form a cycle, drops nodes that get detached, picks up nodes that arrive later, and goes
 * silent after unsubscribe.
 */
package blocktest;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import eu.zenladex.block.project.utils.RecursiveChangeListenerManager;
import eu.zenladex.utils.model.ModelObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RecursiveChangeListenerManagerTest {
	/**
	 * Minimal model node whose setters fire old and new values, so the manager can follow both a
	 * single link and a list; touch fires a change for any property name without altering state.
	 */
	public static class Node extends ModelObject {
		private Node child;
		private List<Node> items = ImmutableList.of();

		public Node getChild() {
			return child;
		}

		public void setChild(Node child) {
			Node old = this.child;
			this.child = child;
			firePropertyChange("child", old, child);
		}

		public List<Node> getItems() {
			return items;
		}

		public void setItems(List<Node> items) {
			List<Node> old = this.items;
			this.items = items;
			firePropertyChange("items", old, items);
		}

		public void touch(String property) {
			firePropertyChange(property, false, true);
		}
	}

	@Test
	public void followsTheModelTree() {
		AtomicInteger calls = new AtomicInteger();
		RecursiveChangeListenerManager manager = new RecursiveChangeListenerManager(calls::incrementAndGet, "tree");
		Node root = new Node(), child = new Node(), item = new Node();
		root.setChild(child);
		child.setItems(ImmutableList.of(item));
		// Closes the cycle child→item→child, so subscribing must not walk the same nodes
		// endlessly.
		item.setChild(child);

		manager.subscribe(root);
		assertEquals(1, calls.get());
		item.touch("name");
		assertEquals(2, calls.get());
		// A change named dirty leaves the count at 2, so that property does not trigger the
		// callback.
		item.touch("dirty");
		assertEquals(2, calls.get());

		Node replacement = new Node();
		root.setChild(replacement);
		// Replacing may itself call back, so later checks compare against the count captured here
		// rather than a fixed number.
		int afterReplace = calls.get();
		child.touch("name");
		item.touch("name");
		assertEquals(afterReplace, calls.get());
		Node arrived = new Node();
		replacement.setItems(ImmutableList.of(arrived));
		int afterArrival = calls.get();
		arrived.touch("name");
		assertEquals(afterArrival + 1, calls.get());

		manager.unsubscribe(root);
		root.touch("name");
		arrived.touch("name");
		assertEquals(afterArrival + 1, calls.get());
	}
}
