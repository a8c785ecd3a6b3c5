/*
 * Parses a time-property container into child records and keeps those whose record type equals the
 * TimeVariantAtom type in _properties, where they can be looked up by numeric id. The two enums
 * map those ids to node or behavior property names. The same id can name entries in both enums.
 * Writing goes through m using the first two header bytes and the children in fcB, and getSize may
 * first build fcB from _properties.
 */
package org.apache.poi.hslf.record;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TimePropertyList extends bm {
	
	private byte[] header;
	/**
	 * Filled by the parsing constructor and by addProperty; the find methods return the first
	 * entry whose id matches.
	 */
	private List<dj> _properties = new ArrayList<dj>();

	public static enum EffectNodeType {
		NONE,
		CLICK_EFFECT,
		WITH_PREVIOUS,
		AFTER_PREVIOUS,
		MAIN_SEQUENCE,
		INTERACTIVE_SEQUENCE,
		CLICK_PARALEL,
		WITH_GROUP,
		AFTER_GROUP,
		ROOT_NODE
	}
	
	public static enum TimePropertyID4TimeNode{
		TL_TPID_Display(2),
		TL_TPID_MasterPos(5),
		TL_TPID_SlaveType(6),
		TL_TPID_EffectID(9),
		TL_TPID_EffectDir(10),
		TL_TPID_EffectType(11),
		TL_TPID_AfterEffect(13),
		TL_TPID_SlideCount(15),
		TL_TPID_TimeFilter(16),
		TL_TPID_EventFilter(17),
		TL_TPID_HideWhenStopped(18),
		TL_TPID_GroupID(19),
		TL_TPID_EffectNodeType(20),
		TL_TPID_PlaceholderNode(21),
		TL_TPID_MediaVolume(22),
		TL_TPID_MediaMute(23),
		TL_TPID_ZoomToFullScreen(26);

		private int _id;

		TimePropertyID4TimeNode(int id) {
			_id = id;
		}

		public int getId() {
			return _id;
		}

		/**
		 * Linear scan that returns null for ids not listed, such as 3 or 25.
		 */
		public static TimePropertyID4TimeNode fromNodeId(int id) {
			TimePropertyID4TimeNode[] values = TimePropertyID4TimeNode
					.values();
			for (int i = 0, len = values.length; i < len; i++) {
				if (values[i]._id == id) {
					return values[i];
				}
			}
			return null;
		}
	};
	
	public static enum TimePropertyID4TimeBehavior {

		TL_TBPID_UnknownPropertyList(1),
		TL_TBPID_RuntimeContext(2),
		TL_TBPID_MotionPathEditRelative(3),
		TL_TBPID_ColorColorModel(4),
		TL_TBPID_ColorDirection(5),
		TL_TBPID_Override(6),
		TL_TBPID_PathEditRotationAngle(7),
		TL_TBPID_PathEditRotationX(8),
		TL_TBPID_PathEditRotationY(9),
		TL_TBPID_PointsTypes(10);

		private int _id;

		TimePropertyID4TimeBehavior(int id) {
			_id = id;
		}

		public int getId() {
			return _id;
		}

		public static TimePropertyID4TimeBehavior fromBehaviorId(final int id) {
			TimePropertyID4TimeBehavior[] values = TimePropertyID4TimeBehavior
				.values();
			for (int i = 0, len = values.length; i < len; i++) {
				if (values[i]._id == id) {
					return values[i];
				}
			}
			return null;
		}

	};
	
	
	public TimePropertyList(){
		header = ac(15, 0, (int) bqu());
	}
	
	/**
	 * Create a TimePropertyList from the given byte source.
	 */
	protected TimePropertyList(byte[] source, int start, int len) {
		header = new byte[8];
		System.arraycopy(source, start, header, 0, 8);
		fcB = bk.K(source, start+8, len-8);
		
		// Children of other record types stay in fcB for writing but are not exposed through
		// getProperties.
		for (bk childRecord : fcB) {
			if(bn.TimeVariantAtom.fcF == childRecord.bqu()){
				_properties.add((dj)childRecord);
			}
		}
	}
	
	public dj findNodeProperty(TimePropertyID4TimeNode propertyId){
		dj tva = null;
		for (int index = 0; index < _properties.size(); index++) {
			// Ids are shared across the enums: for example, 2 maps to TL_TPID_Display here and to
			// TL_TBPID_RuntimeContext in findBehaviorProperty. A null propertyId matches the first
			// entry whose id is unlisted.
			if(TimePropertyID4TimeNode.fromNodeId(_properties.get(index).btD()) == propertyId){
				tva = _properties.get(index);
				break;
			}
		}
		return tva;
	}
	
	public dj findBehaviorProperty(TimePropertyID4TimeBehavior propertyId){
		dj tva = null;
		for (int index = 0; index < _properties.size(); index++) {
			if(TimePropertyID4TimeBehavior.fromBehaviorId(_properties.get(index).btD()) == propertyId){
				tva = _properties.get(index);
				break;
			}
		}
		return tva;
	}
	
	
	@Override
	public long bqu() {
		return bn.TimePropertyList.fcF;
	}

	@Override
	public void m(OutputStream out) {
		a(header[0], header[1], bqu(), fcB, out);
	}

	@Override
	public int getSize() {
		
		// The no-argument constructor never assigns fcB, so this branch hands each property to g.
		// Once fcB is set, the branch is skipped, so properties added later are not passed to g
		// here.
		if( fcB == null ){
			for (dj p : _properties) {
				g(p);
			}
			
			// Gives b an empty array when _properties is empty.
			if(fcB == null ) fcB = new bk[0];
		}
		
		return b(fcB);
	}

	public List<dj> getProperties() {
		return _properties;
	}
	
	/**
	 * A method to debug
	 */
	public String toString(int nTab, int N) {
		String mes = CQ(nTab) + "TimePropertyList {";

		for (dj p : _properties) {
			// N chooses the name mapping: 0 for node ids and 1 for behavior ids. Any other value
			// lists no properties.
			switch (N) {
			case 0:
				mes += TimePropertyID4TimeNode.fromNodeId(p.btD()) + "="
						+ p.getValue() + ", ";
				break;
			case 1:
				mes += TimePropertyID4TimeBehavior.fromBehaviorId(p.btD()) + "="
						+ p.getValue() + ", ";
				break;
			}
		}
		
		return mes + "}\n";
	}
	
	/**
	 * Appends to the list only, not to fcB.
	 */
	public void addProperty(dj prop) {
		_properties.add(prop);
	}

}
