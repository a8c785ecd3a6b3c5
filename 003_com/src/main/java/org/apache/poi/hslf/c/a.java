/*
 * Records keep a reference count and a body that subclasses supply through the abstract hooks, and
 * each record writes itself as an 8-byte header followed by that body. A static table maps the
 * type from PA to the renderer that draws the record. Once read, aQh keeps the body for good,
 * while getData holds its bytes only weakly, so a later call may read them again.
 */
package org.apache.poi.hslf.c;

import com.fenlerel.office.crypto.EncryptingOutputStream;
import com.fenlerel.drawing.ShapeRenderer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import org.apache.poi.hslf.picture.CroppingRenderer;
import org.apache.poi.hslf.picture.PictureRenderer;
import org.apache.poi.hslf.picture.SimpleRenderer;
import org.apache.poi.hslf.picture.DirectRenderer;
import org.apache.poi.hslf.picture.PictureData;
import org.apache.poi.hslf.b.u;
import org.apache.poi.util.LittleEndian;

/**
 * Base for records kept in the document stream. Bodies are cached strongly by aQh and weakly
 * by getData.
 */
public abstract class a
{

	protected org.apache.poi.util.m		logger = org.apache.poi.util.l.i(getClass());
	private int				refCount;

	/**
	 * Indexed by the value of PA. A slot left null makes rendering only log a warning.
	 */
	protected static PictureRenderer[] renderers = new PictureRenderer[9];
	static {
		PictureData.registerRenderer(6, new CroppingRenderer());
		PictureData.registerRenderer(5, new CroppingRenderer());
		PictureData.registerRenderer(7, new CroppingRenderer());
	    PictureData.registerRenderer(2, new SimpleRenderer());
	    PictureData.registerRenderer(3, new SimpleRenderer());
	    PictureData.registerRenderer(4, new DirectRenderer());
		PictureData.registerRenderer(8, new CroppingRenderer());
	}

	private WeakReference<byte[]>		dataRef;
	private byte[] data;
	
	/**
	 * Copies the reference count and both cached bodies from other, sharing the same arrays. A
	 * null other gives a record with a count of zero and nothing cached.
	 */
	protected a(a other)
	{
		if (other != null){
			refCount = other.refCount;
			dataRef = other.dataRef;
			data = other.data;
		}
	}
	
	public static void registerRenderer(int type, PictureRenderer renderer)
	{
		renderers[type] = renderer;
	}

	
	private byte[] getCachedData() {
		return dataRef == null ? null : dataRef.get();
	}

	public void setRefCount(int refCount)
	{
		this.refCount = refCount;
	}

	public int getRefCount()
	{
		return refCount;
	}

	public abstract short PA();
	
	protected abstract short PB();
	
	protected abstract byte[] PC() throws IOException;

	protected abstract InputStream PD() throws IOException;

	protected abstract int PE() throws IOException;

	protected abstract int PF() throws IOException;
	
	public void a(ShapeRenderer shapeRenderer, u shape){
		PictureRenderer renderer = renderers[PA()];
		if (renderer != null)
			renderer.render(shapeRenderer, this, shape);
		else
			logger.f(5, "Rendering is not supported: " + getClass().getName());
	}
	
	public byte[] aQh() throws IOException {
		if (data == null) {
			data = PC();
		}

		return data;
	}
	
	public final InputStream aQi() throws IOException {
		// Serves the weakly held bytes while they survive, otherwise a fresh stream from PD; the
		// body kept by aQh is not consulted.
		byte[] cachedData = getCachedData();
		return cachedData == null ? PD() : new ByteArrayInputStream(cachedData);
	}
	
	public int getTotalSize() throws IOException {
		// The 8 bytes are the record header that h puts before the body.
		return PE() + 8;
	}

	public void incrementRefCount(){
		++this.refCount;
	}

	public void decrementRefCount(){
		--this.refCount;
	}
	
	protected abstract int g(OutputStream out) throws IOException;

	
	public byte [] getData() throws IOException{
		byte[] result = getCachedData();
		
		if (result == null) {
			int size = PF();
			result = new byte[size];
			
			InputStream in = aQi();
			try {
				in.read(result);
			} finally {
				in.close();
			}
			
			dataRef = new WeakReference<byte[]>(result);
		} 
		
		return result;
	}
	
	public int h(OutputStream out) throws IOException{
        byte[] headerData = new byte[8];
        // Layout: PB as the first short, the stored type at offset 2 and the body length PE at
        // offset 4, as the reader in b parses it.
        LittleEndian.a(headerData, PB());
        // the stored record type is offset by 0xF018
        LittleEndian.a(headerData, 2, (short)(PA() + 61464));
        LittleEndian.r(headerData, 4, PE());

        // Each init(0) restarts the cipher at block 0, so header and body are each encrypted from
        // the start, as the reader decrypts a header from block index 0.
        if (out instanceof EncryptingOutputStream)
            ((EncryptingOutputStream)out).init(0);
        out.write(headerData);

        byte [] bodyBytes = aQh();
        if (out instanceof EncryptingOutputStream)
            ((EncryptingOutputStream)out).init(0);
        out.write(bodyBytes);
		// The count also includes whatever g writes after the body, so it can exceed getTotalSize.
		return headerData.length + bodyBytes.length + g(out);
	}
	
    public class a_2{
        public int left, top, right, bottom, resolution=72, checksum;
        public int computeChecksum(){
        	// Example: left 0, top 0, right 100, bottom 50 and resolution 72 give 0xffff5711 ^
        	// 0x64 ^ 0x32 ^ 0x48 = 0xffff570F.
        	return 0xffff5711 ^ left ^ top ^ right ^ bottom ^ resolution;
        }
    	public void write(OutputStream os) throws IOException {
    		byte[] data = new byte[22];
    		LittleEndian.r(data, 0, -1698247209);
    		LittleEndian.E(data, 4, 0);
    		LittleEndian.E(data, 6, left);
    		LittleEndian.E(data, 8, top);
    		LittleEndian.E(data, 10, right);
    		LittleEndian.E(data, 12, bottom);
    		LittleEndian.E(data, 14, resolution);
    		LittleEndian.r(data, 16, 0);
    		checksum = computeChecksum();
    		LittleEndian.E(data, 20, checksum);
    		os.write(data);
    	}

    }	
}
