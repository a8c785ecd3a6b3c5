package org.apache.poi.hslf.record;

/**
 * The document record: the document atom, the environment, the drawing group, the slide lists of
 * masters, slides and notes, and the list of external objects such as hyperlinks.
 */
public class k extends PositionDependentRecordContainer {

    private byte[] header;
    private l eqy;
    private Environment eqz;
    private az eqA;
    private z eqB;

    protected k(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this.children = Record.findChildRecords(source, start + 8, len - 8);
        for (Record child : this.children) {
            if (child instanceof l) {
                this.eqy = (l) child;
            } else if (child instanceof Environment) {
                this.eqz = (Environment) child;
            } else if (child instanceof az) {
                this.eqA = (az) child;
            } else if (child instanceof z) {
                this.eqB = (z) child;
            }
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.Document.typeID;
    }

    public l getDocumentAtom() {
        return this.eqy;
    }

    public Environment getEnvironment() {
        return this.eqz;
    }

    public az getPPDrawingGroup() {
        return this.eqA;
    }

    public z getExObjList() {
        return this.eqB;
    }

    public void a(z objects) {
        this.eqB = objects;
    }

    private bu slideList(int instance) {
        for (Record child : this.children) {
            if (child instanceof bu && ((bu) child).getInstance() == instance) {
                return (bu) child;
            }
        }
        return null;
    }

    /**
     * The master list, or null.
     */
    public bu getMasterSlideListWithText() {
        return slideList(1);
    }

    /**
     * The slide list, or null.
     */
    public bu getSlideSlideListWithText() {
        return slideList(0);
    }

    /**
     * The slide list, created when the document has none.
     */
    public bu getOrCreateSlideSlideListWithText() {
        bu slides = getSlideSlideListWithText();
        if (slides == null) {
            slides = new bu();
            slides.zV(0);
            a(slides);
        }
        return slides;
    }

    /**
     * The notes list, or null.
     */
    public bu getNotesSlideListWithText() {
        return slideList(2);
    }

    /**
     * Adds a slide list after the last one, or after the drawing group when there is none.
     */
    public void a(bu list) {
        Record after = this.eqA != null ? this.eqA : this.eqy;
        for (Record child : this.children) {
            if (child instanceof bu) {
                after = child;
            }
        }
        addChildAfter(list, after);
    }

    /**
     * The picture of picture bullet id: the blip of the id-th entry of the bullet picture
     * collection, which the PowerPoint 2000 tags of the document's list hold. Null when there is
     * no such picture.
     */
    public byte[] zt(int pictureId) {
        for (Record child : this.children) {
            // the programmable tags container
            if (child.getRecordType() != RecordTypes.ProgTags.typeID) {
                continue;
            }
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try {
                child.writeOut(bytes);
            } catch (java.io.IOException e) {
                return null;
            }
            byte[] data = bytes.toByteArray();
            int[] count = new int[1];
            byte[] blip = findBulletBlip(data, 8, data.length, pictureId, count, false);
            if (blip != null) {
                return blip;
            }
        }
        return null;
    }

    // Walks the records in data[start, end): containers (version 0xF) are entered, a tag data blob
    // is read as records too; inside a bullet picture collection the entries are counted.
    private static byte[] findBulletBlip(byte[] data, int start, int end, int pictureId, int[] count,
            boolean inCollection) {
        int pos = start;
        while (pos + 8 <= end) {
            int verInst = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
            int type = (data[pos + 2] & 0xFF) | ((data[pos + 3] & 0xFF) << 8);
            int len = (data[pos + 4] & 0xFF) | ((data[pos + 5] & 0xFF) << 8)
                    | ((data[pos + 6] & 0xFF) << 16) | ((data[pos + 7] & 0xFF) << 24);
            int body = pos + 8;
            if (len < 0 || body + len > end) {
                return null;
            }
            if (inCollection && type == 2041) {
                if (count[0]++ == pictureId) {
                    // window blip type, unused byte, then the blip record
                    int blip = body + 2;
                    if (blip + 8 > body + len) {
                        return null;
                    }
                    int instance = ((data[blip] & 0xFF) | ((data[blip + 1] & 0xFF) << 8)) >> 4;
                    // jpeg and png blips: one or two 16 byte ids and a tag byte before the picture
                    int offset = blip + 8 + 16 + 1;
                    if (instance == 0x46B || instance == 0x6E1 || instance == 0x6E3 || instance == 0x7A9) {
                        offset += 16;
                    }
                    if (offset > body + len) {
                        return null;
                    }
                    byte[] picture = new byte[body + len - offset];
                    System.arraycopy(data, offset, picture, 0, picture.length);
                    return picture;
                }
            } else if ((verInst & 0xF) == 0xF || type == RecordTypes.BinaryTagData.typeID) {
                byte[] found = findBulletBlip(data, body, body + len, pictureId, count,
                        inCollection || type == 2040);
                if (found != null) {
                    return found;
                }
            }
            pos = body + len;
        }
        return null;
    }

    @Override
    public void writeOut(java.io.OutputStream out) throws java.io.IOException {
        writeOut(this.header[0], this.header[1], getRecordType(), this.children, out);
    }
}
