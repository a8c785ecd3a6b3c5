package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class TimeNodeAtom extends bl {

    private byte[] header;
    private byte[] _data;
    
	public static enum Type {
		PARALEL(0),
		SEQUENTIAL(1),
		BEHAVIOR(3),
		MEDIA(4);
		
		private int _value ;
		
		private Type (int value){
			_value = value;
		}
		
		public static Type fromValue (int typeValue){
			Type[] types = values();
			Type type = null;
			
			for (int i = 0, len = types.length; i < len; i++) {
				if (types[i]._value == typeValue){
					type = types[i];
					break;
				}
			}
			
			return type;
		}
	};
	
	/**
	 * Determine if this has the fRestart flag set.
	 */
	private boolean hasRestartFlag;
	
	/**
	 * Restart value, valid if the fRestart flag is set.
	 */
	private int restart;

	/**
	 * The flag indicating that this node is a grouping node.
	 */
	private boolean group;

	/**
	 * Type of time node; PARALEL unless the group flag is set.
	 */
	private Type type;

	/**
	 * Determine if this has the fFill flag set.
	 */
	private boolean hasFill;

	/**
	 * Fill value, valid if the fFill flag is set.
	 */
	private int fill;
	
	/**
	 * Determine if this has the fDur flag set.
	 */
	private boolean hasDuration;
	/**
	 * Node duration in milliseconds.
	 */
	private int duration;

	/**
	 * Constructor.
	 */
	public TimeNodeAtom(){
		header = D(0, 0, (int) this.bqu(), 32);
		_data = new byte[32];
	}
	
	/**
	 * Create a TimeNodeAtom from the given byte source.
	 */
	protected TimeNodeAtom(byte[] source, int start, int len) {
		header = new byte[8];
		System.arraycopy(source, start, header, 0, 8);
		_data = new byte[len - 8];
		System.arraycopy(source, start + 8, _data, 0, len - 8);
		
		hasRestartFlag = J(_data, 28, 1);
		if(hasRestartFlag){
			restart = LittleEndian.S(_data, 4);
		}

		group = J(_data, 28, 3);
		type = Type.fromValue(group ? LittleEndian.S(_data, 8) : 0);

		hasFill = J(_data, 28, 0);
		if(hasFill){
			fill = LittleEndian.S(_data, 12);
		}
		
		hasDuration = J(_data, 28, 4);
		if(hasDuration){
			duration = LittleEndian.S(_data, 24);
		}
	}

	public int getRestart() {
		return restart;
	}

	@Override
	public long bqu() {
		return bn.TimeNodeAtom.fcF;
	}

	/**
	 * @return Type of time node; PARALEL unless the group flag is set.
	 */
	public Type getType() {
		return type;
	}

	public void setType( Type type){
		this.type = type;
		
		if( !Type.PARALEL.equals(type) ){
			group = true;
			a(_data, 28, 3, group);
		}
		LittleEndian.E(_data, 8, this.type._value);
	}
	
	@Override
	public void m(OutputStream out) {
		try{
			out.write(header);
			out.write(_data);
		}catch(IOException e){
			throw sneakyThrow(e);
		}
	}

	@Override
	public int getSize() {
		return header.length+_data.length;
	}
	
	/**
	 * @return the fill value, with 3 mapped to 0 and 4 mapped to 1.
	 */
	public int getFillIndex() {
		if (fill == 3) {
			return 0;
		}
		if( fill == 4){
			return 1;
		}
		return fill;
	}
	
	/**
	 * @return the raw fill value.
	 */
	public int getFill() {
		return fill;
	}

	/**
	 * @return Determine if this has the fFill flag set.
	 */
	public boolean isFillSet() {
		return hasFill;
	}
		
	/**
	 * @return Node duration in milliseconds.
	 */
	public int getDuration() {
		return duration;
	}
	
	/**
	 * @return true - this is a grouping node while false means that this is a non-group node
	 */
	public boolean isGroup() {
		return this.group;
	}

	public String toString(int nTab){
		String tmp = " { _restart="+restart+", _durationMillis="+duration+", _fill=";
		tmp += hasFill ? fill : "default(0) ";
		tmp += String.format(", fDur=%b, fFill=%b, fGroup=%b, fRestart=%b }\n", hasDuration, hasFill, group, hasRestartFlag);
		return CQ(nTab) + getClass().getSimpleName() + tmp;
	}
	
	public void setDuration(long duration) {
		this.duration = (int) duration;
		hasDuration = true;
		LittleEndian.E(_data, 24, this.duration);
		a(_data, 28, 4, hasDuration); 
	}

	/**
	 * @return true if duration is set
	 */
	public boolean hasDuration() {
		return this.hasDuration;
	}
	
	public void setFill(int fill) {
		this.fill = fill;
		hasFill = true;
		LittleEndian.E(_data, 12, this.fill);
		a(_data, 28, 0, hasFill); 
	}

	public void setRestart(int restart) {
		this.restart = restart;
		hasRestartFlag = true;
		LittleEndian.E(_data, 4, this.restart);
		a(_data, 28, 1, hasRestartFlag); 
	}

	/**
	 * @return Determine if this has the fRestart flag set.
	 */
	public boolean hasRestart() {
		return hasRestartFlag;
	}

	/**
	 * Rethrows the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
