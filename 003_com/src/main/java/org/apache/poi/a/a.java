package org.apache.poi.a;

import org.apache.poi.util.LittleEndian;

/**
 * Makes the record for the header at an offset: the known record ids get their own classes, any
 * other record with version 0xF is read as a container and the rest keep their bytes as they are.
 */
public class a {

    public w n(byte[] data, int offset) {
        short options = LittleEndian.O(data, offset);
        short recordId = LittleEndian.O(data, offset + 2);
        w record;
        switch (recordId) {
            case -4086:
                record = new ab();
                break;
            case -4087:
                record = new ac();
                break;
            case -4085:
                record = new q();
                break;
            case -3806:
                record = new n();
                break;
            case -4081:
                record = new g();
                break;
            case -4080:
                record = new h();
                break;
            case -4089:
                record = new c();
                break;
            case -4088:
                record = new l();
                break;
            case -4090:
                record = new m();
                break;
            default:
                if ((options & 0x000F) == 0x000F) {
                    record = new k();
                } else {
                    record = new i();
                }
                break;
        }
        record.X(recordId);
        record.W(options);
        return record;
    }
}
