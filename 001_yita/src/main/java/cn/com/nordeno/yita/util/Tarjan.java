package cn.com.nordeno.yita.util;

import cn.com.nordeno.yita.DependencyGraph;
import cn.com.nordeno.yita.DependencyType;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.Workflow;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Finds the dependency cycles of a workflow with Tarjan's strongly connected components algorithm,
 * over the push and dependent-pull edges of its {@link DependencyGraph}. A cycle is a component of
 * two or more flowlets, or a single flowlet that depends on itself.
 */
@InterfaceAudience.Private
public final class Tarjan {
	private final DependencyGraph graph;
	private final Flowlet[] flowlets;
	private final int[] index;
	private final int[] lowLink;
	private final boolean[] onStack;
	private final int[] stack;
	private int stackSize = 0;
	private int nextIndex = 0;
	private final List<List<Flowlet>> cycles = new ArrayList<List<Flowlet>>();

	public Tarjan(Workflow workflow) {
		final int size = workflow.getFlowletCount();
		this.graph = new DependencyGraph(workflow);
		this.flowlets = new Flowlet[size];
		for (Flowlet flowlet : workflow)
			flowlets[flowlet.getId()] = flowlet;
		this.index = new int[size];
		this.lowLink = new int[size];
		this.onStack = new boolean[size];
		this.stack = new int[size];
		Arrays.fill(index, -1);

		for (int v = 0; v < size; v++)
			if (index[v] < 0)
				visit(v);
	}

	private void visit(int v) {
		index[v] = lowLink[v] = nextIndex++;
		stack[stackSize++] = v;
		onStack[v] = true;

		boolean selfLoop = false;
		for (int w : graph.getDependencies(v, DependencyType.ALL)) {
			if (w == v) {
				selfLoop = true;
			} else if (index[w] < 0) {
				visit(w);
				lowLink[v] = Math.min(lowLink[v], lowLink[w]);
			} else if (onStack[w]) {
				lowLink[v] = Math.min(lowLink[v], index[w]);
			}
		}

		// v is the root of a component: pop the component off the stack.
		if (lowLink[v] == index[v]) {
			List<Flowlet> component = new ArrayList<Flowlet>();
			int w;
			do {
				w = stack[--stackSize];
				onStack[w] = false;
				component.add(flowlets[w]);
			} while (w != v);
			if (component.size() > 1 || selfLoop) {
				Collections.reverse(component);
				cycles.add(Collections.unmodifiableList(component));
			}
		}
	}

	/**
	 * Each cycle lists its flowlets; the list is empty when the workflow is acyclic.
	 */
	public List<List<Flowlet>> getCycles() {
		return Collections.unmodifiableList(cycles);
	}

	public int cycleCount() {
		return cycles.size();
	}
}
