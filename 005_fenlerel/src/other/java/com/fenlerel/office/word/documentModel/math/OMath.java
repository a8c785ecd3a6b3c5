/*
 * Serializes a math tree whose child lists are transient by flattening it: writeObject lists each
 * element reachable from the top-level children, depth-first through a stack, and records for each
 * expanded element the list indices of its children, with key -1 for the top level. TextRun and
 * null entries are stored but not expanded. readObject reads both back and reattaches children
 * with setChildren, the top level first, then each non-null element that is not a TextRun.
 */
package com.fenlerel.office.word.documentModel.math;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class OMath extends HorizontalMathContainer {

	private static final long serialVersionUID = -8744070234857944730L;

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		ArrayList<MathElement> vector = new ArrayList<MathElement>();
		HashMap<Integer,ArrayList<Integer>> children = new HashMap<Integer,ArrayList<Integer>>();
		Stack<MathElement> elements = new Stack<MathElement>();
		
		ArrayList<Integer> mainChildren = new ArrayList<Integer>();
		// Example: top-level [run A, Lim B] stores A at 0 and B at 1 with -1 mapped to [0, 1];
		// popping B appends its limit and base at 2 and 3 and maps 1 to [2, 3].
		for (MathElement element: this.getElements()){
			if(!(element instanceof TextRun))
				elements.push(element);
			mainChildren.add(vector.size());
			vector.add(element);
		}
		children.put(-1, mainChildren);
		while (!elements.empty()){			
			MathElement parent = elements.pop();
			// The parent's key is the first index at which indexOf finds it in the flat list.
			int parentIndex = vector.indexOf(parent);
			ArrayList<Integer> temp = new ArrayList<Integer>();
			
			for (MathElement element: parent.getElements()){
				if (element != null)
					if(!(element instanceof TextRun))
						elements.push(element);
				temp.add(vector.size());
				vector.add(element);
			}
			children.put(parentIndex, temp);			
		}
		
		out.writeObject(vector);
		out.writeObject(children);
		
	}

	private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException {
		in.defaultReadObject();
		ArrayList<MathElement> vector= (ArrayList<MathElement>)in.readObject();
		HashMap<Integer,ArrayList<Integer>> children =  
			(HashMap<Integer,ArrayList<Integer>>)in.readObject();
		ArrayList<Integer> arr = children.get(-1);
		assert arr != null;
		ArrayList<MathElement> c2 = new ArrayList<MathElement>();
		for (int j = 0; j < arr.size(); j++)
			c2.add((MathElement) vector.get(arr.get(j)));
		this.setChildren((ArrayList<MathElement>) c2);
		// Each non-null element that is not a TextRun was expanded on write, so each has an entry
		// in the children map.
		for (int k = 0; k < vector.size(); k++) {
			MathElement mathElement = (MathElement) vector.get(k);
			if (mathElement != null && !(mathElement instanceof TextRun)) {
				ArrayList<Integer> children2 = children.get(k);
				assert children2 != null;
				ArrayList<MathElement> aux = new ArrayList<MathElement>();
				for (int j = 0; j < children2.size(); j++)
					aux.add((MathElement) vector.get(children2.get(j)));
				mathElement.setChildren(aux);
			}
		}
	}
}
