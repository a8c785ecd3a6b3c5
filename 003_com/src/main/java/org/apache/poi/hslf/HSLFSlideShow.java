package org.apache.poi.hslf;

import com.fenlerel.office.crypto.EncryptionInfo;
import com.fenlerel.office.crypto.Rc4CipherState;
import com.fenlerel.office.crypto.Rc4Key;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.powerpoint.save.binary.BinarySlideSaver;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.apache.poi.hslf.record.CryptSession10Container;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.RecordTypes;
import org.apache.poi.hslf.record.bb;
import org.apache.poi.hslf.record.bf;
import org.apache.poi.hslf.record.dl;
import org.apache.poi.POIException;
import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.POIFSFileNotFoundException;
import org.apache.poi.poifs.filesystem.b;
import org.apache.poi.poifs.filesystem.d;
import org.apache.poi.poifs.filesystem.k;
import org.apache.poi.util.LittleEndian;

/**
 * A PowerPoint file in its OLE container: the records of the "PowerPoint Document" stream, the
 * "Current User" stream that points at the last save, the "Pictures" stream and the summary
 * streams. An encrypted file has its persist objects and pictures RC4-encrypted; the key comes from
 * the password and the encryption record that the last save names.
 */
public class HSLFSlideShow {

    private static final int HEADER_TOKEN = 0xE391C05F;
    private static final int HEADER_TOKEN_ENCRYPTED = 0xF3D1C4DF;

    private RandomAccessFile ehl;
    private k ehm;
    private Record[] ehn;
    private Rc4Key eho;
    private String ehp;
    private byte[] ehq;
    private byte[] ehr;
    private String ehs = "";

    public HSLFSlideShow(RandomAccessFile file, String password) {
        this.ehp = password;
        try {
            open(file);
            this.eho = null;
            byte[] document = readStream("PowerPoint Document");
            int currentEdit = readCurrentUser();
            this.ehn = readRecords(document, currentEdit, password);
            this.ehq = readOptionalStream("\u0005SummaryInformation");
            this.ehr = readOptionalStream("\u0005DocumentSummaryInformation");
        } catch (PasswordInvalidException e) {
            throw e;
        } catch (IOException e) {
            throw new FileCorruptedException();
        }
    }

    /**
     * Opens a slide show shipped with the program, such as the template of a new presentation:
     * the asset is copied to a temporary file first.
     */
    public static HSLFSlideShow a(AnimationContext context, String path, TempFileManager tempFiles) throws IOException {
        File file = new File(tempFiles.getTempDir(), new File(path).getName());
        InputStream in = context.openAsset(path);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return new HSLFSlideShow(new RandomAccessFile(file, "r"), null);
    }

    private void open(RandomAccessFile file) throws IOException {
        this.ehl = file;
        this.ehm = new k(file);
    }

    private b root() {
        return this.ehm.sY();
    }

    private byte[] readStream(String name) throws IOException {
        d stream = root().ns(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            stream.close();
        }
    }

    private byte[] readOptionalStream(String name) throws IOException {
        try {
            return readStream(name);
        } catch (POIFSFileNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads the current user record and returns the offset of the last save's user edit record.
     */
    private int readCurrentUser() throws IOException {
        byte[] data = readStream("Current User");
        if (data.length < 8 + 14) {
            throw new FileCorruptedException();
        }
        int token = LittleEndian.Q(data, 12);
        if (token != HEADER_TOKEN && token != HEADER_TOKEN_ENCRYPTED) {
            throw new FileCorruptedException();
        }
        int nameLength = LittleEndian.P(data, 20);
        if (data.length >= 8 + 20 + nameLength) {
            StringBuilder name = new StringBuilder();
            for (int i = 0; i < nameLength; i++) {
                name.append((char) (data[28 + i] & 0xFF));
            }
            this.ehs = name.toString();
        }
        return LittleEndian.Q(data, 16);
    }

    /**
     * Follows the chain of saves from the last one and returns each persist id's offset, later
     * saves overriding earlier ones.
     */
    private static Hashtable<Integer, Integer> persistDirectory(byte[] document, int currentEdit, List<Integer> userEdits) {
        Hashtable<Integer, Integer> offsets = new Hashtable<>();
        int edit = currentEdit;
        List<Integer> seen = new ArrayList<>();
        while (edit > 0 && edit + 8 <= document.length && !seen.contains(edit)) {
            seen.add(edit);
            Record record = Record.buildRecordAtOffset(document, edit);
            if (!(record instanceof dl)) {
                break;
            }
            dl userEdit = (dl) record;
            userEdits.add(edit);
            int directory = userEdit.getPersistPointersOffset();
            if (directory > 0 && directory + 8 <= document.length) {
                Record block = Record.buildRecordAtOffset(document, directory);
                if (block instanceof bb) {
                    Hashtable<Integer, Integer> entries = ((bb) block).getSlideLocationsLookup();
                    for (Integer id : entries.keySet()) {
                        if (!offsets.containsKey(id)) {
                            offsets.put(id, entries.get(id));
                        }
                    }
                }
            }
            edit = userEdit.getLastUserEditAtomOffset();
        }
        return offsets;
    }

    private Record[] readRecords(byte[] document, int currentEdit, String password) throws IOException {
        List<Integer> userEdits = new ArrayList<>();
        Hashtable<Integer, Integer> offsets = persistDirectory(document, currentEdit, userEdits);
        if (userEdits.isEmpty()) {
            throw new FileCorruptedException();
        }
        dl lastEdit = (dl) Record.buildRecordAtOffset(document, userEdits.get(0));
        int cryptRef = lastEdit.getEncryptSessionPersistRef();
        if (cryptRef != 0 && offsets.get(cryptRef) != null) {
            int cryptOffset = offsets.get(cryptRef);
            int length = LittleEndian.Q(document, cryptOffset + 4);
            EncryptionInfo info = new EncryptionInfo(new ByteArrayInputStream(document, cryptOffset + 8, length));
            if (password == null) {
                throw new PasswordInvalidException();
            }
            this.eho = new Rc4Key(password, info);
            document = document.clone();
            for (Integer id : offsets.keySet()) {
                if (id != cryptRef) {
                    decrypt(document, offsets.get(id), id);
                }
            }
        }
        // The records are read one after another from the start of the stream, so older versions of
        // records stay where they are; the persist directory tells which are current.
        List<Record> records = new ArrayList<>();
        int pos = 0;
        while (pos + 8 <= document.length) {
            int length = LittleEndian.Q(document, pos + 4);
            if (length < 0 || pos + 8 + length > document.length) {
                break;
            }
            Record record = Record.buildRecordAtOffset(document, pos);
            if (record instanceof bf) {
                ((bf) record).zy(pos);
            }
            records.add(record);
            pos += 8 + length;
        }
        return records.toArray(new Record[records.size()]);
    }

    /**
     * Decrypts the persist object at offset in place: its header, then as many bytes as it says.
     */
    private void decrypt(byte[] document, int offset, int persistId) {
        if (offset < 0 || offset + 8 > document.length) {
            return;
        }
        Rc4CipherState cipher = new Rc4CipherState(this.eho);
        cipher.setBlockIndex(persistId);
        cipher.crypt(document, offset, 8);
        int length = LittleEndian.Q(document, offset + 4);
        length = Math.max(0, Math.min(length, document.length - offset - 8));
        cipher.crypt(document, offset + 8, length);
    }

    public Record[] aHU() {
        return this.ehn;
    }

    /**
     * The key of an encrypted file, or null.
     */
    public Rc4Key aHP() {
        return this.eho;
    }

    /**
     * A new stream over the pictures, which has to exist.
     */
    public d aIb() throws POIFSFileNotFoundException {
        try {
            return root().ns("Pictures");
        } catch (POIFSFileNotFoundException e) {
            throw e;
        } catch (POIFSException e) {
            throw new POIException(e);
        }
    }

    public boolean aGC() {
        return this.ehq != null;
    }

    public boolean aGD() {
        return this.ehr != null;
    }

    public void j(OutputStream out) throws IOException {
        out.write(this.ehq);
    }

    public void k(OutputStream out) throws IOException {
        out.write(this.ehr);
    }

    public void setPassword(String password) {
        this.ehp = password;
    }

    private dl lastUserEdit() {
        dl last = null;
        for (Record record : this.ehn) {
            if (record instanceof dl) {
                last = (dl) record;
            }
        }
        return last;
    }

    public void Y(short viewType) {
        dl edit = lastUserEdit();
        if (edit != null) {
            edit.setLastViewType(viewType);
        }
    }

    public void yq(int slideId) {
        dl edit = lastUserEdit();
        if (edit != null) {
            edit.setLastViewedSlideID(slideId);
        }
    }

    /**
     * Adds a record right before the last persist directory and returns its position.
     */
    public int a(Record record) {
        int position = this.ehn.length;
        for (int i = this.ehn.length - 1; i >= 0; i--) {
            if (this.ehn[i] instanceof bb) {
                position = i;
                break;
            }
        }
        a(position, record);
        return position;
    }

    public void a(int position, Record record) {
        List<Record> records = new ArrayList<>(Arrays.asList(this.ehn));
        records.add(position, record);
        this.ehn = records.toArray(new Record[records.size()]);
    }

    public void b(Record record) {
        List<Record> records = new ArrayList<>(Arrays.asList(this.ehn));
        records.remove(record);
        this.ehn = records.toArray(new Record[records.size()]);
    }

    /**
     * The position of the record, or -1.
     */
    public int c(Record record) {
        for (int i = 0; i < this.ehn.length; i++) {
            if (this.ehn[i] == record) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the records as the "PowerPoint Document" stream and returns where each record that
     * knows its place moved, from old to new offset. With a password the persist objects are
     * encrypted.
     */
    public Hashtable<Integer, Integer> a(BinarySlideSaver.ProgressOutputStream out) throws IOException {
        Rc4Key key = prepareEncryption();
        Hashtable<Integer, Integer> oldToNew = new Hashtable<>();
        // A record put in place of another one (a new slide before the persist directory) carries
        // that one's old offset, so by old offset the records other than directories and user
        // edits win.
        Hashtable<Integer, Record> byOldOffset = new Hashtable<>();
        Hashtable<Record, Integer> newOffsets = new Hashtable<>();
        int size = 0;
        for (Record record : this.ehn) {
            if (record instanceof bf) {
                bf placed = (bf) record;
                Record known = byOldOffset.get(placed.aMA());
                if (known == null || known instanceof bb || known instanceof dl) {
                    byOldOffset.put(placed.aMA(), record);
                }
                oldToNew.put(placed.aMA(), size);
            }
            newOffsets.put(record, size);
            size += record.getSize();
        }
        int lastEdit = 0;
        int lastDirectory = 0;
        for (Record record : this.ehn) {
            if (record instanceof bb) {
                bb directory = (bb) record;
                Hashtable<Integer, Integer> entries = directory.getSlideLocationsLookup();
                for (Integer id : new ArrayList<>(entries.keySet())) {
                    Record target = byOldOffset.get(entries.get(id));
                    if (target != null) {
                        directory.eE(id, newOffsets.get(target));
                    }
                }
                lastDirectory = newOffsets.get(record);
            } else if (record instanceof dl) {
                dl edit = (dl) record;
                edit.setLastUserEditAtomOffset(lastEdit);
                edit.setPersistPointersOffset(lastDirectory);
                lastEdit = newOffsets.get(record);
            }
        }
        for (Record record : this.ehn) {
            if (record instanceof bf) {
                ((bf) record).zy(newOffsets.get(record));
            }
        }
        Hashtable<Integer, Integer> persistIds = new Hashtable<>();
        if (key != null) {
            for (Record record : this.ehn) {
                if (record instanceof bb) {
                    Hashtable<Integer, Integer> entries = ((bb) record).getSlideLocationsLookup();
                    for (Integer id : entries.keySet()) {
                        persistIds.put(entries.get(id), id);
                    }
                }
            }
        }
        out.setRange(size, 50);
        int offset = 0;
        for (Record record : this.ehn) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            record.writeOut(bytes);
            byte[] data = bytes.toByteArray();
            Integer persistId = persistIds.get(offset);
            if (key != null && persistId != null && !(record instanceof dl) && !(record instanceof bb)
                && !(record instanceof CryptSession10Container)) {
                Rc4CipherState cipher = new Rc4CipherState(key);
                cipher.setBlockIndex(persistId);
                cipher.cryptAll(data);
            }
            out.write(data);
            offset += data.length;
        }
        this.eho = key;
        return oldToNew;
    }

    /**
     * With a password, makes sure the stream holds an encryption record for a new key, filed in
     * the persist directory and named by the last user edit record, and returns the key. Without
     * one, drops the encryption record.
     */
    private Rc4Key prepareEncryption() throws IOException {
        dl edit = lastUserEdit();
        CryptSession10Container crypt = null;
        bb directory = null;
        for (Record record : this.ehn) {
            if (record instanceof CryptSession10Container) {
                crypt = (CryptSession10Container) record;
            } else if (record instanceof bb) {
                directory = (bb) record;
            }
        }
        if (this.ehp == null || edit == null || directory == null) {
            if (crypt != null) {
                b(crypt);
            }
            if (edit != null) {
                edit.setEncryptSessionPersistRef(0);
            }
            return null;
        }
        Rc4Key.Rc4KeyPair pair = Rc4Key.fromPassword(this.ehp);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        pair.getInfo().write(info);
        if (crypt != null) {
            crypt.setEncryptionInfo(info.toByteArray());
        } else {
            crypt = new CryptSession10Container(info.toByteArray());
            int position = a(crypt);
            int offset = 0;
            for (int i = 0; i < position; i++) {
                offset += this.ehn[i].getSize();
            }
            crypt.zy(offset);
            int persistId = edit.getMaxPersistWritten() + 1;
            edit.setMaxPersistWritten(persistId);
            directory.eE(persistId, offset);
            edit.setEncryptSessionPersistRef(persistId);
        }
        return pair.getKey();
    }

    /**
     * Writes the "Current User" stream, pointing at the last user edit record at its new offset.
     */
    public void a(OutputStream out, Hashtable<Integer, Integer> oldToNew) throws IOException {
        dl edit = lastUserEdit();
        int offset = edit == null ? 0 : edit.aMA();
        byte[] name = this.ehs.getBytes("ISO-8859-1");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Record.a(0x14, body);
        Record.a(this.ehp != null ? HEADER_TOKEN_ENCRYPTED : HEADER_TOKEN, body);
        Record.a(offset, body);
        Record.a((short) name.length, body);
        Record.a((short) 0x03F4, body);
        body.write(3);
        body.write(0);
        Record.a((short) 0, body);
        body.write(name);
        Record.a(8, body);
        byte[] header = new byte[8];
        LittleEndian.a(header, 2, (short) RecordTypes.CurrentUserAtom.typeID);
        LittleEndian.r(header, 4, body.size());
        out.write(header);
        body.writeTo(out);
    }

    /**
     * Switches to the file just written, whose pictures the slide show reads from now on.
     */
    public void c(RandomAccessFile file, String password) {
        try {
            if (this.ehl != null && this.ehl != file) {
                this.ehl.close();
            }
            open(file);
            this.ehp = password;
        } catch (IOException e) {
            throw new FileCorruptedException();
        }
    }
}
