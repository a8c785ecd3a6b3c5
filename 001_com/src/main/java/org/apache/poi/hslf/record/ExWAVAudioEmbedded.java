package org.apache.poi.hslf.record;

import java.io.OutputStream;

/**
 * Container holding an ExMediaAtom and an embedded WAV audio atom.
 */
public class ExWAVAudioEmbedded extends bm {
    private byte[] header;

    // Links to our more interesting children
    private ExWAVAudioEmbeddedAtom wavAudioEmbeddedAtom;
    private y exMediaAtom;

    /**
     * Constructs an ExWAVAudioEmbedded from the given bytes and
     * resolves its children
     */
    protected ExWAVAudioEmbedded(byte[] source, int start, int len)
    {
        // Grab the header
        header = new byte[8];
        System.arraycopy(source,start,header,0,8);

        // Find our children
        fcB = bk.K(source, start+8, len-8);
        resolveChildren();
    }

    /**
     * Sets up a new ExWAVAudioEmbedded
     */
    public ExWAVAudioEmbedded() {
        header = ac(15, 0, (int)bqu());

        wavAudioEmbeddedAtom = new ExWAVAudioEmbeddedAtom();
        exMediaAtom = new y();

        fcB = new bk[] {
            exMediaAtom,
            wavAudioEmbeddedAtom
        };
    }

    /**
     * Expects the first child to be a y and the second one an ExWAVAudioEmbeddedAtom;
     * otherwise an error is logged.
     */
    private void resolveChildren()
    {
        if(fcB.length > 0 && fcB[0] instanceof y) {
            exMediaAtom = (y)fcB[0];
        } else {
            eUK.f(7, "First child record wasn't a ExMediaAtom, was of type " + (fcB.length > 0 ? String.valueOf(fcB[0].bqu()) : "none"));
        }
        if(fcB.length > 1 && fcB[1] instanceof ExWAVAudioEmbeddedAtom) {
            wavAudioEmbeddedAtom = (ExWAVAudioEmbeddedAtom)fcB[1];
        } else {
            eUK.f(7, "First child record wasn't a ExWAVAudioEmbedded, was of type " + (fcB.length > 1 ? String.valueOf(fcB[1].bqu()) : "none"));
        }
    }

    /**
     * Get type id
     *
     * @return Record type
     */
    @Override
    public long bqu() {
        return bn.ExWAVAudioEmbedded.fcF;
    }

    /**
     * Write the contents of the record back, so it can be written
     *  to disk
     */
    @Override
    public void m(OutputStream out)
    {
        a(header[0],header[1],bqu(),fcB,out);
    }

    /**
     * Get the overall size of this container
     * @return record size
     */
    @Override
    public int getSize() {
        return b(fcB);
    }

    /**
     * Gets the ExMediaAtom child */
    public y getExMediaAtom() {
        return exMediaAtom;
    }

    /**
     * Gets ExWAVAudioEmbeddedAtom
     */
    public ExWAVAudioEmbeddedAtom getWAVAudioEmbeddedAtom() {
        return wavAudioEmbeddedAtom;
    }
}
