package eu.zenladex.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Tarjan's algorithm for the strongly connected components of a graph.
 */
public final class Tarjan {
	/**
	 * Hidden C'tor.
	 */
	private Tarjan() {
		// Nothing
	}

	/**
	 * Finds the loops reachable from a node: the strongly connected components of two or more
	 * nodes, and the nodes that are their own successor.
	 * 
	 * @param <T>
	 *            the node type.
	 * @param start
	 *            the start node.
	 * @param successors
	 *            gives the successors of a node.
	 * @return the loops, each as the list of its nodes.
	 */
	public static <T> List<List<T>> execute(T start, Function<T, ? extends Iterable<T>> successors) {
		State<T> state = new State<>(successors);
		state.visit(start);
		return state.loops;
	}

	/**
	 * The state of one run.
	 * 
	 * @param <T>
	 *            the node type.
	 */
	private static final class State<T> {
		private final Function<T, ? extends Iterable<T>> successors;
		private final Map<T, Integer> index = Maps.newHashMap();
		private final Map<T, Integer> lowLink = Maps.newHashMap();
		private final Deque<T> stack = Lists.newLinkedList();
		private final List<List<T>> loops = Lists.newArrayList();

		State(Function<T, ? extends Iterable<T>> successors) {
			this.successors = successors;
		}

		void visit(T node) {
			int nodeIndex = index.size();
			index.put(node, nodeIndex);
			lowLink.put(node, nodeIndex);
			stack.push(node);
			boolean selfLoop = false;
			for (T next : successors.apply(node)) {
				if (next.equals(node)) {
					selfLoop = true;
				}
				if (!index.containsKey(next)) {
					visit(next);
					lowLink.put(node, Math.min(lowLink.get(node), lowLink.get(next)));
				} else if (stack.contains(next)) {
					lowLink.put(node, Math.min(lowLink.get(node), index.get(next)));
				}
			}
			if (lowLink.get(node) == nodeIndex) {
				List<T> component = Lists.newArrayList();
				T member;
				do {
					member = stack.pop();
					component.add(member);
				} while (!member.equals(node));
				if (component.size() > 1 || selfLoop) {
					loops.add(component);
				}
			}
		}
	}
}
