/*
 * Collects the resources that one content stream uses and writes them out as a PDF resource
 * dictionary. While drawing, callers write a resource's name into the stream and register the
 * object in a set, and graphics states get generated names through a single reused key.
 * writeResources then emits ExtGState entries inline and the pattern, image and font groups as
 * references, adding each referenced object to the writer the first time it is needed.
 */
package com.fenlerel.office.pdfExport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PdfResourceDict {
	static abstract class PdfResource extends PdfObject {
		private String resourceName;
		
		protected PdfResource(String resourceName) {
			this.resourceName = resourceName;
		}
		
		private void writeName(PdfWriter out) {
			out.writeName(resourceName);
		}
		
		protected void writeBegin(PdfWriter out) {
			// default, do nothing;
		}
		
		protected void writeEnd(PdfWriter out) {
			// default, do nothing;
		}
		
		/**
		 * An id below zero means the object is not in the file yet, so it is added once between
		 * the writeBegin and writeEnd hooks; later calls reuse its id.
		 */
		private void writeReference(PdfWriter out) {
			int id = getId();
			
			if (id < 0) {
				writeBegin(out);
				id = out.addObject(this);
				writeEnd(out);
			}
			
			out.writeName(resourceName);
			out.writeReference(id);
		}
	}
	
	private GraphicsState stateKey = new GraphicsState();
	private Map<PdfObjectBase, String> stateNames = new HashMap<PdfObjectBase, String>();
	private Set<PdfPattern> patterns = new HashSet<PdfPattern>();
	private Set<PdfImage> xObjects = new HashSet<PdfImage>();
	private Set<EmbeddedFont> fonts = new HashSet<EmbeddedFont>();
	
	private String stateName(PdfObjectBase state) {
		String name = stateNames.get(state);
		
		if (name == null) {
			name = "GS" + stateNames.size();
			// The key is copied because applyGState mutates stateKey on every call; names run GS0,
			// GS1 and so on as new states appear.
			stateNames.put(state.copy(), name);
		}
		
		return name;
	}
	
	private void writeResource(PdfWriter out, PdfResource resource) {
		resource.writeName(out);
	}
	
	private void writeResourceGroup(PdfWriter out, String groupName, Set<? extends PdfResource> resources) {
		// An empty group is left out entirely rather than written as an empty dictionary.
		if (resources.isEmpty())
			return;
		
		out.writeName(groupName);
		out.beginDictionary();
		
		for (PdfResource res: resources)
			res.writeReference(out);
		
		out.endDictionary();
	}
	
	public void addFont(EmbeddedFont font) {
		fonts.add(font);
	}
	
	public void writeFont(PdfWriter out, EmbeddedFont font) {
		writeResource(out, font);
		addFont(font);
	}
	
	public void writeImage(PdfWriter out, PdfImage image) {
		writeResource(out, image);
		addImage(image);
	}
	
	public void writeShading(PdfWriter out, PdfPattern pattern) {
		writeResource(out, pattern);
		addShading(pattern);
	}
	
	public void applyGState(PdfWriter out, String halfToneName, int idBmImg, int bmIdBack) {
		stateKey.setName(halfToneName);
		stateKey.setImageIds(idBmImg, bmIdBack);
		
		out.writeName(stateName(stateKey));
		out.writeOperator("gs");
	}
	
	public void addImage(PdfImage image) {
		xObjects.add(image);
	}
	
	public void addShading(PdfPattern pattern) {
		patterns.add(pattern);
	}
	
	/**
	 * stateKey keeps its last values, but they are overwritten before each use.
	 */
	public void clear() {
		stateNames.clear();
		patterns.clear();
		xObjects.clear();
		fonts.clear();
	}
	
	public void writeResources(PdfWriter out) {
		if (!stateNames.isEmpty()) {
			out.writeName("ExtGState");
			out.beginDictionary();
			
			for (Map.Entry<PdfObjectBase, String> e: stateNames.entrySet()) {
				String name = e.getValue();
				PdfObjectBase st = e.getKey();
				
				out.writeName(name);				
				st.writeTo(out);
			}
			
			out.endDictionary();
		}
		
		writeResourceGroup(out, "Pattern", patterns);
		writeResourceGroup(out, "XObject", xObjects);
		writeResourceGroup(out, "Font", fonts);
	}
}
